/*
 * View of a job acknowledgement: its job id array and status text.
 */
package com.sollevel.cnc.response;

public interface JobAckInfo
{
    public String[] getJobId();
    public String getStatus();
}
