/*
 * Runs a set of test commands against a session context and reports their results to listeners,
 * either by polling every command in parallel or by running them one at a time. execute picks the
 * mode from the goal's troubleshooting flag. In diagnosis mode, createPoolOfTestThreads builds one
 * looping runnable per command for a fixed pool, and a watcher thread started by
 * checkForEndConditionDiagnosis calls shutdownAndAwaitTermination to stop both executors. In
 * troubleshooting mode, commands are taken from the registry in turn until the scenario result
 * reports finished. The synchronized shutdown flag is the stop signal shared by the watcher, the
 * polling threads and outside callers, and successful results go both into the context and into a
 * shared map of timestamped raw data.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

public abstract class TestScenario {

	private static final Log m_log = LogFactory.getLog(TestScenario.class);
	protected TestCommandRegistry  testCommandRegister;
	protected TestScenarioResult  testScenarioResult;
	protected TestScenarioGoal testScenarioGoal;
	/**
	 * Placed into each polling thread's context as BN_NETWORK.
	 */
	private BayesianNetwork bayesianNetwork;
	//scenarios executed after this one, sharing the same context
	private List<TestScenario> scenarios; 
	/**
	 * Created lazily by addTestScenarioListener. Adding and notifying both lock on the list
	 * itself, so a listener added during a notification waits until the iteration ends.
	 */
	List<TestScenarioListener> listeners;
	/**
	 * A single listener that receives only the SCENARIO stopping and end messages from
	 * shutdownAndAwaitTermination. addScenarioListener replaces it rather than adding another.
	 */
	TestScenarioListener scenarioListener;
	
	// default test frequency in seconds
	protected int testFrequencyInSeconds = 10;
	/**
	 * Recreated on each diagnosis execute, with one thread per registered command.
	 */
	protected ExecutorService pool;
	protected ExecutorService stopService;
	// the watcher thread of stopService, which must not interrupt itself when it stops the scenario
	private Thread stopThread;
	
	//flag which can be set if the scenario is aborted
	protected boolean shutdown = false;
	
	/**
	 * Stays -1 until execute or createPoolOfTestThreads copies the session id into it. It is used
	 * only in log text.
	 */
	private Long scenarioID = -1L;
	
	/**
	 * Maps each node to a JSONObject holding time and rawData. It is concurrent because every
	 * polling thread writes to it, and the same map instance is handed to each thread's context as
	 * RAW_DATA.
	 */
	private Map<String, Object> mapTestResult = new ConcurrentHashMap<String, Object>();	
	
	public TestScenario() {
		
	}
	
	protected TestScenario(TestCommandRegistry  testCommandRegister, TestScenarioResult  testScenarioResult) {
		this.testCommandRegister = testCommandRegister;
		this.testScenarioResult = testScenarioResult;
	}
	/**
	 * Add another scenario which will be executed after this scenario is finished.
	 * @param testScenario
	 */
	public void addTestScenario(TestScenario testScenario) {

		String methodWithParams="addTestScenario(" + scenarioID+ ")["+testScenario.getName()+"]";
		m_log.debug(methodWithParams);
		// Created on first add, so getScenarios returns null until a scenario has been added.
		if(scenarios == null) {
			scenarios  = new ArrayList<TestScenario>();
		}
		scenarios.add(testScenario);
	}
	
	public List<TestScenario> getScenarios() {
		return scenarios;
	}
	/**
	 * The method lock stops two callers from both creating the list. The inner lock is the one
	 * notifyListeners holds while iterating.
	 */
	public synchronized void addTestScenarioListener(
			TestScenarioListener testScenarioListener) {
		String methodWithParams="addTestScenarioListener(" + scenarioID+ ")["+testScenarioListener+"]";
		m_log.debug(methodWithParams);
		if(listeners  == null) {
			listeners  = new ArrayList<TestScenarioListener>();
		}
		
		synchronized (listeners) {
			listeners.add(testScenarioListener);
		}
	}

	/**
	 * Runs the scenario: in diagnosis mode all test commands are polled in parallel,
	 * in troubleshooting mode the commands are executed one by one until the result is finished.
	 * Afterwards the added scenarios are executed.
	 * @param testSessionContext
	 */
	public void execute(TestSessionContext testSessionContext) {
		
		String methodWithParams = new StringBuilder()
				.append("execute(").append(getName())
				.append(")").append(" session ID=")
				.append(testSessionContext.getId()).toString();
		m_log.debug(methodWithParams);
		this.scenarioID  = testSessionContext.getId();
		// Clears a flag left set by an earlier stop; otherwise every polling thread would exit
		// after its first cycle.
		this.setShutdownFlag(false);
			
		// The goal field is returned as is, so a scenario without a goal fails here with a
		// NullPointerException.
		if (!this.getTestScenarioGoal().isTroubleShooting()) {
				m_log.debug(methodWithParams  + " test sorting strategy is diagnosis");
				// The polling interval is passed in milliseconds; for example, a frequency of 10 s
				// gives 10000 ms between runs of each command.
				Collection<Runnable> poolOfThreads = createPoolOfTestThreads(testSessionContext, testFrequencyInSeconds * 1000);
				// No pool is created when the registry has no commands.
				// shutdownAndAwaitTermination then only sends the end message if pool is null.
				if (poolOfThreads.size() > 0) {
					pool = Executors.newFixedThreadPool(poolOfThreads.size());
					for (Runnable runnable : poolOfThreads) {
						pool.execute(runnable);
					}
				}
				// this cycle stops the pool if it is shut down or if the condition 
				// is met and the goal is not always on
				checkForEndConditionDiagnosis();
		} else {
			// execute the tests one by one until the result is finished
			m_log.debug(methodWithParams  + " test sorting strategy is troubleshooting");
			// Each pass removes the executed node from the registry, which lets the loop move on
			// to the next command.
			while(this.getTestCommandRegister().hasNextCommand()) {
				Pair<String, TestCommand> testCommandPair = this.getTestCommandRegister().getNextCommand();
				TestCommand testCommand = testCommandPair. snd;
				String node = testCommandPair.fst;
				m_log.debug(methodWithParams + testCommand.getName());
				// NODE_NAME is set on the shared session context, so each command sees the node it
				// belongs to.
				testSessionContext.setAttribute("NODE_NAME", node);
				TestResult r;
				try {
					// An exception from a command is turned into a failed SimpleResult. The loop
					// then continues, and the failure is still recorded in the scenario result.
					r = testCommand.execute(testSessionContext);
					if (r.isSuccess()) {
						updateContextWithResult(testSessionContext, r, node);
					}
				} catch (Exception e) {
					String errorMessage = "Failed to run the test: " + testCommand.getName();
					m_log.error(errorMessage + ", error: " + e.getLocalizedMessage());
					r = new SimpleResult(false, errorMessage);
				}
				// Only successful results reach the listeners here; failures are logged.
				if (!r.isSuccess()) {
					m_log.warn(methodWithParams  +   " failed test command " + testCommand.getName());
				} else {
					notifyListeners(node, r);
				}
				getTestCommandRegister().removeCommandFromRegistry(node);
				// Every result, success or failure, is added, and the scenario result then decides
				// whether the run is finished.
				getTestScenarioResult().addResult(node, r);
				// On finishing, listeners get one extra notification with the target node's
				// result, whichever node ran last, and the chained scenarios below are skipped.
				if (getTestScenarioResult().isFinished()) {
					m_log.debug(methodWithParams + " troubleshooting test finished, condition is met");
					// one last notification with the target node result
					notifyListeners(getTestScenarioGoal().getTargetNode(), 
							getTestScenarioResult().getResult(getTestScenarioGoal().getTargetNode()));
					return;
				}
			}
			m_log.warn(methodWithParams  +   " no more tests to execute, condition is not met");
		}
		
		//after the above tests the following scenarios are executed
		if(scenarios != null) {
			// Reached right after the diagnosis watcher is started, while the polling threads are
			// still running, or when troubleshooting ran out of commands without finishing.
			m_log.info(methodWithParams  +   " add other scenarios");
			for (TestScenario test : scenarios) {
				test.execute(testSessionContext);
			}
		}
		
	}

	private void checkForEndConditionDiagnosis() {
		
		final String methodWithParams="checkForEndConditionDiagnosis(" + scenarioID+ ") ";
		m_log.debug(methodWithParams);
		
		// Only submits the watcher loop and returns at once, so execute does not block in
		// diagnosis mode.
		stopService = Executors.newSingleThreadExecutor();
		stopService.execute(new Runnable(){
				  public void run(){
					  
					  // Recorded so that shutdownAndAwaitTermination can tell when the watcher
					  // itself is the caller.
					  stopThread = Thread.currentThread();
					  while(true){
						  	// Checks run in this order. The shutdown flag always stops the test. A
						  	// goal that is not always-on stops once the condition is met. An
						  	// always-on goal never stops itself, but it re-notifies the target
						  	// node's result on every check while the scenario is defined.
						  	if(isShutdown()) {
						  		m_log.info(methodWithParams + " shutting down the test");
						  		shutdownAndAwaitTermination();
						  		return;
						  	} else if (!getTestScenarioGoal().isAlwaysOn()) {
								if (getTestScenarioResult().isConditionMet()) {
									m_log.info(methodWithParams + " shutting down the test, condition is reached and it is not always on test");
								    shutdownAndAwaitTermination();
								    return;
								}
							} else {
								m_log.debug(methodWithParams + " check if condition is reached for " + getName() + ":" + getTestScenarioGoal().getTargetNode());
								if ( getTestScenarioResult().isScenarioDefined()) {
									m_log.info(methodWithParams + " condition is reached: " + getName());
									//  For observer purpose, notify about the target node result
									notifyListeners(getTestScenarioGoal().getTargetNode(), 
										getTestScenarioResult().getResult(getTestScenarioGoal().getTargetNode()));
								}
							}
							try {
								// check twice per test period
								int  millis = testFrequencyInSeconds * 1000/2;
								m_log.debug(methodWithParams + " sleeping("  + millis/1000 + ")");
								Thread.sleep(millis);
							} catch (InterruptedException e) {
								m_log.debug(methodWithParams + " " + e.getLocalizedMessage());
								// shutdownAndAwaitTermination from another thread calls shutdownNow on this service,
								// which interrupts this sleep and ends the watcher.
								return;
							}
					   }
				   }
			});
	}

	private void notifyListeners(String node, TestResult r) {
		
		final String methodWithParams="notifyListeners(" + scenarioID+ ")"  + node +"," + r.getName()+"[" + r.getObserverState() + "])" ;
		m_log.debug(methodWithParams);
		if (listeners != null) {
			synchronized (listeners) {
				for(TestScenarioListener testScenarioListener :listeners) {
					// Each listener is guarded separately, so one that throws does not keep the
					// rest from being notified.
					try {
						testScenarioListener.processTestResult(node, r);
					} catch (Exception e) {
						m_log.error(methodWithParams + ": " + e.getMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Public, and reached either from the watcher thread or from an outside caller. In both modes
	 * the scenario listener gets a STOPPING message first and an END message last.
	 */
	public void shutdownAndAwaitTermination() {
		
		final String methodWithParams = "shutdownAndAwaitTermination(" + scenarioID + ")";
		
		m_log.info(methodWithParams);
		notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.STOPPING_MESSAGE));
		if (getTestScenarioGoal().isTroubleShooting()) {
			
				m_log.warn(methodWithParams + " nothing to shutdown, this is a troubleshooting scenario");
				
		} else {

				m_log.debug(methodWithParams + " starting....");
				// shutdown the stop service
				// (not interrupting the watcher when it is the caller, so that it can wait below for
				// the test threads to stop)
				if (Thread.currentThread() == stopThread) {
					stopService.shutdown();
				} else {
					// From any other thread, shutdownNow interrupts the watcher's sleep, and the
					// watcher returns from its catch block.
					stopService.shutdownNow();
				}
				if (pool == null) {
					m_log.warn(methodWithParams + " nothing to shutdown");
					notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.END_MESSAGE));
					return;
				}
				// shutdown alone does not end the polling runnables, since they loop forever. The
				// flag set next makes each one exit after its current cycle, which can take up to
				// one polling period.
				pool.shutdown(); // Disable new tasks from being submitted
				// let the running test threads stop after their current cycle
				this.setShutdownFlag(true);
				try {
					// Waits one period (10 s by default) for a clean exit. After that, shutdownNow
					// interrupts sleeping threads, which return without calling
					// testCommand.shutdown. A second wait of one period follows, so a stop can
					// take up to about two periods.
					if (!pool.awaitTermination(testFrequencyInSeconds, TimeUnit.SECONDS)) {
						m_log.debug(methodWithParams + " with configured testFrequencyInSeconds: " + testFrequencyInSeconds);
						pool.shutdownNow(); // Cancel currently executing tasks
						// Wait a while for tasks to respond to being cancelled
						if (!pool.awaitTermination(testFrequencyInSeconds, TimeUnit.SECONDS)) {
							m_log.error(methodWithParams + " Pool did not terminate");
						}
					}
				} catch (InterruptedException ie) {
				  // (Re-)Cancel if current thread also interrupted
				  pool.shutdownNow();
				  // Preserve interrupt status
				  Thread.currentThread().interrupt();
				}
		}
		
		notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.END_MESSAGE));
		m_log.info(methodWithParams + " finished");
	}
	private void notifyScenarioListener(final String node, final TestResult testResult) {
		final String methodWithParams="notifyScenarioListener(" + node + ", " + testResult.getName() + " [" + testResult.getObserverState();
		m_log.debug(methodWithParams);
		if (scenarioListener != null) {
				try {
					scenarioListener.processTestResult(node, testResult);
				} catch (Exception e) {
					m_log.error(methodWithParams + ": " + e.getMessage());
				}
		}
	}

	/**
	 * Throws an unchecked exception with no message when no result object has been set.
	 */
	public TestScenarioResult getTestScenarioResult() {
		if (testScenarioResult == null) {
			throw  new RuntimeException();
		}
		return testScenarioResult;
	}

	public void setTestScenarioResult(TestScenarioResult testScenarioResult) {
		this.testScenarioResult = testScenarioResult;
	}

	public TestCommandRegistry getTestCommandRegister() {

		// Same rule as getTestScenarioResult: an unset registry throws an unchecked exception.
		if (testCommandRegister == null) {
			throw  new RuntimeException();
		}
		return testCommandRegister;
	}

	public void setTestCommandRegister(TestCommandRegistry testCommandRegister) {
		this.testCommandRegister = testCommandRegister;
	}

	public abstract String getName();
	public TestScenarioGoal getTestScenarioGoal() {
		return testScenarioGoal;
	}

	//creates one polling runnable per registered test command, running until the shutdown flag is set
	public Collection<Runnable> createPoolOfTestThreads(final TestSessionContext testSessionContext, final int pollingMilis) {
	
		m_log.debug("createPoolOfTestThreads()");
		this.scenarioID=testSessionContext.getId();
		Collection<Runnable> runs = new ArrayList<Runnable>();
		Map<String, TestCommand > commands = getTestCommandRegister().getAllCommands();
		// Read once from the original context and then copied onto each per-command context.
		String resource = (String)testSessionContext.getAttribute("RESOURCE");
	    for(final Map.Entry<String, TestCommand> entry : commands.entrySet()) {
	    	      
	    	      final String node = entry.getKey();
	    	      final TestCommand testCommand = entry.getValue();
				  // Each runnable gets its own context from cloneContext, so the NODE_NAME set for
				  // one command does not collide with another thread's.
				  final TestSessionContext tContext = testSessionContext.cloneContext();
				  tContext.setAttribute("NODE_NAME", node);
				  tContext.setAttribute("BN_NETWORK", this.getBayesianNetwork());
				  if (resource != null) 
					  tContext.setAttribute("RESOURCE", resource);
				  
					m_log.debug("createPoolOfTestThreads() add test command for the node: " + node + ", " + testCommand.getName());
				    Runnable runnable = new Runnable () {	 
				    	 						
				                public void run() {
				            
					               while (true) { 
					            	
									// The command runs again every polling period, on the same
									// context, until shutdown.
									TestResult r = testCommand.execute(tContext);
									if (r.isSuccess()) {
										updateContextWithResult(tContext, r, node);
									}
									
									// Refreshed after every run with the shared map, so the
									// command sees the latest raw data of all nodes, including
									// those written by other threads.
									tContext.setAttribute("RAW_DATA", mapTestResult);
				
									// Unlike troubleshooting mode, failed results are also sent to
									// the listeners here.
									notifyListeners(node,r);
				
									try {
										// after shutdown is set it will stop.
										if (!isShutdown()) {
											m_log.debug( testCommand.getName()+" sleeping("  + pollingMilis/1000 + ")");
											Thread.sleep(pollingMilis);
										} else {
											//notify command that stopping is ordered
											testCommand.shutdown(tContext);
											m_log.debug( "createPoolOfTestThreads() shutdown set, exit the test " + testCommand.getName());
											return;
										}
									} catch (InterruptedException e) {
										m_log.debug( "createPoolOfTestThreads() " + e.getLocalizedMessage());
										return;
									}
				              }
				          
				    	}
				    	
				    };
				    runs.add(runnable);
	      }
	    return runs;
	}
	
	/**
	 * Stores the result under the SessionTestResult's unique name, so a later result with the same
	 * name replaces the earlier attribute.
	 */
	protected void updateContextWithResult(final TestSessionContext tContext,final TestResult r,final String node) {
		m_log.debug("updateContextWithResult(" + node+ ")" + " , result name=" + r.getName() + ", observed state= " + r.getObserverState() + ", raw data= " + r.getRawData());
		SessionTestResult sessionTestResult = new SessionTestResult(r.getName(), r.getObserverState(), node);
		tContext.setAttribute(sessionTestResult.getUniqueName(), sessionTestResult);
		updateTestMap(node, r);
	}
	
	//stores the latest raw data of the node with its time in seconds
	private void updateTestMap(String node, TestResult r) {
		
			// Milliseconds are truncated to whole seconds; for example, 12345 ms becomes 12.
			Long time = System.currentTimeMillis()/1000;
			JSONObject obj=new JSONObject();
			obj.put("time",time);
			obj.put("rawData",r.getRawData());
			// Keeps only the newest result per node, replacing any earlier entry.
			mapTestResult.put(node,obj);
	}

	public Map<String, Object> getMapTestResult() {
		return mapTestResult;
	}

	/**
	 * Synchronized so that a flag set by the caller or the watcher is seen by the polling threads.
	 */
	public synchronized boolean isShutdown() {
		return shutdown;
	}
	public synchronized void setShutdownFlag(boolean flag) {
		m_log.info("setShutdownFlag(" + scenarioID + ") " + "[" + flag + "]" );
		shutdown = flag;
	}


	public BayesianNetwork getBayesianNetwork() {
		return bayesianNetwork;
	}

	public void setBayesianNetwork(BayesianNetwork bayesianNetwork) {
		this.bayesianNetwork = bayesianNetwork;
	}
	
	public int getTestFrequencyInSeconds() {
		return testFrequencyInSeconds;
	}

	/**
	 * Read on each execute, each watcher sleep and each awaitTermination. Polling threads,
	 * however, keep the interval they were created with.
	 */
	public void setTestFrequencyInSeconds(int testFrequencyInSeconds) {
		this.testFrequencyInSeconds = testFrequencyInSeconds;
	}

	public void addScenarioListener(TestScenarioListener testScenarioListener) {
		this.scenarioListener = testScenarioListener;		
	}
	
	
	/**
	 * Carries the scenario stop and end messages and the failures of troubleshooting commands. It
	 * has no observer state and no raw data.
	 */
	private class SimpleResult implements  TestResult {
		
		String message;
		/**
		 * Boxed and defaulting to true. Passing null to the two-argument constructor makes
		 * isSuccess throw a NullPointerException when unboxing.
		 */
		Boolean success = true;
		
		public SimpleResult(String message) {
			this.message = message;
		}
		
		public SimpleResult(Boolean success, String message) {
			this.message = message;
			this.success = success;
		}

		@Override
		public boolean isSuccess() {
			return success;
		}

		@Override
		public String getName() {
			return message;
		}

		@Override
		public String getObserverState() {
			
			return null;
		}

		@Override
		public List<Map<String, Number>> getObserverStates() {
			return null;
		}

		@Override
		public String getRawData() {
			return null;
		}
		
	}

}
