package com.ai.bayes.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
        final Map<String, Double> notOk = new HashMap<String, Double>();
        for (String node : nodes)
            notOk.put(node, 1 - bayesianNetwork.getProbability(node, "OK", targetNode, condition));
        List<String> sorted = new ArrayList<String>(nodes);
        sorted.sort((a, b) -> Double.compare(notOk.get(b), notOk.get(a)));
        return sorted;
    }
}
