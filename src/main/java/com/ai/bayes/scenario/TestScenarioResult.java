package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The results recorded by a scenario, and whether its network meets the goal.
 */
public class TestScenarioResult {

    private final BayesianNetwork bayesianNetwork;
    private final TestScenarioGoal testScenarioGoal;
    /**
     * Polling threads add results while others read. ConcurrentHashMap rejects null nodes and
     * results with NullPointerException.
     */
    private final Map<String, TestResult> results = new ConcurrentHashMap<String, TestResult>();

    public TestScenarioResult(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.bayesianNetwork = bayesianNetwork;
        this.testScenarioGoal = testScenarioGoal;
    }

    public void addResult(String node, TestResult result) {
        // Replaces any earlier result for the node.
        results.put(node, result);
    }

    /**
     * The result recorded for the node, else the node's most likely state in the network.
     */
    public TestResult getResult(String node) {
        TestResult result = results.get(node);
        // An unrecorded node reports its inferred state, with the node as the name, so its unique
        // name is "service.service". An unknown node throws IllegalArgumentException.
        return result != null ? result : new SessionTestResult(node, bayesianNetwork.getMostLikelyState(node), node);
    }

    /**
     * The target node's most likely state is the goal's condition.
     */
    public boolean isConditionMet() {
        // Infers again if the evidence changed since the last read.
        return testScenarioGoal.getCondition().equals(bayesianNetwork.getMostLikelyState(testScenarioGoal.getTargetNode()));
    }

    public boolean isFinished() {
        // Identical to isConditionMet.
        return isConditionMet();
    }

    public boolean isScenarioDefined() {
        // Identical to isConditionMet.
        return isConditionMet();
    }

    /**
     * Every node whose most likely state is not OK, the most probable first.
     */
    public List<Fault> getAllNodesWithFaultResult() {
        List<Fault> faults = new ArrayList<Fault>();
        for (String node : bayesianNetwork.getAllNodes()) {
            Pair<String, Double> state = bayesianNetwork.getMostLikelyStateAndProbability(node);
            // Any state not named OK counts as a fault, so a node without an OK state is always
            // reported.
            if (!"OK".equals(state.fst))
                faults.add(new Fault(node, state.fst, state.snd));
        }
        // Descending, so 1.0 comes before 0.909. The sort is stable, so ties keep the network's
        // order.
        faults.sort((a, b) -> Double.compare(b.probability, a.probability));
        return faults;
    }
}
