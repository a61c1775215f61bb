package com.ai.bayes.scenario;

/**
 * A node whose most likely state is not OK, with that state's probability.
 */
public class Fault {

    /**
     * The node, its most likely non-OK state and that state's probability.
     */
    public final String node;
    public final String state;
    public final double probability;

    public Fault(String node, String state, double probability) {
        this.node = node;
        this.state = state;
        this.probability = probability;
    }

    @Override
    public String toString() {
        // For example "database=FAULT (0.9)".
        return node + "=" + state + " (" + probability + ")";
    }
}
