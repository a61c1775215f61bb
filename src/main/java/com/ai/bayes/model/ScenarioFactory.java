package com.ai.bayes.model;

import com.ai.bayes.scenario.TestScenario;
import com.ai.bayes.scenario.TestScenarioInput;
import com.ai.bayes.scenario.TestScenarioResult;

public class ScenarioFactory {

    /**
     * One scenario over the input's network and goal with a new result, named after the network
     * and the target node; its command registry is set by the caller.
     */
    public static TestScenario getScenario(final TestScenarioInput testScenarioInput) {
        // The registry starts null. The result shares the input's network and goal, so it sees the
        // evidence the scenario sets.
        TestScenario testScenario = new TestScenario(null, new TestScenarioResult(testScenarioInput.getBayesianNetwork(),
                                                                                  testScenarioInput.getTestScenarioGoal())) {
            {
                // An instance initializer, which runs only after TestScenario's constructor has
                // returned.
                testScenarioGoal = testScenarioInput.getTestScenarioGoal();
            }

            public String getName() {
                // For example "shop:service".
                return getBayesianNetwork().getName() + ":" + testScenarioGoal.getTargetNode();
            }
        };
        testScenario.setBayesianNetwork(testScenarioInput.getBayesianNetwork());
        return testScenario;
    }
}
