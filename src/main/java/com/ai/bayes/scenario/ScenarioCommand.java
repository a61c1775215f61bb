/*
 * Lists the commands a scenario accepts and maps each scenario status to the commands allowed in
 * it.
 */
package com.ai.bayes.scenario;

import java.util.Collections;
import java.util.List;

/**
 * What a caller can do next with a ScenarioConfig.
 */
public enum ScenarioCommand { EXECUTE, SHUTDOWN;

  /**
   * CREATED, STOPPED, FINISHED and FAILED allow only EXECUTE and RUNNING allows only SHUTDOWN; any
   * other status, such as STOPPING or INVALID, allows none.
   */
  public static List<ScenarioCommand> getPossibleCommands(ScenarioStatus status) {
      switch (status) {
         case CREATED: case STOPPED: case FINISHED: case FAILED:
            return Collections.singletonList(EXECUTE);
         case RUNNING:
            return Collections.singletonList(SHUTDOWN);
         default:
            return Collections.emptyList();
      }
  }

}
