package com.ai.bayes.scenario;

import java.util.List;
import java.util.Map;

/**
 * The result of a test command; getObserverStates is null for a result with a single state.
 */
public interface TestResult {
    boolean isSuccess();
    String getName();
    String getObserverState();
    /**
     * Weight maps in the shape BayesianNetwork.setObservations takes.
     */
    List<Map<String, Number>> getObserverStates();
    String getRawData();
}
