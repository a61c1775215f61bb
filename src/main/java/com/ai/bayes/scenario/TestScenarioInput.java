/*
 * Immutable pairing of the network and the goal a scenario is built from; ScenarioFactory passes
 * this same goal object on without copying it.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

public class TestScenarioInput {

    private final BayesianNetwork bayesianNetwork;
    private final TestScenarioGoal testScenarioGoal;

    public TestScenarioInput(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.bayesianNetwork = bayesianNetwork;
        this.testScenarioGoal = testScenarioGoal;
    }

    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    public TestScenarioGoal getTestScenarioGoal() {
        return testScenarioGoal;
    }
}
