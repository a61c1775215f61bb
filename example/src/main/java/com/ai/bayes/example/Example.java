/*
 * Loads a Bayesian network from the file named by the first argument and runs one scenario with
 * the goal of finding the node service in the state FAULT. The observations file path goes into
 * the session context as RESOURCE, where PropertiesFileCommand reads it. A diagnosis run polls for
 * three seconds and is then shut down. Afterwards the program prints service's most likely state
 * with its probability and, after a troubleshooting run, every node whose most likely state is not
 * OK.
 */
package com.ai.bayes.example;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.Fault;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.TestScenarioGoal;
import com.ai.util.resource.TestSessionContext;

import java.io.File;

/**
 * Runs a scenario that looks for the service node in the state FAULT.
 * Arguments: the network file, the observations file, troubleshooting or diagnosis.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        BayesianNetwork network = BayesianNetwork.loadFromURL(new File(args[0]).toURI().toURL());
        // Any third argument other than troubleshooting selects diagnosis, whatever its spelling;
        // if there is no third argument, this line throws ArrayIndexOutOfBoundsException.
        boolean troubleshooting = args[2].equals("troubleshooting");
        // diagnosis runs always on, until it is shut down
        ScenarioConfig config = new ScenarioConfig(network, new TestScenarioGoal("service", "FAULT", troubleshooting, !troubleshooting));
        config.setTestFrequency(1);
        config.addTestScenarioListener((node, result) ->
                System.out.println("result: " + node + " is " + result.getObserverState()));
        TestSessionContext context = new TestSessionContext(1);
        context.setAttribute("RESOURCE", args[1]);
        config.execute(context);
        if (!troubleshooting) {
            // These three seconds are all the polling a diagnosis run gets, because shutdown
            // follows straight after.
            Thread.sleep(3000);
            config.shutdownAndAwaitTermination();
        }
        // The scenario sets its observations on this same network object, so this posterior
        // includes the run's results.
        Pair<String, Double> target = network.getMostLikelyStateAndProbability("service");
        System.out.println("status: " + config.getScenarioStatus() + ", service is " + target.fst + " with probability " + target.snd);
        if (troubleshooting)
            for (Fault fault : config.getMainTestScenario().getTestScenarioResult().getAllNodesWithFaultResult())
                System.out.println("fault: " + fault);
    }
}
