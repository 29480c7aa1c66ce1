package com.sollevel.cnc;

/**
 * What the app and the SDK call on the command channel: starting it, and looking up a job that
 * the CnC server has sent (or is asked to send) for a command.
 */
public interface CncController
{
    /**
     * Starts the hello flow and its listeners. isFromSdk tells an SDK start from an app start.
     */
    public void initialize(boolean isFromSdk);

    /**
     * Looks up the job for command. With isForce a hello may be sent to ask the server for it;
     * the answer then comes later as an OMCncJobEvent.
     */
    public LookUpResult performJobLookUp(String command, boolean isForce);
}
