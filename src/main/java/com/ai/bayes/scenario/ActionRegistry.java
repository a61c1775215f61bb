package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The repair actions of a network: a node property action.STATE = RepairAction class and minimum
 * probability registers a new instance of that class for the node in that state.
 */
public class ActionRegistry {

    private static final Log m_log = LogFactory.getLog(ActionRegistry.class);

    private static final String PREFIX = "action.";

    // keyed by node and state, with the minimum probability
    private final Map<String, Pair<RepairAction, Double>> actions = new HashMap<String, Pair<RepairAction, Double>>();

    public ActionRegistry(BayesianNetwork bayesianNetwork) {
        for (String node : bayesianNetwork.getAllNodes()) {
            for (Map.Entry<String, String> property : bayesianNetwork.getProperties(node).entrySet()) {
                if (property.getKey().startsWith(PREFIX)) {
                    // The value is a class name followed by a minimum, such as "<class> 0.9". A
                    // missing minimum or one that is not a number is a RuntimeException, so it is
                    // logged and skipped.
                    String[] value = property.getValue().split("\\s+");
                    try {
                        RepairAction action = (RepairAction) Class.forName(value[0]).getDeclaredConstructor().newInstance();
                        // The state is the rest of the key after "action.", so action.FAULT
                        // registers for FAULT.
                        actions.put(node + " " + property.getKey().substring(PREFIX.length()),
                                    new Pair<RepairAction, Double>(action, Double.valueOf(value[1])));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        m_log.error("no repair action " + property.getValue() + " for the node " + node + ": " + e);
                    }
                }
            }
        }
    }

    /**
     * The action registered for the node and state when the probability is at least its minimum,
     * else null.
     */
    public RepairAction getRepairAction(String node, String state, double probability) {
        Pair<RepairAction, Double> action = actions.get(node + " " + state);
        // The minimum is inclusive: a probability of exactly 0.9 passes a minimum of 0.9.
        return action != null && probability >= action.snd ? action.fst : null;
    }
}
