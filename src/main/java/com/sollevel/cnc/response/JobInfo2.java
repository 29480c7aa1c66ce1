/*
 * Job entry as JobFactory consumes it: command, id and data map.
 */
package com.sollevel.cnc.response;

import java.util.HashMap;

public interface JobInfo2
{
    public String getCommand();
    public String getJobId();
    public HashMap<String, String> getJobData();
}
