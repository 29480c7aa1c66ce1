/*
 * Runs at its base schedule time and calls the core's static switch that enables automatic
 * connection.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Scheduler task that turns the core's automatic connection (ABC) back on.
 */
public class HotspotEnableABCTask extends HotspotScheduler.HotspotSchedulableTask {

    public static final String TYPE = HotspotEnableABCTask.class.getName();

    /**
     * Creates a new item for the running service; the other constructor rebuilds the task from a
     * stored item.
     */
    public HotspotEnableABCTask() {
        super(HotspotService.getInstance());
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    public HotspotEnableABCTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService service) {
        super(item, service);
    }

    @Override
    public long getNextScheduleTime() {
        return getBaseScheduleTime();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute() {
        Hotspot.hotspotEnableABC();
    }
}
