/*
 * Lifecycle states of a scenario, with a case-insensitive lookup from text.
 */
package com.ai.bayes.scenario;

public enum ScenarioStatus { STOPPED, RUNNING, FINISHED, FAILED, CREATED, STOPPING, INVALID ;



  /**
   * Matches the six state names ignoring case; any other text, including "invalid", gives INVALID,
   * and a null argument throws NullPointerException.
   */
  public static ScenarioStatus getStatus(String string) {
      if(string.equalsIgnoreCase("stopped"))
         return STOPPED;
      if(string.equalsIgnoreCase("running"))
         return RUNNING;
      if(string.equalsIgnoreCase("finished"))
         return FINISHED;
      if(string.equalsIgnoreCase("failed"))
         return FAILED;
      if(string.equalsIgnoreCase("created"))
         return CREATED;
      if(string.equalsIgnoreCase("stopping"))
         return STOPPING;
      return INVALID;
  }

}
