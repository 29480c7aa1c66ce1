/*
 * Read-only view of a hello reply: token, jobs, next poll and message id.
 */
package com.sollevel.cnc.response;

public interface HelloResponseInfo
{
    public String getCncToken();
    public JobInfo2[] getJobs();
    public long getNextPoll();
    public String getMessageId();
}
