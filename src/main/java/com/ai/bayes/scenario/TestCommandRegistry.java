package com.ai.bayes.scenario;

import com.ai.bayes.model.Pair;

import java.util.Map;

/**
 * The test commands of a network by node.
 */
public interface TestCommandRegistry {
    /**
     * Callers check hasNextCommand before getNextCommand.
     */
    boolean hasNextCommand();
    Pair<String, TestCommand> getNextCommand();
    void removeCommandFromRegistry(String node);
    Map<String, TestCommand> getAllCommands();
}
