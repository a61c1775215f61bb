/*
 * Runs scenarios on the shop network with the Fixtures command and action and checks the outcomes.
 * The cases are diagnosis polling until the goal holds, always-on diagnosis until shutdown, and
 * troubleshooting with its test order, repair actions and descent into child networks. Each test
 * first sets the states the fixture reports, then starts a scenario whose goal is service in
 * FAULT. Diagnosis runs in the background, so those tests wait with waitFor, while troubleshooting
 * results are checked as soon as execute returns.
 */
package com.ai.bayes.scenario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.util.resource.TestSessionContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ScenarioConfigTest {

    private BayesianNetwork network;
    /**
     * Shared session context; its RESOURCE attribute must reach the repair actions' contexts,
     * which the troubleshooting test checks.
     */
    private final TestSessionContext context = new TestSessionContext(7);

    @Before
    public void setUp() throws Exception {
        // The fixture collections are static and survive between tests, so each test starts from
        // empty ones.
        Fixtures.STATES.clear();
        Fixtures.EXECUTED.clear();
        Fixtures.SHUT_DOWN.clear();
        Fixtures.ACTIONS.clear();
        // Reloaded for every test because a run leaves its observations on the network.
        network = BayesianNetwork.loadFromURL(getClass().getResource("/shop.xml"));
        context.setAttribute("RESOURCE", "resource");
    }

    /**
     * Checks every 100 ms for about ten seconds and then asserts, so a condition that never holds
     * fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Starts a scenario for service in FAULT with the given flags; tests that need a listener
     * build theirs by hand, since a listener must be added before execute.
     */
    private ScenarioConfig execute(boolean troubleShooting, boolean alwaysOn) {
        ScenarioConfig config = new ScenarioConfig(network, new TestScenarioGoal("service", "FAULT", troubleShooting, alwaysOn));
        config.setTestFrequency(1);
        config.execute(context);
        return config;
    }

    @Test
    public void diagnosisPollsTheNetworkAndItsChildNetworksUntilTheConditionIsMet() throws Exception {
        Fixtures.STATES.put("network", "OK");
        Fixtures.STATES.put("database", "FAULT");
        Fixtures.STATES.put("disk", "FAULT");
        // Observing database as FAULT moves service to FAULT, as BayesianNetworkTest shows, so the
        // goal is met once database has been polled.
        final ScenarioConfig config = execute(false, false);

        waitFor(() -> config.getScenarioStatus() == ScenarioStatus.FINISHED);
        // the scenario stopped itself and waited for each polling command to shut down
        assertTrue(Fixtures.SHUT_DOWN.containsAll(Arrays.asList("network", "database")));
        // The raw data holds one JSON object per node, whose rawData key carries the fixture's
        // "raw STATE" string.
        Map<String, Object> rawData = config.getMapTestResult();
        assertEquals("raw FAULT", ((JSONObject) rawData.get("database")).get("rawData"));
        assertEquals("raw OK", ((JSONObject) rawData.get("network")).get("rawData"));
        // The child network of database is polled separately, so its disk result is waited for on
        // its own.
        waitFor(() -> config.getChildTestScenario("database").getMapTestResult().containsKey("disk"));
        // the node network names a malformed child network, which is left out
        List<TestScenario> children = BayesScenarioUtil.loadAllBNNetworks(network, config.getTestScenarioInput().getTestScenarioGoal());
        assertEquals(1, children.size());
        assertEquals("database", children.get(0).getTestScenarioGoal().getTargetNode());
    }

    @Test
    public void alwaysOnDiagnosisReportsTheTargetUntilShutdown() throws Exception {
        Fixtures.STATES.put("network", "OK");
        Fixtures.STATES.put("database", "FAULT");
        Fixtures.STATES.put("disk", "OK");
        // A CopyOnWriteArrayList is used because the listener runs on a scenario thread while the
        // test thread reads.
        final List<TestResult> targetResults = new CopyOnWriteArrayList<TestResult>();
        ScenarioConfig config = new ScenarioConfig(network, new TestScenarioGoal("service", "FAULT", false, true));
        config.setTestFrequency(1);
        config.addTestScenarioListener((node, result) -> {
            if (node.equals("service"))
                targetResults.add(result);
        });
        // A scenario that has only been created allows only EXECUTE.
        assertEquals(Collections.singletonList(ScenarioCommand.EXECUTE), config.getAvailableNextCommands());
        config.execute(context);

        waitFor(() -> !targetResults.isEmpty());
        // The target's reported state is the inferred FAULT, which follows once database is
        // observed as FAULT.
        assertEquals("FAULT", targetResults.get(0).getObserverState());
        // The goal is met, yet the scenario keeps running because an always-on scenario polls
        // until it is shut down.
        assertEquals(ScenarioStatus.RUNNING, config.getScenarioStatus());
        assertEquals(Collections.singletonList(ScenarioCommand.SHUTDOWN), config.getAvailableNextCommands());
        config.shutdownAndAwaitTermination();
        assertEquals(ScenarioStatus.STOPPED, config.getScenarioStatus());
        assertEquals(Collections.singletonList(ScenarioCommand.EXECUTE), config.getAvailableNextCommands());
        // Shutting down a stopped scenario must throw; any exception passes.
        try {
            config.shutdownAndAwaitTermination();
            fail("a stopped scenario was shut down again");
        } catch (Exception expected) {
        }
        // getStatus accepts the name in other letter case and maps an unknown name to INVALID.
        assertEquals(ScenarioStatus.STOPPING, ScenarioStatus.getStatus("Stopping"));
        assertEquals(ScenarioStatus.INVALID, ScenarioStatus.getStatus("paused"));
    }

    @Test
    public void troubleshootingTestsTheLikeliestCauseFirstAndRunsItsRepairActions() throws Exception {
        Fixtures.STATES.put("network", "OK");
        Fixtures.STATES.put("database", "FAULT");
        ScenarioConfig config = execute(true, false);

        // Troubleshooting has finished by the time execute returns, so nothing is awaited.
        assertEquals(ScenarioStatus.FINISHED, config.getScenarioStatus());
        // Only database is tested: it is the likeliest cause, and its FAULT meets the goal, so
        // network's test never runs.
        assertEquals(Collections.singletonList("database"), Fixtures.EXECUTED);
        // The faults are sorted by probability: database at 1 from its observation, then service
        // at 0.909.
        List<Fault> faults = config.getMainTestScenario().getTestScenarioResult().getAllNodesWithFaultResult();
        assertEquals("database", faults.get(0).node);
        assertEquals("service", faults.get(1).node);
        assertEquals(2, faults.size());
        // database is FAULT with 1 >= 0.9; service only with 0.909 < 0.95
        assertFalse(Fixtures.ACTIONS.isEmpty());
        for (TestSessionContext action : Fixtures.ACTIONS)
            assertEquals("database", action.getAttribute("ACTION_NODE"));
        // The action's context carries the session's RESOURCE, the raw data by node, the
        // triggering node and state, and the goal's target and condition.
        TestSessionContext action = Fixtures.ACTIONS.get(0);
        assertEquals("resource", action.getAttribute("RESOURCE"));
        assertTrue(((Map<?, ?>) action.getAttribute("RAW_DATA")).containsKey("database"));
        assertEquals("FAULT", action.getAttribute("NODE_TRIGGERED_STATE"));
        assertEquals("database", action.getAttribute("NODE_NAME"));
        assertEquals("service", action.getAttribute("TARGET_NODE"));
        assertEquals("FAULT", action.getAttribute("TARGET_STATE"));
    }

    @Test
    public void troubleshootingGoesOnAfterAFailingTestAndThenToTheChildNetworks() throws Exception {
        // database has no state, so its test throws
        Fixtures.STATES.put("network", "OK");
        Fixtures.STATES.put("disk", "FAULT");
        ScenarioConfig config = execute(true, false);

        assertEquals(ScenarioStatus.FINISHED, config.getScenarioStatus());
        // database runs first as the likeliest cause, and its throw does not end the run; network
        // follows, and then disk inside database's child network.
        assertEquals(Arrays.asList("database", "network", "disk"), Fixtures.EXECUTED);
        // the child's final target state is an observation in the parent network
        assertEquals("FAULT", network.getMostLikelyState("database"));
        // disk, only in the child network, is FAULT with 1 >= 0.5; the child's database only with 0.85 < 0.9
        assertFalse(Fixtures.ACTIONS.isEmpty());
        for (TestSessionContext action : Fixtures.ACTIONS)
            assertEquals("disk", action.getAttribute("ACTION_NODE"));
    }
}
