package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.PrioritySortingStrategy;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;

/**
 * The diagnosis registry's commands, handed out likeliest cause first: the remaining nodes are
 * sorted again at each call, so that the results so far change the order.
 */
public class BayesCommandTroubleShootingRegistry extends BayesDiagnosisCommandRegistry {

    private final PrioritySortingStrategy sortingStrategy;
    private final BayesianNetwork bayesianNetwork;

    public BayesCommandTroubleShootingRegistry(PrioritySortingStrategy sortingStrategy, BayesianNetwork bayesianNetwork) {
        super(bayesianNetwork);
        this.sortingStrategy = sortingStrategy;
        this.bayesianNetwork = bayesianNetwork;
    }

    @Override
    public Pair<String, TestCommand> getNextCommand() {
        // Sorts the remaining nodes against the current evidence. When none remain, get(0) throws,
        // so check hasNextCommand first. Ties keep the network's order.
        String node = sortingStrategy.sort(bayesianNetwork, getAllCommands().keySet()).get(0);
        return new Pair<String, TestCommand>(node, getAllCommands().get(node));
    }
}
