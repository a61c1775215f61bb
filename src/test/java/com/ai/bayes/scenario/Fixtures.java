/*
 * Provides the test networks' command and repair action, which the registries instantiate by class
 * name, so both classes need public no-argument constructors. StateCommand reports the state a
 * test put in STATES for its node; RecordingAction keeps every context it was given. The static
 * collections record executed nodes, shut-down nodes and action contexts across scenario threads,
 * so they are concurrent. ScenarioConfigTest clears all of them before each test because they
 * outlive a single test.
 */
package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The test networks' own test command and repair action, with what they saw.
 */
public class Fixtures {

    /** the state each node's test reports; a node without one makes its test throw */
    static final Map<String, String> STATES = new ConcurrentHashMap<String, String>();
    /**
     * Node names in the order their tests ran, including tests that then threw.
     */
    static final List<String> EXECUTED = new CopyOnWriteArrayList<String>();
    /**
     * Node names whose commands were shut down, in order.
     */
    static final List<String> SHUT_DOWN = new CopyOnWriteArrayList<String>();
    /**
     * Contexts exactly as passed to actions, so tests can read the attributes the scenario set.
     */
    static final List<TestSessionContext> ACTIONS = new CopyOnWriteArrayList<TestSessionContext>();

    public static class StateCommand implements TestCommand {

        public TestResult execute(TestSessionContext testSessionContext) {
            String node = (String) testSessionContext.getAttribute("NODE_NAME");
            // Recorded before the lookup, so a test that throws still counts as executed; the
            // failing-test case relies on this.
            EXECUTED.add(node);
            final String state = STATES.get(node);
            if (state == null)
                throw new IllegalStateException("no state for " + node);
            return new TestResult() {
                public boolean isSuccess() { return true; }
                public String getName() { return "state"; }
                public String getObserverState() { return state; }
                public List<Map<String, Number>> getObserverStates() { return null; }
                // The raw prefix lets tests tell the raw data apart from the observed state.
                public String getRawData() { return "raw " + state; }
            };
        }

        public void shutdown(TestSessionContext testSessionContext) {
            SHUT_DOWN.add((String) testSessionContext.getAttribute("NODE_NAME"));
        }

        public String getName() {
            return "state";
        }

        public String[] getSupportedStates() {
            return new String[] {"OK", "FAULT"};
        }
    }

    public static class RecordingAction implements RepairAction {

        public ActionResult action(TestSessionContext testSessionContext) {
            ACTIONS.add(testSessionContext);
            return new ActionResult(true);
        }

        public String getName() {
            return "record";
        }
    }
}
