/*
 * Repair action that only prints the node it was called for and the scenario target with its
 * state, read from the ACTION_NODE, TARGET_NODE and TARGET_STATE context attributes, and always
 * reports success.
 */
package com.ai.bayes.example;

import com.ai.bayes.scenario.ActionResult;
import com.ai.bayes.scenario.RepairAction;
import com.ai.util.resource.TestSessionContext;

/**
 * The example's repair action: prints what it would repair.
 */
public class PrintRepairAction implements RepairAction {

    public ActionResult action(TestSessionContext testSessionContext) {
        System.out.println("repair: would repair " + testSessionContext.getAttribute("ACTION_NODE")
                + " (" + testSessionContext.getAttribute("TARGET_NODE") + " is " + testSessionContext.getAttribute("TARGET_STATE") + ")");
        return new ActionResult(true);
    }

    public String getName() {
        return "print";
    }
}
