/*
 * Tests evidence handling on the shop network. Hard and soft evidence on database must move
 * service's posterior to the expected values. Loading a malformed file must throw ParseException,
 * and observing an unknown state must throw IllegalArgumentException.
 */
package com.ai.bayes.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javabayes.jb.io.in.ParseException;

import org.junit.Test;

public class BayesianNetworkTest {

    /**
     * Builds one soft-evidence map that weighs the two states OK and FAULT.
     */
    private static Map<String, Number> weights(Number ok, Number fault) {
        Map<String, Number> weights = new HashMap<String, Number>();
        weights.put("OK", ok);
        weights.put("FAULT", fault);
        return weights;
    }

    @Test
    public void observationsMoveTheMostLikelyState() throws Exception {
        BayesianNetwork network = BayesianNetwork.loadFromURL(getClass().getResource("/shop.xml"));
        assertEquals("shop", network.getName());
        assertEquals("OK", network.getMostLikelyState("service"));

        network.setObservation("database", "FAULT");
        Pair<String, Double> service = network.getMostLikelyStateAndProbability("service");
        assertEquals("FAULT", service.fst);
        // 0.9 * 0.9 + 0.1 * 0.99 = 0.909, a weighted sum of conditional probabilities from the
        // network file; the troubleshooting tests compare this same 0.909 with a minimum of 0.95.
        assertEquals(0.9 * 0.9 + 0.1 * 0.99, service.snd, 1e-9);

        // soft evidence replaces the hard one; a state missing from a map weighs 0
        network.setObservations("database", Collections.<Map<String, Number>>singletonList(Collections.<String, Number>singletonMap("OK", 1)));
        // Only OK is weighted, so database is certainly OK, and service's likeliest probability is
        // 0.9 * 0.95 + 0.1 * 0.2 = 0.875.
        assertEquals(0.9 * 0.95 + 0.1 * 0.2, network.getMostLikelyStateAndProbability("service").snd, 1e-9);

        // the maps multiply: database weighs 1 : 4, even against its prior of 0.8 : 0.2
        network.setObservations("database", Arrays.asList(weights(1, 1), weights(0.5, 2)));
        // The weights multiply to 0.5 for OK and 2 for FAULT; with the prior this gives 0.8 * 0.5
        // = 0.4 against 0.2 * 2 = 0.4, so either state has 0.5.
        assertEquals(0.5, network.getMostLikelyStateAndProbability("database").snd, 1e-9);
        // With database split evenly, service's likeliest probability is 0.5 * 0.909 + 0.5 * 0.125
        // = 0.517.
        assertEquals(0.5 * 0.909 + 0.5 * 0.125, network.getMostLikelyStateAndProbability("service").snd, 1e-9);
    }

    @Test(expected = ParseException.class)
    public void malformedFileIsAParseException() throws Exception {
        BayesianNetwork.loadFromURL(getClass().getResource("/malformed.xml"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStateIsRejected() throws Exception {
        // BROKEN is not among database's states, so stateIndex throws before any evidence is
        // stored.
        BayesianNetwork.loadFromURL(getClass().getResource("/shop.xml")).setObservation("database", "BROKEN");
    }
}
