/*
 * Test command that looks up the context's NODE_NAME as a key in the properties file whose path is
 * the RESOURCE attribute. It reloads the file on every execute call and wraps the value as a
 * single-state result.
 */
package com.ai.bayes.example;

import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestResult;
import com.ai.util.resource.TestSessionContext;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The example's test: reads its node's current state (NODE_NAME) from the properties file named
 * by the context's RESOURCE attribute, anew at each run, so that editing the file changes it.
 */
public class PropertiesFileCommand implements TestCommand {

    public TestResult execute(TestSessionContext testSessionContext) {
        final String node = (String) testSessionContext.getAttribute("NODE_NAME");
        Properties states = new Properties();
        // A missing or unreadable file surfaces as UncheckedIOException, because execute declares
        // no checked exceptions.
        try (Reader in = new FileReader((String) testSessionContext.getAttribute("RESOURCE"))) {
            states.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A node absent from the file gives a null state, which yields an unsuccessful result
        // rather than an exception.
        final String state = states.getProperty(node);
        return new TestResult() {
            public boolean isSuccess() { return state != null; }
            public String getName() { return "file"; }
            public String getObserverState() { return state; }
            // Null marks a result with a single observed state, as TestResult documents.
            public List<Map<String, Number>> getObserverStates() { return null; }
            public String getRawData() { return node + "=" + state; }
        };
    }

    /**
     * Nothing is kept between runs, so there is nothing to release here.
     */
    public void shutdown(TestSessionContext testSessionContext) {
    }

    public String getName() {
        return "file";
    }

    public String[] getSupportedStates() {
        return new String[] {"OK", "FAULT"};
    }
}
