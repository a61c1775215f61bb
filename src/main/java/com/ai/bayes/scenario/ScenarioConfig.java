/*
 * Hosts one Bayesian network and its goal, and builds a runnable tree of test scenarios from them
 * on each execute call. execute stores the network in the session context, then initScenario
 * creates a command registry per node (troubleshooting or diagnosis kind), the main scenario with
 * a PARENT listener plus the registered external listeners, and one child scenario per node whose
 * network URL loads, each with a CHILD listener. Every scenario also gets an
 * ActionScenarioListener that runs repair actions chosen from the network's most likely states.
 * scenarioStatus goes from CREATED to RUNNING, then to FINISHED, STOPPING or STOPPED.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.PrioritySortingStrategy;
import com.ai.bayes.model.ScenarioFactory;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The main host class for the BayesianNetwork.
 * Include a root BayesianNetwork to make it easier to link-unlink TestScenario.
 **/

public class ScenarioConfig implements Comparable{

    private static final Log m_log = LogFactory.getLog(ScenarioConfig.class);

    /**
     * Root scenario; it stays null until execute runs initScenario, which is why getMapTestResult
     * checks it.
     */
    private TestScenario testScenario;
    /**
     * Child scenarios keyed by the goal's target node, which is the node whose network was loaded;
     * cleared and refilled on each initScenario.
     */
    private Map<String, TestScenario> mapChildScenarios = new ConcurrentHashMap<String, TestScenario>();

    /**
     * Starts as CREATED; execute, shutdownAndAwaitTermination and the diagnosis END/STOPPING
     * listener change it.
     */
    ScenarioStatus scenarioStatus = ScenarioStatus.CREATED;

    /**
     * Set to true in initRegistries for a troubleshooting goal and never set back to false;
     * execute reads it to choose how a run finishes.
     */
    boolean troubleshooting;

    /**
     * Stays -1 until initResources copies the session id; compareTo orders configs by this value.
     */
    Long ID = -1L;
    String name = "scenario";
    Object resource;
    /**
     * Default context with an id taken from a random UUID's low 64 bits; execute(ctx) and
     * setSessionContext replace it.
     */
    TestSessionContext testSessionContext = new TestSessionContext(UUID.randomUUID().getLeastSignificantBits());
    
    TestScenarioInput testScenarioInput;
    /**
     * Polling interval in seconds given to the main scenario and every child; it is read in
     * initScenario, so a later setTestFrequency does not reach scenarios already built.
     */
    private int testFrequency = Config.getInstance().getDefaultPollingFrequency();

    /**
     * These listeners are copied onto the main scenario only, not onto the children, each time
     * initScenario runs.
     */
    ArrayList<TestScenarioListener> externalTestScenarioListenerList =  new ArrayList<TestScenarioListener>();


    /**
     * Result names that the diagnosis-mode listener added in execute maps to FINISHED and
     * STOPPING.
     */
    public final static String END_MESSAGE = "END_MESSAGE_TEST_SCENARIO";
    public final static String STOPPING_MESSAGE = "STOPPING_MESSAGE_TEST_SCENARIO";

    /**
     * Initiate with network and all goals related to troubleshooting
     * @param bayesianNetwork is the main BIF however the networks could be CPT related to underline nodes
     * @param testScenarioGoal contains information about target and others
     */
    public ScenarioConfig(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        // Only the input is fixed here; no scenario is built until execute.
        this.testScenarioInput = new TestScenarioInput(bayesianNetwork, testScenarioGoal);
    }

    public ScenarioConfig(String name, BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this(bayesianNetwork, testScenarioGoal);
        // The name is set on the passed network object as well as on this config.
        bayesianNetwork.setName(name);
        this.name  = name;
    }

    public ScenarioConfig(Object resource, String name, BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this(name, bayesianNetwork, testScenarioGoal);
        // Starting resource; initResources refreshes it from the session's RESOURCE attribute.
        this.resource = resource;
    }

