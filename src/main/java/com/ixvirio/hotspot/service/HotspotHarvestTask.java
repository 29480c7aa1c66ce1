/*
 * When run, asks the service's core to upload its location log; with no service or no core,
 * nothing happens.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Scheduler task that has the core upload the location and access point data it collected.
 */
public class HotspotHarvestTask extends HotspotScheduler.HotspotSchedulableTask {

    public static final String TYPE = HotspotHarvestTask.class.getName();

    /**
     * A new task for the running service, scheduled at the base time. The second constructor
     * restores a stored item.
     */
    public HotspotHarvestTask() {
        super(HotspotService.getInstance());
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    public HotspotHarvestTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService service) {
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
        // mHotspotService can be null when the task was made before the service existed.
        Hotspot hotspot = mHotspotService == null ? null : mHotspotService.getHotspot();
        if (hotspot != null) {
            hotspot.hotspotLocationLogUpload();
        }
    }
}
