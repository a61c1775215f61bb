package com.ai.bayes.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Orders candidate nodes for troubleshooting, the likeliest cause first.
 */
public class PrioritySortingStrategy {

    private final String targetNode;
    private final String condition;

    public PrioritySortingStrategy(String targetNode, String condition) {
        this.targetNode = targetNode;
        this.condition = condition;
    }

    /**
     * By the probability that a node is not OK given the network's evidence and the target node in
     * the condition state, highest first; ties keep the order of the given nodes.
     */
    public List<String> sort(BayesianNetwork bayesianNetwork, Collection<String> nodes) {
        // A single inference serves all nodes. A node without an OK state throws
        // IllegalArgumentException.
        final Map<String, Double> ok = bayesianNetwork.getProbabilities(nodes, "OK", targetNode, condition);
        // A copy, so the caller's collection keeps its order. List.sort is stable, so ties keep
        // the given order.
        List<String> sorted = new ArrayList<String>(nodes);
        // the least likely OK is the likeliest not OK
        sorted.sort((a, b) -> Double.compare(ok.get(a), ok.get(b)));
        return sorted;
    }
}
