/*
 * Single-state test result that always reports success; TestScenarioResult builds one from the
 * network's most likely state for a node that has no recorded result.
 */
package com.ai.bayes.scenario;

import java.util.List;
import java.util.Map;

/**
 * A successful result with a single observed state, stored in the session context under its
 * unique name.
 */
public class SessionTestResult implements TestResult {

    private final String name;
    private final String observerState;
    private final String node;

    public SessionTestResult(String name, String observerState, String node) {
        this.name = name;
        this.observerState = observerState;
        this.node = node;
    }

    /**
     * When TestScenarioResult passes the node as both name and node, the unique name for database
     * is database.database.
     */
    public String getUniqueName() {
        return node + "." + name;
    }

    public boolean isSuccess() {
        return true;
    }

    public String getName() {
        return name;
    }

    public String getObserverState() {
        return observerState;
    }

    /**
     * Null marks a single observed state; this result also carries no raw data.
     */
    public List<Map<String, Number>> getObserverStates() {
        return null;
    }

    public String getRawData() {
        return null;
    }
}
