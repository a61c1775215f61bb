/*
 * Builds a map from node to command by reflectively instantiating the class named in each node's
 * test property. A LinkedHashMap keeps the network's node order. Callers take the first remaining
 * entry with getNextCommand and then remove it by node, until hasNextCommand finds the map empty.
 */
package com.ai.bayes.plugins;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestCommandRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every node with a property test = TestCommand class gets a new instance of that class; the
 * commands are handed out in the network's order.
 */
public class BayesDiagnosisCommandRegistry implements TestCommandRegistry {

    private static final Log m_log = LogFactory.getLog(BayesDiagnosisCommandRegistry.class);

    private final Map<String, TestCommand> commands = new LinkedHashMap<String, TestCommand>();

    public BayesDiagnosisCommandRegistry(BayesianNetwork bayesianNetwork) {
        for (String node : bayesianNetwork.getAllNodes()) {
            String className = bayesianNetwork.getProperties(node).get("test");
            if (className != null) {
                try {
                    // The class needs an accessible no-argument constructor. A class that is
                    // missing, fails to construct or is not a TestCommand is only logged, and the
                    // node gets no command, so other nodes still get theirs.
                    commands.put(node, (TestCommand) Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    m_log.error("no test command " + className + " for the node " + node + ": " + e);
                }
            }
        }
    }

    public boolean hasNextCommand() {
        return !commands.isEmpty();
    }

    public Pair<String, TestCommand> getNextCommand() {
        // Throws NoSuchElementException on an empty registry, so check hasNextCommand first. The
        // entry stays until removeCommandFromRegistry, so repeated calls return the same node.
        Map.Entry<String, TestCommand> first = commands.entrySet().iterator().next();
        return new Pair<String, TestCommand>(first.getKey(), first.getValue());
    }

    public void removeCommandFromRegistry(String node) {
        commands.remove(node);
    }

    /**
     * Returns the live map: the troubleshooting subclass sorts its key set, and removals through
     * it change the registry.
     */
    public Map<String, TestCommand> getAllCommands() {
        return commands;
    }
}
