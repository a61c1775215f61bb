package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.ScenarioFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javabayes.jb.io.in.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesScenarioUtil {

    private static final Log m_log = LogFactory.getLog(BayesScenarioUtil.class);

    public enum BNType {CHILD, PARENT}

    /**
     * This method is central in the creation of the TestScenario.
     * It build test scenarios for all nodes that have underline network ( connected child network )
     * @param bayesianNetwork
     * @param goal
     * @return list of scenarios, one for each node that has a child network that could be loaded.
     */
    public static List<TestScenario> loadAllBNNetworks(BayesianNetwork bayesianNetwork, TestScenarioGoal goal) {
        String mwp = "loadAllBNNetworks()";
        m_log.debug(mwp);

        ArrayList<TestScenario> result = new ArrayList<TestScenario>();
        // Nodes whose getBNUrl returns null get no child scenario; a network that fails to load or
        // parse is logged and skipped, so the list may be shorter than the node list, or empty.
        for (String node : bayesianNetwork.getAllBNNodes()) {
            URL bnUrl = bayesianNetwork.getBNUrl(node);
            if (bnUrl != null) {
                try {
                    BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                    // Each child gets its own clone of the goal, so setting its target node never
                    // changes the caller's goal or another child's.
                    TestScenarioGoal testScenarioGoal = goal.clone();
                    testScenarioGoal.setTargetNode(node);
                    TestScenarioInput testScenarioInput = new TestScenarioInput(bn, testScenarioGoal);
                    m_log.debug(mwp + " add new tests scenario for the node " + testScenarioGoal.getTargetNode());
                    result.add(ScenarioFactory.getScenario(testScenarioInput));

                } catch (IOException e) {
                    m_log.error(mwp + " " + e.getLocalizedMessage());
                    e.printStackTrace();    
                } catch (ParseException e) {
                    m_log.error(mwp + " " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    
    /**
     * Passes null as the child network, so only the parent network is reachable from the returned
     * listener; a CHILD listener built this way would hand nodes absent from the parent to a null
     * network.
     */
    public static TestScenarioListener createDefaultTestScenarioLister(final BayesianNetwork networkParent,
                                                                       final TestScenarioGoal testScenarioGoal, final BNType bnType) {
        return createDefaultTestScenarioLister(networkParent, null, testScenarioGoal, bnType);
    }

    /**
     * The main purpose of this method is to build the Listener. In general, the listener is important part of the reactive scenario.
     * It allows to push the new information [TestResult] to the Bayes network.
     * A PARENT listener updates the main BIF with every node except the target node.
     * A CHILD listener updates the main BIF when it contains the node, otherwise the child BIF.
     *
     * @param networkParent      -- main BIF
     * @param network            -- BIF with main node
     * @param testScenarioGoal   -- target
     * @param bnType             -- type (CHILD or PARENT)
     * @return TestScenarioListener - basic listener to the scenario of a particular type (CHILD or PARENT)
     */
    public static TestScenarioListener createDefaultTestScenarioLister(final BayesianNetwork networkParent, final BayesianNetwork network,
                                                                       final TestScenarioGoal testScenarioGoal, final BNType bnType) {
        return new MyTestListener(networkParent, network, testScenarioGoal.getTargetNode(), bnType);
    }

    /**
     * Routes each successful test result into one network as an observation; failed results are
     * dropped before any network is touched.
     */
    static private class MyTestListener implements TestScenarioListener {
        BNType bnType;
        BayesianNetwork bayesianNetwork, networkParent;
        String target;

        public MyTestListener(BayesianNetwork networkParent, BayesianNetwork network,
                              String target, BNType bnType) {
            this.bnType = bnType;
            this.bayesianNetwork = network;
            this.networkParent = networkParent;
            this.target = target;
        }

        public void processTestResult(String node, TestResult res) {
            String mwp = this.bnType + ": processTestResult(" + node + "," + res.getName() + "," + res.getObserverState() + ")";
            m_log.debug(mwp);

            if (!res.isSuccess()) {
                m_log.warn(mwp + " result is not success ");
                return;
            }

            // A parent listener never sets an observation on its own target node, so the target
            // stays inferred rather than fixed by a direct test result.
            if (BNType.PARENT.equals(bnType)) {
                if (!node.equals(target))
                    setObservation(networkParent, node, res);
                else
                    m_log.debug(mwp + " skip the injection to the BIF since this is a target node");
            }

            if (BNType.CHILD.equals(bnType)) {
                //if we have network parent then
                // -- the idea is that we always update the parent with the results from the children
                if (networkParent != null && networkParent.exist(node)) {
                    setObservation(networkParent, node, res);
                    m_log.info("bn network is finished for " + node + " with state " + res.getObserverState());
                } else
                    setObservation(bayesianNetwork, node, res);
            }
        }
    }


    private static void setObservation(BayesianNetwork bayesianNetwork, String node, TestResult testResult) {
        String mwp = "setObservation(" + node + ")" + " ; with testresult = " + testResult;
        m_log.debug(mwp);

        if (!testResult.isSuccess()) {
            m_log.warn("test result is not a success");
            return;
        }
        
        // A result with a list of observer states is set as several observations; only when that
        // list is null is the single state used.
        if( testResult.getObserverStates() == null)
            bayesianNetwork.setObservation(node, testResult.getObserverState());
        else
            bayesianNetwork.setObservations(node, testResult.getObserverStates());

    }


}
