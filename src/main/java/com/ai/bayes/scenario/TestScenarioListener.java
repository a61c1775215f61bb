/*
 * Callback that receives a node together with a test result for it.
 */
package com.ai.bayes.scenario;

public interface TestScenarioListener {
    void processTestResult(String node, TestResult result);
}