    /**
     * Called from execute to initiate the scenario: builds the main scenario and the child
     * scenarios together with their command registries and listeners.
     */
    private void initScenario() {
        String mwp = "initScenario()";
        m_log.debug(mwp);
        // Registries keyed by node name: the goal's target node maps to one for the main network,
        // and each other node with a loadable network to one for its own network.
        Map<String , TestCommandRegistry> testCommandRegistry = new HashMap<String, TestCommandRegistry>();
        initRegistries(testScenarioInput.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal(), testScenarioInput, testCommandRegistry);
        // The factory picks the scenario type from the input; the shutdown flag is cleared before
        // each run.
        testScenario = ScenarioFactory.getScenario(testScenarioInput);
        testScenario.setShutdownFlag(false);
        testScenario.setTestFrequencyInSeconds(testFrequency);
        // Uses the registry that initRegistries stored under the goal's target node.
        testScenario.setTestCommandRegister(testCommandRegistry.get(testScenario.getTestScenarioGoal().getTargetNode()));
        // Add the default listener - maybe we should keep it as default
        testScenario.addTestScenarioListener(
                        BayesScenarioUtil.createDefaultTestScenarioLister(testScenario.getBayesianNetwork(),
                                                                          testScenarioInput.getTestScenarioGoal(),
                                                                          BayesScenarioUtil.BNType.PARENT));
        // External listeners go only on the main scenario; because a new main scenario is built on
        // each call, they are not doubled on it.
        for(TestScenarioListener listener: externalTestScenarioListenerList)
            testScenario.addTestScenarioListener(listener);
        //attach actions to root
        attachActionsToScenario(testScenario, testScenarioInput.getBayesianNetwork());
        // Loads each child network again (initRegistries already loaded it) and builds one
        // scenario per loadable URL; load or parse failures are logged and that node is skipped.
        List<TestScenario> testScenarios = BayesScenarioUtil.loadAllBNNetworks(testScenario.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal());
        // Cleared so that children from an earlier execute are not shut down or merged into
        // results again.
        mapChildScenarios.clear();
        for (TestScenario ts : testScenarios) {
            m_log.info("adding child scenario " + ts.getName());
            // The child goal's target node was set by loadAllBNNetworks to the node whose URL was
            // loaded, so this picks the registry initRegistries stored for that same node.
            ts.setTestCommandRegister(testCommandRegistry.get(ts.getTestScenarioGoal().getTargetNode()));
            ts.setTestFrequencyInSeconds(testFrequency);
            // The CHILD listener also gets the main network, so results for nodes that exist there
            // update the main network rather than the child's.
            ts.addTestScenarioListener(
                            BayesScenarioUtil.createDefaultTestScenarioLister(testScenario.getBayesianNetwork(),
                                                                              ts.getBayesianNetwork(),
                                                                              ts.getTestScenarioGoal(),
                                                                              BayesScenarioUtil.BNType.CHILD));
            attachActionsToScenario(ts, ts.getBayesianNetwork());
            // Registered both with the main scenario and in mapChildScenarios, which is used for
            // lookup, shutdown and result merging.
            testScenario.addTestScenario(ts);
            mapChildScenarios.put(ts.getTestScenarioGoal().getTargetNode(), ts);
        }
    }

