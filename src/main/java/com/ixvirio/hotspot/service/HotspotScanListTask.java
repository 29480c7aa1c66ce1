package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

public class HotspotScanListTask extends HotspotScheduler.HotspotSchedulableTask
{

  private static final String TAG = "HotspotScanListTask";

  public static final String TYPE = HotspotScanListTask.class.getName();

  public static final String ACCUMULATED_TIME = "hotspot-scanlist-task-acc-time";

  /** Maximum number of entries in the preferred SSID list. */
  private static final int MAX_PREFERRED_LIST_SIZE = 100;


  /**
   * Constructor from an existing scheduler item.
   * @param aItem of this task
   * @param aService hotspot service
   */
  public HotspotScanListTask(HotspotScheduler.HotspotSchedulerItem aItem, HotspotService aService)
  {
    super(aItem, aService);
  }


  /**
   * Normal constructor
   * @param aService hotspot service
   */
  public HotspotScanListTask(HotspotService aService)
  {
    super(aService);
    mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
  }

  public static long getAccumulatedTime()
  {
    HotspotService mHotspotService = HotspotService.getInstance();
    if (mHotspotService != null)
    {
      SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
      return prefs.getLong(ACCUMULATED_TIME, 0L);
    }
    else
    {
      // Without a running service the total reads as zero rather than failing.
      return 0L;
    }
  }
  /**
   * Silently does nothing when no service instance exists, so the stored total is kept unchanged.
   */
  public static void setAccumulatedTime(long aTime)
  {
    HotspotService mHotspotService = HotspotService.getInstance();
    if (mHotspotService != null)
    {
      SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(ACCUMULATED_TIME, aTime);
      editor.commit();
    }
  }

  @Override
  public void execute()
  {
    Date start = new Date();
    // The running mark must be cleared on every exit path; the early returns inside the try rely
    // on the finally block for that.
    Hotspot.hotspotLog(TAG, "called execute for " + TYPE);

    // Mark the task as running
    mHotspotService.getHotspotScheduler().addRunningTask(TYPE);

    boolean hotspotProfileUpdateRunning = mHotspotService.isProfileUpdateRunning();
    // Skips the whole pass while a profile update runs or when cvnDisabled reports true; only the
    // profile case is logged.
    if (hotspotProfileUpdateRunning || mHotspotService.cvnDisabled())
    {
      if (hotspotProfileUpdateRunning)
      {
        Hotspot.hotspotLog(TAG, Log.ERROR, ">>>>>>>>> Scan list not run because profile is being updated <<<<<<<<");
      }

      // Mark the task as no longer running
      mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);

      // This return is outside the try, so no run time is accumulated for the skipped pass.
      return;
    }

    try
    {
      Context context = mHotspotService.getContext();
      HotspotPolicy policy = mHotspotService.getHotspotPolicy();

      if (context == null)
      {
        Hotspot.hotspotLog(TAG, "null context");
        return;
      }

      if (policy == null)
      {
        Hotspot.hotspotLog(TAG, "null policy");
        return;
      }

      /*
       * start a scan to get the latest scan list.
       */
      SharedPreferences prefs = context.getSharedPreferences(
          "hotspotservice", Context.MODE_PRIVATE);
      // A stored time of -1 means none was set; a scan is started when it is unset or already
      // due.
      long nextScanTime = prefs.getLong("next-scan-time", -1);
      if ((nextScanTime == -1) || (nextScanTime <= System.currentTimeMillis()))
      {
        WiFiManager wifiManager = HotspotRadioControl.selectWiFiManager(context);
        if (wifiManager != null)
        {
          wifiManager.startScan();
        }
      }

      /*
       * set scan results status to true.
       */
      mHotspotService.setScanResultsAvail();

      /*
       * Show the global EULA once, on the first processed scan, if it
       * has not been accepted or displayed and the policy asks for it.
       */
      if ((!mHotspotService.getGlobalTCAccepted()) &&
          (!mHotspotService.mEulaNoticeDisplayed) &&
          (policy.getValueBoolean("show-eula-on-first-scan")) &&
          (!mHotspotService.isFirstScanProcessed()))
      {
        // Marked processed before showing the EULA, so later scans never show it again.
        mHotspotService.setFirstScanProcessed(true);
        HotspotNotificationManager.getInstance().showGlobalEULA();
      }

      /*
       * trim preferred list
       */
      mHotspotService.trimPreferredList(MAX_PREFERRED_LIST_SIZE, false);


      /*
       * check if any entries in blacklist have expired and
       * clear them.
       */
      mHotspotService.clearExpiredBlacklistEntries();

      /*
       * process scan results and take action.
       */
      mHotspotService.doProcessScanResults();

      /*
       * set scan results status to false.
       */
      mHotspotService.setScanResultsUnavail();
    }
    catch (Throwable t)
    {
      // Throwable is caught so an error in one pass does not stop the scheduler thread; it is only
      // logged.
      Hotspot.hotspotLog(TAG, "Throwable in scan list thread: "
          + t.toString());
      Hotspot.hotspotLogStackTrace(TAG, t);
    }
    finally
    {
      // Adds this pass's wall-clock duration to the stored total, e.g. 12,000 stored plus a 350 ms
      // pass gives 12,350.
      Date now = new Date();
      long total = getAccumulatedTime();
      total += now.getTime() - start.getTime();
      setAccumulatedTime(total);
      mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
    }
  }


  @Override
  public long getNextScheduleTime()
  {
    Context context = mHotspotService.getContext();
    HotspotPolicy policy = mHotspotService.getHotspotPolicy();

    if (context == null)
    {
      Hotspot.hotspotLog(TAG, "null context");
      return INVALID_SCHEDULE_TIME;
    }

    if (policy == null)
    {
      Hotspot.hotspotLog(TAG, "null policy");
      return INVALID_SCHEDULE_TIME;
    }

    /*
     * get the scan list interval and compute the next scan time;
     * a non-positive interval gives an invalid schedule time.
     */
    int scanListSchedulerInterval =
      policy.getValueInteger("scan-list-schedule-interval") * 1000;

    if (scanListSchedulerInterval <= 0)
    {
      Hotspot.hotspotLog(TAG, "invalid schedule interval");
      return INVALID_SCHEDULE_TIME;
    }
    // Next run is the base time plus the interval, e.g. base 1,000,000 with 30,000 gives
    // 1,030,000.
    long nextScheduleTime = getBaseScheduleTime() + scanListSchedulerInterval;
    Hotspot.hotspotLog(TAG, "next scheduled time: " + nextScheduleTime);
    return nextScheduleTime;
  }


  @Override
  public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem()
  {
    return new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public int priority()
  {
    return HIGHEST_PRIORITY;
  }

}
