/*
 * A named test that runs on a session context, returns a TestResult, lists its supported states
 * and can be shut down.
 */
package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

public interface TestCommand {

    public TestResult execute(TestSessionContext testSessionContext);
    
    public void shutdown(TestSessionContext testSessionContext);

    public String getName();

    public String[] getSupportedStates();

}
