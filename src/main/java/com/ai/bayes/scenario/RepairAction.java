/*
 * A named corrective step that runs on a session context.
 */
package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

public interface RepairAction {
    ActionResult action(TestSessionContext testSessionContext);
    String getName();
}
