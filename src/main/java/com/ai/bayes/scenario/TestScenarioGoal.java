/*
 * Holds a scenario's goal: the target node, the state awaited on it, and the troubleshooting and
 * always-on flags. Only the target node can change after construction.
 */
package com.ai.bayes.scenario;

/**
 * What a scenario looks for: the condition is the state of the target node it waits for.
 */
public class TestScenarioGoal implements Cloneable {

    private String targetNode;
    private final String condition;
    private final boolean troubleShooting;
    private final boolean alwaysOn;

    public TestScenarioGoal(String targetNode, String condition, boolean troubleShooting, boolean alwaysOn) {
        this.targetNode = targetNode;
        this.condition = condition;
        this.troubleShooting = troubleShooting;
        this.alwaysOn = alwaysOn;
    }

    /**
     * A shallow copy suffices because every field is a String or a boolean. A copy can be
     * retargeted with setTargetNode without touching the original.
     */
    @Override
    public TestScenarioGoal clone() {
        try {
            return (TestScenarioGoal) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getTargetNode() {
        return targetNode;
    }

    /**
     * The goal is shared by reference, so setting this on a shared goal changes it for every
     * holder; clone first to retarget a copy.
     */
    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public String getCondition() {
        return condition;
    }

    public boolean isTroubleShooting() {
        return troubleShooting;
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }
}
