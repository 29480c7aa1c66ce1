/*
 * Event announcing whether a CncJob is available, with an optional lookup command string.
 */
package com.sollevel.events;

import com.sollevel.cnc.job.CncJob;

public class OMCncJobEvent extends OMEvent {

    public static enum CncJobEventType {
        job_available, job_not_available
    }

    private CncJob job;
    private CncJobEventType type;
    private String lookUpCommand;
	
    /**
     * Leaves lookUpCommand null; use the three-argument form when a command string is needed.
     */
    public OMCncJobEvent(CncJob job, CncJobEventType type) {
        this.job = job;
        this.type = type;
    }

    /**
     * Same as the two-argument form, but it also keeps the lookup command.
     */
    public OMCncJobEvent(CncJob job, CncJobEventType type, String lookUpCommand) {
        this.job = job;
        this.type = type;
        this.lookUpCommand = lookUpCommand;
    }

    public CncJob getJob() {
        return job;
    }

    public String getLookUpCommand() {
        return lookUpCommand;
    }

    public CncJobEventType getType() {
        return type;
    }
}
