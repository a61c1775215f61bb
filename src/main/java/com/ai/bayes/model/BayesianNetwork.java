package com.ai.bayes.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javabayes.jb.BayesNet;
import javabayes.jb.io.in.ParseException;

/**
 * A network read from an XMLBIF file, the evidence set on its nodes and the posteriors inferred
 * from it. Synchronized: polling threads set observations while listeners read.
 */
public class BayesianNetwork {

    private final URL url;
    private final BayesNet net;
    /**
     * Kept in the network's variable order, so a node's index here also indexes likelihoods, the
     * posterior and net.getVariables().
     */
    private final List<String> nodes = new ArrayList<String>();
    // one likelihood vector per node, null for a node without evidence
    private final double[][] likelihoods;
    // computed on demand, dropped whenever the evidence changes
    private double[][] posterior;
    private String name;

    private BayesianNetwork(URL url, BayesNet net) {
        this.url = url;
        this.net = net;
        this.name = net.getName();
        for (BayesNet.Variable variable : net.getVariables())
            nodes.add(variable.name);
        likelihoods = new double[nodes.size()][];
    }

    /**
     * The stream is closed even when parsing fails. A malformed file throws ParseException.
     */
    public static BayesianNetwork loadFromURL(URL url) throws IOException, ParseException {
        try (InputStream in = url.openStream()) {
            return new BayesianNetwork(url, BayesNet.read(in));
        }
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public List<String> getAllNodes() {
        // A copy, so callers cannot reorder the list that index() relies on.
        return new ArrayList<String>(nodes);
    }

    public boolean exist(String node) {
        return nodes.contains(node);
    }

    /**
     * The node's PROPERTY entries: test, bn and action.STATE among them.
     */
    public Map<String, String> getProperties(String node) {
        // An unknown node throws IllegalArgumentException.
        return variable(node).properties;
    }

    /**
     * The nodes that name a child network.
     */
    public List<String> getAllBNNodes() {
        List<String> result = new ArrayList<String>();
        for (String node : nodes)
            if (getProperties(node).containsKey("bn"))
                result.add(node);
        return result;
    }

    /**
     * The node's bn property resolved against this network's URL, null for a node without one.
     */
    public URL getBNUrl(String node) {
        String bn = getProperties(node).get("bn");
        try {
            // Resolved relative to the network's own URL: a network at .../nets/shop.xml with
            // bn=db.xml gives .../nets/db.xml.
            return bn == null ? null : new URL(url, bn);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Hard evidence: the node is in the state, replacing what it had.
     */
    public synchronized void setObservation(String node, String state) {
        // An unknown state throws inside certain() before the assignment, so the existing evidence
        // is left unchanged.
        likelihoods[index(node)] = certain(node, state);
        // Drops the cached posterior so that the next read infers it again.
        posterior = null;
    }

    /**
     * Soft evidence: each map weighs the node's states (a state missing from a map weighs 0); the
     * node's likelihood is the product of the maps, replacing what it had.
     */
    public synchronized void setObservations(String node, List<Map<String, Number>> observations) {
        // With states OK, FAULT and the maps {OK:1, FAULT:1} and {OK:0.5, FAULT:2}, the likelihood
        // is [0.5, 2]. An empty list leaves [1, 1], which favours no state.
        List<String> states = variable(node).outcomes;
        double[] likelihood = new double[states.size()];
        Arrays.fill(likelihood, 1);
        for (Map<String, Number> weights : observations)
            for (int s = 0; s < likelihood.length; s++) {
                Number weight = weights.get(states.get(s));
                likelihood[s] *= weight == null ? 0 : weight.doubleValue();
            }
        likelihoods[index(node)] = likelihood;
        posterior = null;
    }

    public synchronized Pair<String, Double> getMostLikelyStateAndProbability(String node) {
        // Inferred lazily, at most once per change of evidence.
        if (posterior == null)
            posterior = net.posterior(likelihoods);
        double[] probabilities = posterior[index(node)];
        // A tie goes to the earliest state in the variable's order, because only a strictly
        // greater probability replaces the best.
        int best = 0;
        for (int s = 1; s < probabilities.length; s++)
            if (probabilities[s] > probabilities[best])
                best = s;
        return new Pair<String, Double>(variable(node).outcomes.get(best), probabilities[best]);
    }

    public String getMostLikelyState(String node) {
        return getMostLikelyStateAndProbability(node).fst;
    }

    /**
     * Each of the nodes' probability of the state given the evidence with givenNode assumed in
     * givenState, leaving the evidence as it is.
     */
    public synchronized Map<String, Double> getProbabilities(Collection<String> nodes, String state, String givenNode, String givenState) {
        // A shallow copy of the outer array. Only the givenNode slot is replaced, so the stored
        // evidence and the cached posterior stay untouched.
        double[][] assumed = likelihoods.clone();
        assumed[index(givenNode)] = certain(givenNode, givenState);
        // Not cached, so this is inferred again on every call.
        double[][] assumedPosterior = net.posterior(assumed);
        Map<String, Double> result = new HashMap<String, Double>();
        for (String node : nodes)
            result.put(node, assumedPosterior[index(node)][stateIndex(node, state)]);
        return result;
    }

    /**
     * A one-hot vector: with states OK, FAULT and the state FAULT, it gives [0, 1].
     */
    private double[] certain(String node, String state) {
        double[] likelihood = new double[variable(node).outcomes.size()];
        likelihood[stateIndex(node, state)] = 1;
        return likelihood;
    }

    private int stateIndex(String node, String state) {
        int s = variable(node).outcomes.indexOf(state);
        if (s < 0)
            throw new IllegalArgumentException("the node " + node + " has no state " + state);
        return s;
    }

    private int index(String node) {
        int i = nodes.indexOf(node);
        if (i < 0)
            throw new IllegalArgumentException("no node " + node + " in the network " + name);
        return i;
    }

    private BayesNet.Variable variable(String node) {
        return net.getVariables().get(index(node));
    }
}
