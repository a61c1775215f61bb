/*
 * Outcome of a repair action, holding only whether it succeeded.
 */
package com.ai.bayes.scenario;

public class ActionResult {

    private final boolean success;

    public ActionResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