    private void initRegistries(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal, TestScenarioInput testScenarioInput, Map<String , TestCommandRegistry> testCommandRegistry) {
        String mwp = "initRegistries()";
        m_log.debug(mwp);
        // Both branches register the target node with the main network and then each node with a
        // loadable network; only the registry type differs.
        if (testScenarioGoal.isTroubleShooting()) {
            troubleshooting = true;
            m_log.info(mwp + " this is troubleshooting scenario");
            // Troubleshooting registries order commands by a priority strategy built from a node
            // name and the goal's condition.
            PrioritySortingStrategy sortingStrategy = new PrioritySortingStrategy(testScenarioGoal.getTargetNode(), testScenarioGoal.getCondition());
            testCommandRegistry.put(testScenarioGoal.getTargetNode(), new BayesCommandTroubleShootingRegistry(sortingStrategy, testScenarioInput.getBayesianNetwork()));
            // add all other BN
            for (String node : testScenarioInput.getBayesianNetwork().getAllBNNodes()) {
                m_log.info(mwp + " try to load BN " + node);
                URL bnUrl = bayesianNetwork.getBNUrl(node);
                if (bnUrl != null) {
                    try {
                        BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                        sortingStrategy = new PrioritySortingStrategy(node, testScenarioGoal.getCondition());
                        testCommandRegistry.put(node, new BayesCommandTroubleShootingRegistry(sortingStrategy, bn));
                        m_log.info(mwp + " added testCommandRegistry for the node " + node);
                    } catch (Exception e1) {
                        m_log.error(mwp + e1.getLocalizedMessage());
                    }
                }
            }

        } else {
            m_log.info(mwp + " this is a diagnosis scenario");
            testCommandRegistry.put(testScenarioGoal.getTargetNode(), new BayesDiagnosisCommandRegistry(bayesianNetwork));
            // add all other BN
            for (String node : testScenarioInput.getBayesianNetwork().getAllBNNodes()) {
                m_log.info(mwp + " try to load BN " + node);
                URL bnUrl = bayesianNetwork.getBNUrl(node);
                if (bnUrl != null) {
                    try {
                        BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                        testCommandRegistry.put(node, new BayesDiagnosisCommandRegistry(bn));
                        m_log.info(mwp + " added testCommandRegistry for the node " + node);
                    } catch (Exception e1) {
                        m_log.error(mwp + e1.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Each call adds a new ActionScenarioListener with its own ActionRegistry for the given
     * network.
     */
    private void attachActionsToScenario(TestScenario scenario, BayesianNetwork bayesianNetwork) {
        String mwp = "attachActionsToScenario(...)";
        m_log.debug(mwp);
        scenario.addTestScenarioListener(new ActionScenarioListener(bayesianNetwork));
    }

    /**
     * Takes effect only at the next execute; the list is never cleared, so adding the same
     * listener twice attaches it twice.
     */
    public void addTestScenarioListener(TestScenarioListener testScenarioListener) {
        this.externalTestScenarioListenerList.add(testScenarioListener);
    }

    
    public void shutdownAndAwaitTermination() throws Exception {
        String mwp = "shutdownAndAwaitTermination()";
        m_log.info(mwp);

        // Only a RUNNING config can be stopped; any other status throws. The main scenario is
        // stopped before its children.
        if (scenarioStatus.equals(ScenarioStatus.RUNNING)) {
            testScenario.shutdownAndAwaitTermination();
            for( TestScenario childScenario : mapChildScenarios.values()) {
                childScenario.shutdownAndAwaitTermination();
            }
            // Set only after every shutdown call returns; if one throws, the status stays RUNNING.
            scenarioStatus = ScenarioStatus.STOPPED;
        } else throw new Exception("Not possible to shutdown a scenario in the mode " + scenarioStatus);
    }


    public boolean isTroubleShooting() {
        // Reads the goal itself, so the answer is right even before execute has set the
        // troubleshooting field.
        return testScenarioInput.getTestScenarioGoal().isTroubleShooting();
    }

    public TestScenario getChildTestScenario(String name) {
        // Keyed by target node name; returns null for an unknown name or before execute.
        return this.mapChildScenarios.get(name);
    }

    /**
     * Executes the scenario with the current session context.
     */
    public void execute() {
        execute(this.testSessionContext);   
    }

    public void execute(TestSessionContext sessionContext) {
        String m = "EXECUTE SCENARIO [" + sessionContext.getId() + "]";
        // The network is published under BN_NETWORK before any scenario is built.
        sessionContext.setAttribute("BN_NETWORK", getBayesianNetwork());

        // Scenarios are rebuilt on every call, replacing the previous main and child scenarios.
        initScenario();
        // Copies the context id into ID and refreshes resource from the RESOURCE attribute.
        initResources(sessionContext);

        // Becomes the context that the no-argument execute reuses and that ActionScenarioListener
        // checks for null.
        this.testSessionContext = sessionContext;
        scenarioStatus = ScenarioStatus.RUNNING;
        m_log.info(m);
        // A diagnosis run only changes status when the END or STOPPING message arrives on the
        // listener added here, before the scenario starts: its watcher may send END at once.
        if (!troubleshooting) {
            testScenario.addScenarioListener(new TestScenarioListener() {
                public void processTestResult(String node, TestResult r) {
                    if (r.getName().equals(END_MESSAGE)) {
                        scenarioStatus = ScenarioStatus.FINISHED;
                    }
                    if (r.getName().equals(STOPPING_MESSAGE)) {
                        scenarioStatus = ScenarioStatus.STOPPING;
                    }
                }
            });
        }
        testScenario.execute(sessionContext);

        // A troubleshooting run is treated as complete once testScenario.execute returns.
        if (troubleshooting) {
            scenarioStatus = ScenarioStatus.FINISHED;
            // The faults are only logged here; nothing is stored.
            List<Fault> sorted = testScenario.getTestScenarioResult().getAllNodesWithFaultResult();
            for (Fault  n : sorted)
                m_log.info(m + ">>node that had most likely state different from OK: " + n);
        }
    }

    public synchronized List<ScenarioCommand> getAvailableNextCommands() {
        // The allowed commands depend only on the current status.
        return ScenarioCommand.getPossibleCommands(scenarioStatus);
    }

    private void initResources(TestSessionContext testSessionContext) {
        // ID always follows the most recently given context.
        this.ID = testSessionContext.getId();
        resource = testSessionContext.getAttribute("RESOURCE", resource);
    }

    public void setTestFrequency(int seconds) {
        // Seconds; only scenarios built by a later execute use it.
        this.testFrequency = seconds;
    }

    public int getTestFrequency() {
        return testFrequency;
    }

    public BayesianNetwork getBayesianNetwork() {
        // The same network object given at construction, renamed by the named constructors.
        return this.testScenarioInput.getBayesianNetwork();
    }

    public TestScenario getMainTestScenario() {
        // Null until execute has run.
        return this.testScenario;
    }

    public ScenarioStatus getScenarioStatus() {
        return scenarioStatus;
    }

    public Long getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    public void setSessionContext(TestSessionContext testSessionContext) {
        initResources(testSessionContext);
        // Updates ID and resource right away but does not rebuild any scenario.
        this.testSessionContext = testSessionContext;         
    }

    public TestScenarioInput getTestScenarioInput() {
        return testScenarioInput;
    }

    /****
     * Custom internal listener. It is hooked to each testScenario and took an action if it is possible rules are applied.  
     */
    private class ActionScenarioListener implements TestScenarioListener {

        private BayesianNetwork bayesianNetwork;
        ActionRegistry actionRegistry;
        /**
         * Fetched once at construction and scanned on every result.
         */
        Collection<String> nodes;

        private ActionScenarioListener(BayesianNetwork bayesianNetwork) {
            this.bayesianNetwork = bayesianNetwork;
            nodes = bayesianNetwork.getAllNodes();
            actionRegistry = new ActionRegistry(bayesianNetwork);
        }

        /**
         * Runs on every result: for each node in this network it looks up an action for that
         * node's most likely state, so one result can fire several actions, and the same action
         * fires again on later results while the state holds.
         */
        public void processTestResult(String nodeResult, TestResult r) {
            m_log.info("ProcessTestResult " + nodeResult + "," + r.getName() + "[" + r.getObserverState() + "]");

            // Fallback when no context is set, built from ID and resource; the actions below still
            // each get a new context of their own.
            if (testSessionContext == null) {
                testSessionContext = new TestSessionContext(getID());
                if (resource != null) {
                    testSessionContext.setAttribute("RESOURCE", resource);
                }
            }

            for (String node : nodes) {
                // fst is the most likely state name and snd its probability; the registry decides
                // from both whether an action applies.
                Pair<String, Double> maxState = bayesianNetwork.getMostLikelyStateAndProbability(node);  //in this case only one state is important
                RepairAction action = actionRegistry.getRepairAction(node, maxState.fst, maxState.snd);
                if (action != null) {
                    m_log.info("Found action (" + action.getName() + ")  for the node [" + node + "]" + ", triggered by " + r.getName() + "[" + r.getObserverState() + "]");
                    // This new per-action context shadows the field and carries the resource, raw
                    // results, triggering node and state, target node and state, and the matching
                    // node.
                    TestSessionContext testSessionContext = new TestSessionContext(getID());
                    if (resource != null)
                        testSessionContext.setAttribute("RESOURCE", resource);
                    // RAW_DATA holds only the main scenario's results, not the children's.
                    testSessionContext.setAttribute("RAW_DATA", testScenario.getMapTestResult());
                    testSessionContext.setAttribute("NODE_TRIGGERED_STATE", r.getObserverState());
                    testSessionContext.setAttribute("NODE_NAME", nodeResult);
                    testSessionContext.setAttribute("TARGET_NODE", getTestScenarioInput().getTestScenarioGoal().getTargetNode());
                    // TARGET_STATE is read from the main network even when this listener watches a
                    // child network.
                    testSessionContext.setAttribute("TARGET_STATE", getBayesianNetwork().getMostLikelyState(getTestScenarioInput().getTestScenarioGoal().getTargetNode()));
                    testSessionContext.setAttribute("ACTION_NODE", node);
                    
                    // The result is only logged; a failed action does not stop the loop over the
                    // remaining nodes.
                    ActionResult res = action.action(testSessionContext);
                    m_log.debug("Action " + action + " for scenario " + getName() + " success =" + res.isSuccess());
                }
            }
        }
    }

    @Override
    public int compareTo(Object o) {
        // The cast is unchecked, so comparing with anything other than a ScenarioConfig throws
        // ClassCastException; two configs that both still have ID -1 compare as 0.
        ScenarioConfig sc = (ScenarioConfig)o;
        return getID().compareTo(sc.getID());
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    @Override
    public String toString() {
        return "ScenarioConfig{" +
                "ID=" + ID +
                '\'' +
                ", name='" + name +
                ", troubleshooting=" + troubleshooting +
                ", resource=" + resource +
                ", testScenarioInput=" + testScenarioInput +
                ", testFrequency=" + testFrequency +
                ", scenarioStatus=" + scenarioStatus +
                '}';
    }

    /**
     * Null before execute. Otherwise it copies the main results and then lays each child's results
     * on top, so a child's value wins for a shared key: main {A=ok} and child {A=fail} give
     * A=fail.
     */
    public Map<String, Object> getMapTestResult() {
        if(testScenario == null)
            return null;
        Map<String, Object> map = new ConcurrentHashMap<String, Object>(testScenario.getMapTestResult());
        for(TestScenario childScenario : this.mapChildScenarios.values())
            map.putAll(childScenario.getMapTestResult());
        return map;
    }


}
