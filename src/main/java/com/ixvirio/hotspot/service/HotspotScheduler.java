/*
 * Keeps a persisted queue of scheduled task items, at most one per type string, and runs the ones
 * that are due on a background pass. evaluateTaskQueue starts a single guarded thread that runs
 * radio checks, then processReadyTasks, then waits for essential tasks before network evaluation
 * and traffic recording. processReadyTasks takes due items out of the table, builds each task by
 * reflection from the item's class name, re-adds its next item, sorts by priority and starts each
 * task. The item table and preference writes are guarded by mSyncObj, and the table is rewritten
 * to a file after most changes. mRunningTasksTable records which task types are running, which
 * controls how long waitForTasksToComplete blocks.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.TrafficStats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Built once per service; the constructor fills the item table from the schedule file, so items
 * saved before a restart are restored.
 */
public class HotspotScheduler {

  private static final String TAG = "HotspotScheduler";
  /**
   * Name of the schedule file, placed either in the app's files directory or in an external
   * directory, depending on policy.
   */
  private static final String SCHEDULER_FILENAME = "scheduler.data";
  private static final String PREV_RUN_TIME_PREF = "HOTSPOTSCHEDULER_PREV_RUN_TIME";
  private static final String NEXT_RUN_TIME_PREF = "HOTSPOTSCHEDULER_NEXT_RUN_TIME";

  /**
   * Separates the "name,value" pairs of one item in the file; see HotspotSchedulerItem.toString
   * for the full line layout.
   */
  private static final String PARAMETER_DELIMITER = ":::222:::";
  private static final String FIELD_DELIMITER = ":::111:::";
  /**
   * Written in place of the parameter list when an item has no parameters, and checked for by
   * loadSchedule.
   */
  private static final String FIELD_NULL_VALUE = "<null>";

  // items scheduled up to this far in the future are treated as ready
  private static final int NEXT_RUN_TIME_DELTA = 6000;

  // not more than 5 minutes in the past
  private static final int PREV_RUN_TIME_DELTA = 60 * 1000 * 5;

  // max amount of time to wait for tasks to complete
  private static final long MAX_WAIT_COMPLETION_TIME = 30000;

  /**
   * Monitor guarding the scheduled item table, the previous-items list and the scheduler
   * preference writes.
   */
  private Object mSyncObj;
  /**
   * Scheduled items keyed by type, so scheduling a second item of the same type either is ignored
   * (addScheduleItem) or replaces the first (rescheduleItem).
   */
  private Hashtable<String, HotspotSchedulerItem> mScheduledItemTable;
  private ArrayList<HotspotSchedulerItem> mPreviousScheduledItems;
  /**
   * Task type mapped to the wall-clock millis at which it was marked running; entries are added by
   * executeWithThread and removed by removeRunningTask or cleared wholesale on a wait timeout.
   */
  private Hashtable<String, Long> mRunningTasksTable;
  HotspotService mHotspotService;
  /**
   * Set while an evaluation thread is active; evaluateTaskQueue flips it with compareAndSet, so
   * only one pass runs at a time.
   */
  AtomicBoolean mRunning = new AtomicBoolean();
  /**
   * Monitor that waitForTasksToComplete waits on in 250 ms slices.
   */
  private Object mThreadTaskComplete;

  // tasks the scheduler thread waits for (while they are registered as
  // running) before evaluating the network
  String[] mEssentialTasksToComplete = new String[] {
    HotspotProfileUpdateTask.TYPE,
    HotspotScanListTask.TYPE,
    HotspotPeriodicQOSTask.TYPE,
    HotspotPeriodicLoginTask.TYPE,
    HotspotPeriodicRadioControlTask.TYPE
  };

  public HotspotScheduler(HotspotService hotspotService) {
    mHotspotService = hotspotService;
    mSyncObj = new Object();
    mThreadTaskComplete = new Object();
    mScheduledItemTable = new Hashtable<String, HotspotSchedulerItem>(32);
    mPreviousScheduledItems = new ArrayList<HotspotSchedulerItem>();
    mRunningTasksTable = new Hashtable<String, Long>(8);
    loadSchedule();
  }

  /**
   * One queued entry: the task type, which is used as a fully qualified class name when the task
   * is built, the millis time it is due, and named parameters that are kept across restarts as
   * strings.
   */
  public static class HotspotSchedulerItem {
    protected String mType = null;
    protected long mScheduledTime = 0;
    protected Hashtable<String, Object> mParams = null;

    public HotspotSchedulerItem() {
      mParams = new Hashtable<String, Object>();
    }

    public HotspotSchedulerItem(String type, long scheduledTime) {
      mType = type;
      mScheduledTime = scheduledTime;
      mParams = new Hashtable<String, Object>();
    }

    public HotspotSchedulerItem(String type, long scheduledTime, String parameterName,
        Object parameterValue) {
      mType = type;
      mScheduledTime = scheduledTime;
      mParams = new Hashtable<String, Object>();
      mParams.put(parameterName, parameterValue);
    }

    /**
     * Stores the value as a string, so after a save and load it reads back the same way as a value
     * loaded from the file.
     */
    public void addParameter(String name, long value) {
      String valStr = String.valueOf(value);
      mParams.put(name, valStr);
    }

    public void addParameter(String name, Object value) {
      mParams.put(name, value);
    }

    /**
     * Stored as "true" or "false", which getParameterAsBoolean parses back.
     */
    public void addParameter(String name, boolean value) {
      String valStr = String.valueOf(value);
      mParams.put(name, valStr);
    }

    public void clearParameters() {
      mParams.clear();
    }

    /**
     * Returns null when the name is absent; any present value is turned into a string with
     * toString.
     */
    public String getParameter(String name) {

      String param = null;

      if (mParams != null && mParams.containsKey(name)) {

        param = mParams.get(name).toString();
      }

      return param;
    }

    /**
     * Absent names give false; Boolean.parseBoolean gives true only for "true" in any letter case,
     * so any other text also yields false.
     */
    public boolean getParameterAsBoolean(String name) {

      boolean param = false;

      try {

        if (mParams != null && mParams.containsKey(name))
          param = Boolean.parseBoolean(mParams.get(name).toString());

      } catch (Exception ex) {
        Hotspot.hotspotLog("HotspotScheduler", ex.toString());
      }

      return param;
    }

    /**
     * Absent names or text that does not parse as an int both yield -1; a parse failure is logged,
     * not thrown.
     */
    public int getParameterAsInteger(String name) {

      int param = -1;

      try {

        if (mParams != null && mParams.containsKey(name)) {

          param = Integer.parseInt(mParams.get(name).toString());
        }
      } catch (Exception ex) {
        Hotspot.hotspotLog("HotspotScheduler", ex.toString());
      }

      return param;
    }

    public Hashtable<String, Object> getParameters() {
      return mParams;
    }

    public long getScheduledTime() {
      return mScheduledTime;
    }

    public String getType() {
      return mType;
    }

    public void setScheduledTime(long time) {
      mScheduledTime = time;
    }

    public void setType(String type) {
      mType = type;
    }

    /**
     * Serializes to the single-line form that loadSchedule parses: type, FIELD_DELIMITER,
     * scheduled millis, FIELD_DELIMITER, then either FIELD_NULL_VALUE or "name,value" pairs joined
     * by PARAMETER_DELIMITER. For example, a type with time 1000 and one parameter a=1 gives type,
     * delimiter, 1000, delimiter, "a,1".
     */
    public String toString() {

      String itemStr = mType + HotspotScheduler.FIELD_DELIMITER;
      itemStr += mScheduledTime + HotspotScheduler.FIELD_DELIMITER;

      if (mParams.isEmpty()) {

        itemStr += HotspotScheduler.FIELD_NULL_VALUE;
      } else {

        int sequence = 0;
        Iterator<?> iter = mParams.entrySet().iterator();
        while (iter.hasNext()) {

          if (sequence > 0)
            itemStr += HotspotScheduler.PARAMETER_DELIMITER;

          @SuppressWarnings("unchecked")
          Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
          // Only the first comma splits name from value when loading, so values may contain commas
          // but names must not.
          itemStr += entry.getKey() + "," + entry.getValue().toString();

          sequence++;
        }
      }

      return itemStr;
    }
  }

  /**
   * Base for every task the scheduler runs; the scheduler builds subclasses through the
   * (HotspotSchedulerItem, HotspotService) constructor and reads their type, priority, threading
   * choice and next item.
   */
  public static class HotspotSchedulableTask {
    private static final String TAG = "HotspotSchedulableTask";

    public static int INVALID_SCHEDULE_TIME = -1;

    /**
     * Tasks are sorted by ascending priority value, so HIGHEST_PRIORITY (-10) runs first and
     * LOWEST_PRIORITY (10) later.
     */
    public static int LOWEST_PRIORITY = 10;
    public static int LOW_PRIORITY = 5;
    public static int NORMAL_PRIORITY = 0;
    public static int HIGH_PRIORITY = -5;
    public static int HIGHEST_PRIORITY = -10;
    /**
     * Sorts after every other level, and processReadyTasks waits for all running tasks to finish
     * before starting a task with this priority.
     */
    public static int EXCLUSIVE_PRIORITY = 100;

    /**
     * Fraction of the alarm period used by getBaseScheduleTime to choose between the previous and
     * next run time as the base.
     */
    public static double UPPER_BOUND_SCHEDULER_THRESHOLD = 0.66;

    protected final HotspotService mHotspotService;
    protected HotspotSchedulerItem mSchedulerItem;
    protected int mPriority;

    /**
     * Constructor used when the scheduler instantiates tasks via reflection,
     * thus the constructor arg signature
     * 
     * @param schedulerItem
     * @param hotspotServiceInstance
     */
    public HotspotSchedulableTask(HotspotSchedulerItem schedulerItem, HotspotService hotspotServiceInstance) {

      mHotspotService = hotspotServiceInstance;
      mSchedulerItem = schedulerItem;
      mPriority = NORMAL_PRIORITY;
    }

    public HotspotSchedulableTask(HotspotService hotspotService) {

      mHotspotService = hotspotService;
      mSchedulerItem = null;
      mPriority = NORMAL_PRIORITY;
    }

    /**
     * Picks a reference time for the next schedule from the scheduler's stored run times, or
     * returns INVALID_SCHEDULE_TIME when no service instance exists.
     */
    public static long getBaseScheduleTime() {

      long normalTime = 0;
      long baseTime = 0;

      HotspotService hotspotService = HotspotService.getInstance();

      if (hotspotService == null) {

        Hotspot.hotspotLog(TAG, "service unavailable");
        return INVALID_SCHEDULE_TIME;
      }

      long now = System.currentTimeMillis();

      HotspotScheduler hotspotScheduler = hotspotService.getHotspotScheduler();
      HotspotPolicy hotspotPolicy = hotspotService.getHotspotPolicy();
      long previousTime = hotspotScheduler.getPreviousSchedulerRunTime();
      long nextTime = hotspotScheduler.getNextSchedulerRunTime();
      // The policy value is in seconds; the default 60 becomes 60000 ms.
      long period = (hotspotPolicy.getValueInteger("scheduler-alarm-period", 60) * 1000);

      // A negative value, meaning the stored previous run lies in the future, is clamped to 0 and
      // so always counts as recent.
      long timeSinceLastRun = (now - previousTime);
      if (timeSinceLastRun < 0)
        timeSinceLastRun = 0;

      // With a 60000 ms period the cutoff is 39600 ms: a run 30 s ago gives the previous run time
      // as the base, while one 45 s ago gives the next run time.
      if (timeSinceLastRun <= (period * UPPER_BOUND_SCHEDULER_THRESHOLD))
        normalTime = previousTime;
      else
        normalTime = nextTime;

      baseTime = normalTime;

      return baseTime;
    }

    /**
     * Default: no next time; subclasses that repeat return a real time.
     */
    public long getNextScheduleTime() {
      return INVALID_SCHEDULE_TIME;
    }

    /**
     * Returning null means processReadyTasks does not requeue the task after this run.
     */
    public HotspotSchedulerItem getNextSchedulerItem() {
      return null;
    }

    public HotspotSchedulerItem getSchedulerItem() {
      return mSchedulerItem;
    }

    /**
     * processReadyTasks calls equals on this value and getSimpleTypeName calls substring on it, so
     * a task that is actually run must return a non-null type, normally its class name matching
     * the item type.
     */
    public String getType() {
      return null;
    }

    public void execute() {

    }

    /**
     * Starts execute on a new thread unless the task runs its own thread, marking its type as
     * running and bumping the service's outstanding thread count so waiters can track it.
     */
    public void executeWithThread() {

      if (mHotspotService == null) {

        Hotspot.hotspotLog(TAG, "service unavailable");
        return;
      }

      // Tasks that manage their own thread are run inline and are not added to the running table
      // here.
      if (!usesOwnThread()) {

        try {

          HotspotScheduler hotspotScheduler = mHotspotService.getHotspotScheduler();
          // Registered before the thread starts so waitForTasksToComplete sees the task as pending
          // from the moment it is launched.
          hotspotScheduler.addRunningTask(getType());

          Thread thread = new Thread() {
            public void run() {

              try {
                execute();

              } catch (Throwable ex) {
                Hotspot.hotspotLogStackTrace(TAG, ex);

              } finally {
                // Runs even when execute throws, so the outstanding count matches the increment
                // made before start.
                mHotspotService.getOutstandingThreads().decrementAndGet();
                HotspotService.signalWaitObject();
              }
            }
          };

          // Incremented before start so the counter can never be decremented by the new thread
          // first.
          mHotspotService.getOutstandingThreads().incrementAndGet();
          thread.start();

        } catch (Exception ex) {
          // If creating or starting the thread fails, the type is taken back out of the running
          // table so waits do not block on it.
          HotspotScheduler hotspotScheduler = mHotspotService.getHotspotScheduler();
          hotspotScheduler.removeRunningTask(getType());
        }

      } else {

        execute();
      }
    }

    /**
     * The base always returns NORMAL_PRIORITY; tasks that need another slot in the sort return
     * their own value.
     */
    public int priority() {
      return NORMAL_PRIORITY;
    }

    public void setPriority(int priority) {
      mPriority = priority;
    }

    /**
     * Returning true makes executeWithThread call execute directly on the caller's thread.
     */
    public boolean usesOwnThread() {
      return false;
    }
  }

  /**
   * Writing 0 makes getNextSchedulerRunTime treat the value as unset and report now plus one
   * period.
   */
  private void clearNextSchedulerRunTime() {

    synchronized (mSyncObj) {

      SharedPreferences hotspotPreferences = mHotspotService.getContext()
          .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = hotspotPreferences.edit();
      editor.putLong(HotspotScheduler.NEXT_RUN_TIME_PREF, 0);
      editor.commit();
    }
  }

  /**
   * Empties only the running-task table, which releases any current or later
   * waitForTasksToComplete call.
   */
  final void clearPendingTasks() {

    Hotspot.hotspotLog(TAG, "clearing saved prefs for next scheduler time ");
    mRunningTasksTable.clear();
  }

  private ArrayList<HotspotSchedulerItem> dequeueReadyItems() {
    return dequeueReadyItems(false);
  }

  /**
   * Returns items that are due and, unless readOnlyFlag is set, removes them from the table and
   * saves the schedule.
   */
  private ArrayList<HotspotSchedulerItem> dequeueReadyItems(boolean readOnlyFlag) {

    ArrayList<HotspotSchedulerItem> rtnItems = new ArrayList<HotspotSchedulerItem>();

    long period = (mHotspotService.getHotspotPolicy()
        .getValueInteger("scheduler-alarm-period", 60) * 1000);

    long now = System.currentTimeMillis();

    // if current time has unexpectedly changed to an earlier date then ensure
    // we don't get into a state where scheduler thinks it has already run
    // (and thus no items need executing)
    long prevRunTime = getPreviousSchedulerRunTime();
    long nextRunTime = getNextSchedulerRunTime();

    // Now plus five minutes; if the saved previous run is later than that, the clock is taken to
    // have gone backwards.
    long id = (now + HotspotScheduler.PREV_RUN_TIME_DELTA);

    if (id < prevRunTime) {

      Hotspot.hotspotLog(TAG, "dequeueReadyItems(), clock appears to have moved back in time");
      // so just run all future items
      synchronized (mSyncObj) {
        // In that case every item is returned regardless of its time, and the table is emptied
        // unless read-only.
        rtnItems = new ArrayList<HotspotSchedulerItem>(mScheduledItemTable.values());

        if (!readOnlyFlag)
          clear();
      }

    } else {

      boolean itemsFoundFlag = false;

      synchronized (mSyncObj) {

        Iterator<?> iter = mScheduledItemTable.entrySet().iterator();
        while (iter.hasNext()) {

          HotspotSchedulerItem item = (HotspotSchedulerItem) ((Map.Entry<?, ?>) iter.next()).getValue();

          // Items due up to 6000 ms ahead are taken early: with now at 100000, an item at 105000
          // is returned and one at 107000 stays queued.
          if (item.getScheduledTime() <= (now + HotspotScheduler.NEXT_RUN_TIME_DELTA)) {

            rtnItems.add(item);

            // added item to return list; remove from active list
            if (!readOnlyFlag)
              iter.remove();

            itemsFoundFlag = true;
          }
        }

        // save changes
        if (itemsFoundFlag && !readOnlyFlag)
          saveSchedule(true);
      }
    }

    // Recorded for previousItems whether or not anything was due, so an empty pass leaves an empty
    // list.
    mPreviousScheduledItems = rtnItems;

    return rtnItems;
  }

  /**
   * Resolves the schedule file, creating its directory and an empty file if needed; returns null
   * when anything fails, which loadSchedule and saveSchedule take as a signal to do nothing.
   */
  private File getSchedulerFile() {

    File file = null;

    try {

      String path;

      HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
      Context context = mHotspotService.getContext();

      // Chooses between the external storage path and the private files directory from a policy
      // flag.
      if (hotspotPolicy.getValueBoolean("scheduler-use-external-db")) {

        File schedulerDirectory = new File(Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "ixvirio" + File.separator + "databases");

        file = new File(schedulerDirectory, HotspotScheduler.SCHEDULER_FILENAME);

      } else {

        path = context.getFilesDir().getAbsolutePath();
        file = new File(path + File.separator + HotspotScheduler.SCHEDULER_FILENAME);
      }

      if (file != null) {

        if (!file.getParentFile().exists())
          if (!file.getParentFile().mkdirs()) {
            Hotspot.hotspotLog(TAG, "getScheduleFilePath failed to create directory: " + file.getParentFile().getAbsolutePath());
            file = null;
          }

        if (file != null) {

          if (!file.exists())
            if (!file.createNewFile()) {
              Hotspot.hotspotLog(TAG, "getScheduleFilePath failed to create empty schedule file: " + file.getAbsolutePath());
              file = null;
            }

        }

      }

    } catch (Exception ex) {
      Hotspot.hotspotLogStackTrace(TAG, ex);
      file = null;
    }

    return file;
  }

  /**
   * Returns the text after the last dot, so "a.b.Task" gives "Task"; a name without a dot comes
   * back whole.
   */
  private String getSimpleTypeName(String type) {

    return type.substring(type.lastIndexOf('.') + 1);
  }

  /**
   * Returns true only when every entry of types appears as the type of some item; null inputs give
   * false, and an empty types array gives true.
   */
  public static boolean includesMultipleTypes(List<HotspotSchedulerItem> items, String[] types) {

    boolean result = false;

    if (types == null || items == null)
      return result;

    result = true;

    Hashtable<String, Boolean> table = new Hashtable<String, Boolean>();

    for (int i = 0; i < items.size(); i++) {

      HotspotSchedulerItem item = items.get(i);
      table.put(item.getType(), new Boolean(true));
    }

    for (int i = 0; i < types.length; i++) {

      if (!table.containsKey(types[i])) {

        result = false;
      }

    }

    return result;
  }

  /**
   * Rebuilds the item table from the file, one item per non-empty line; a later line with the same
   * type replaces an earlier one.
   */
  private void loadSchedule() {

    Hotspot.hotspotLog(TAG, "loadSchedule() called");

    synchronized (mSyncObj) {

      BufferedReader reader = null;

      try {

        File file = getSchedulerFile();

        if (file == null)
          return;

        // Reads one line per item in the format produced by HotspotSchedulerItem.toString.
        reader = new BufferedReader(new FileReader(file));

        while (reader.ready()) {

          String itemStr = reader.readLine().trim();

          if (itemStr.length() > 0) {

            HotspotSchedulerItem item = new HotspotSchedulerItem();

            // Lines with fewer than three fields or a non-numeric time throw here, which sends
            // control to the catch that deletes the file.
            String[] pieces = itemStr.split(HotspotScheduler.FIELD_DELIMITER);

            String typeStr = pieces[0];
            item.setType(typeStr);
            item.setScheduledTime(Long.parseLong(pieces[1]));
            String parameterStr = pieces[2];

            if (!parameterStr.equals(HotspotScheduler.FIELD_NULL_VALUE)) {

              String[] parameters = parameterStr.split(HotspotScheduler.PARAMETER_DELIMITER);

              for (int i = 0; i < parameters.length; i++) {

                // Pairs without a comma are skipped; parameter values come back as strings
                // whatever type they had when saved.
                int delimeterPos = parameters[i].indexOf(",");
                if (delimeterPos != -1) {
                  item.addParameter(parameters[i].substring(0, delimeterPos), parameters[i].substring(delimeterPos + 1));
                }
              }
            }

            mScheduledItemTable.put(typeStr, item);
          }
        }

      } catch (Exception ex) {

        // Any read or parse error deletes the file, so the next save starts from what was loaded
        // up to that point.
        try {

          // if there was some error trying to read the file, try
          // removing/deleting the file

          File file = getSchedulerFile();
          if (file != null) {
            file.delete();
            Hotspot.hotspotLog(TAG, "removing schedule file: "
                + file.getAbsolutePath());
          }

        } catch (Exception e) {
          Hotspot.hotspotLogStackTrace(TAG, e);
        }

        Hotspot.hotspotLogStackTrace(TAG, ex);

      } finally {

        if (reader != null)
          try {
            reader.close();
          } catch (Exception ex) {
            Hotspot.hotspotLogStackTrace(TAG, ex);
          }
      }
    }
  }

  /**
   * Builds a log line listing the short names of all task types currently marked running.
   */
  final String pendingTaskData() {

    String itemStr = "Pending Task Queue [ ";

    Enumeration<String> iter = mRunningTasksTable.keys();

    while (iter.hasMoreElements()) {

      String index = iter.nextElement();
      long value = mRunningTasksTable.get(index);
      itemStr += getSimpleTypeName(index) + " ";
    }

    itemStr += "]";

    return itemStr;
  }

  final boolean pendingTasksExist() {

    return (mRunningTasksTable.isEmpty()) ? false : true;
  }

  /**
   * With a list, true when any listed type is running; with null, true when any task at all is
   * running.
   */
  private boolean pendingTasksToComplete(String[] requiredTasks) {

    boolean result = false;

    if (requiredTasks != null) {

      for (int i = 0; i < requiredTasks.length; i++) {

        if (containsRunningTask(requiredTasks[i])) {

          result = true;
          break;
        }
      }

    } else {

      if (mRunningTasksTable.size() > 0)
        result = true;
    }

    return result;
  }

  /**
   * Runs one scheduling pass: dequeues due items, builds and sorts their tasks, requeues each
   * task's next item and then starts it.
   */
  final void processReadyTasks() {

    HotspotSchedulableTask schedulableTask = null;
    ArrayList<HotspotSchedulerItem> itemsReady = dequeueReadyItems();

    if (itemsReady != null && itemsReady.size() != 0) {

      // When a QOS item and a login item are due in the same pass, the login task receives
      // skip-qos=true and the QOS task is only requeued, not run.
      final String[] multipleTypes = new String[] { HotspotPeriodicQOSTask.TYPE, HotspotPeriodicLoginTask.TYPE };

      boolean multipleTypesExist = includesMultipleTypes(itemsReady, multipleTypes);

      List<HotspotSchedulableTask> itemsReadyList = new ArrayList<HotspotSchedulableTask>();

      for (int i = 0; i < itemsReady.size(); i++) {

        try {

          HotspotSchedulerItem item = itemsReady.get(i);

          if (item.getType().equals(HotspotPeriodicLoginTask.TYPE)) {
            //if we have both HotspotPeriodicQOSTask and HotspotPeriodicLoginTask in the same queue,
            //go to Login first and skip QOS
            item.addParameter("skip-qos", multipleTypesExist);
          }

          // The item type must be a class name loadable here with a public (HotspotSchedulerItem,
          // HotspotService) constructor; items that fail are logged and dropped from this pass,
          // and since dequeue already removed them they are not requeued.
          Constructor<?> taskConstructor = Class.forName(item.getType())
              .getConstructor(new Class[] { HotspotSchedulerItem.class, HotspotService.class });

          schedulableTask = (HotspotSchedulableTask) taskConstructor.newInstance(new Object[] { item,
              mHotspotService });

          itemsReadyList.add(schedulableTask);

        } catch (Exception ex) {
          Hotspot.hotspotLogStackTrace(TAG, ex);
        }
      }

      // Collections.sort is stable, so tasks with equal priority keep their dequeue order.
      itemsReadyList = sortByPriority(itemsReadyList);

      Hotspot.hotspotLog(TAG, queueData(itemsReadyList));

      for (int i = 0; i < itemsReadyList.size(); i++) {

        try {

          Date d = new Date();
          schedulableTask = itemsReadyList.get(i);

          // reschedule
          HotspotScheduler.HotspotSchedulerItem schedulerItem = schedulableTask.getNextSchedulerItem();

          // Requeueing happens before execution, so a task that throws still has its next run in
          // the table; addScheduleItem ignores it if an item of that type was added meanwhile.
          if (schedulerItem != null) {

            addScheduleItem(schedulerItem);
            Hotspot.hotspotLog(TAG, "scheduling " + schedulableTask.getType() + " for " + new Date(schedulerItem.getScheduledTime()));

          } else {

            Hotspot.hotspotLog(TAG, String.format("not rescheduling %s", schedulableTask.getType()));
          }

          if (schedulableTask.getType().equals(HotspotPeriodicQOSTask.TYPE)) {

            if (multipleTypesExist) {

              // if the login task is also in this queue, qos is only
              // rescheduled (no execution)
              Hotspot.hotspotLog(TAG, "skip executing task "
                  + HotspotPeriodicQOSTask.TYPE + " @ "
                  + d.getTime());

              continue;
            }
          }

          Hotspot.hotspotLog(TAG, "executing task " + schedulableTask.getType() + " @ "
              + d.getTime());

          if (schedulableTask.priority() == HotspotSchedulableTask.EXCLUSIVE_PRIORITY) {

            // Waits for every running task, not only the essential list; a true result means 30 s
            // passed with tasks still pending.
            boolean rtnVal = waitForTasksToComplete(null);

            if (rtnVal) {

              Hotspot.hotspotLog(TAG, String.format("timed out waiting for tasks to complete"));
              // On timeout the running table is cleared and the exclusive task is not run in this
              // pass, though its next item was already requeued above.
              clearPendingTasks();

            } else {

              schedulableTask.executeWithThread();
            }

          } else {

            schedulableTask.executeWithThread();
          }


        } catch (Exception ex) {

          if (schedulableTask != null)
            Hotspot.hotspotLog(TAG, String.format("error executing task %s", schedulableTask.getType()));
          else
            Hotspot.hotspotLog(TAG, String.format("null task"));

          Hotspot.hotspotLogStackTrace(TAG, ex);
        }
      }
    }
  }

  /**
   * Builds a log line of the short type names in their run order.
   */
  private String queueData(List<HotspotSchedulableTask> itemsReadyList) {

    String itemStr = "Scheduler Queue [ ";

    for (int i = 0; i < itemsReadyList.size(); i++) {

      HotspotSchedulableTask schedulableTask = itemsReadyList.get(i);
      itemStr += getSimpleTypeName(schedulableTask.getType()) + " ";
    }

    itemStr += "]";

    return itemStr;
  }

  /**
   * Sorts the list in place by ascending priority() and returns the same list.
   */
  private List<HotspotSchedulableTask> sortByPriority(List<HotspotSchedulableTask> itemsReadyList) {

    Collections.sort(itemsReadyList, new Comparator<HotspotSchedulableTask>() {

      @Override
      public int compare(HotspotSchedulableTask lhs, HotspotSchedulableTask rhs) {

        int lhsVal = lhs.priority();
        int rhsVal = rhs.priority();

        if (lhsVal < rhsVal)
          return -1;
        else if (lhsVal == rhsVal)
          return 0;
        else
          return 1;

      }

    });

    return itemsReadyList;
  }

  /**
   * Polls every 250 ms until pendingTasksToComplete reports nothing pending; returns false when
   * that happens and true after about 30 s (roughly 120 polls) or if the wait is interrupted.
   */
  final boolean waitForTasksToComplete(String[] requiredTasks) {

    boolean timedOut = true;

    synchronized (mThreadTaskComplete) {

      long startTime = System.currentTimeMillis();

      while (pendingTasksToComplete(requiredTasks)) {

        try {

          // poll in short intervals until the tasks are done or the max
          // wait time has passed

          mThreadTaskComplete.wait(250);

        } catch (Exception ex) {

          return timedOut;
        }

        long currentTime = System.currentTimeMillis();

        if ((currentTime - startTime) >= MAX_WAIT_COMPLETION_TIME)
          return timedOut;
      }

      // Reached only when no matching task was running, including on the first check.
      timedOut = false;

      return timedOut;
    }
  }

  /**
   * Records the start time for a type; a second call for the same type overwrites the first time.
   */
  public void addRunningTask(String type) {

    synchronized (mSyncObj) {

      mRunningTasksTable.put(type, new Long(new Date().getTime()));
    }
  }

  /**
   * Adds the item only when no item of its type is queued, then saves including past-due items;
   * null items are ignored.
   */
  public void addScheduleItem(HotspotSchedulerItem item) {

    if (item == null)
      return;

    synchronized (mSyncObj) {

      String typeStr = item.getType();

      if (!mScheduledItemTable.containsKey(typeStr)) {

        mScheduledItemTable.put(typeStr, item);
        saveSchedule(true);
      }
    }
  }

  public void addScheduleItem(String type, long scheduledTime) {

    synchronized (mSyncObj) {

      HotspotSchedulerItem item = new HotspotSchedulerItem(type, scheduledTime);
      addScheduleItem(item);
    }
  }

  /**
   * Returns a new list of the items queued at the time of the call.
   */
  public ArrayList<HotspotSchedulerItem> allItems() {

    ArrayList<HotspotSchedulerItem> rtnItems = new ArrayList<HotspotSchedulerItem>();

    synchronized (mSyncObj) {

      rtnItems = new ArrayList<HotspotSchedulerItem>(mScheduledItemTable.values());
    }

    return rtnItems;

  }

  /**
   * Removes every queued item whose type is not in excludeSet; a null set removes all of them.
   */
  public void cancelAllScheduleItemExcluding(String[] excludeSet) {

    synchronized (mSyncObj) {

      Iterator<?> iter = mScheduledItemTable.entrySet().iterator();
      while (iter.hasNext()) {

        HotspotSchedulerItem item = (HotspotSchedulerItem) ((Map.Entry<?, ?>) iter.next()).getValue();
        String type = item.getType();

        // if excludeSet is null, all items are removed
        boolean excludeFlag = false;

        if (excludeSet != null) {

          for (int i = 0; (i < excludeSet.length) && !excludeFlag; i++)
            if (type.equals(excludeSet[i]))
              excludeFlag = true;

        }

        if (!excludeFlag)
          iter.remove();
      }
    }
  }

  /**
   * Removes the item of this type if present and saves the schedule.
   */
  public void cancelScheduleItem(String type) {

    synchronized (mSyncObj) {

      if (mScheduledItemTable.containsKey(type)) {

        mScheduledItemTable.remove(type);
        saveSchedule(true);
      }
    }
  }

  /**
   * Empties the item table in memory only; the schedule file is left as it is.
   */
  public void clear() {

    synchronized (mSyncObj) {

      mScheduledItemTable.clear();
    }
  }

  public boolean containsRunningTask(String type) {
    return mRunningTasksTable.containsKey(type);
  }

  /**
   * Starts a background evaluation pass unless one is already running, in which case it only logs.
   */
  public void evaluateTaskQueue() {

    boolean runningFlag = false;

    // Succeeds only when no pass is active, so a second call during a pass returns without doing
    // work.
    runningFlag = mRunning.compareAndSet(false, true);

    if (runningFlag) {
      // running can only be entered once, so queue is not tainted by multiple
      // evaluation passes

      Thread thread = new Thread() {
        @Override
        public void run() {

          try {

            // for timing some operations
            long timeStart = System.currentTimeMillis();
            Date timeStartDate = new Date();
            Hotspot.hotspotLog(TAG, String.format("start evaluating scheduler task queue @ %s", timeStartDate));

            mHotspotService.doWifiRadioEnableCheck();
            mHotspotService.doWifiRadioDisableCheck();

            if (pendingTasksExist()) {

              Hotspot.hotspotLog(TAG, String.format("pending tasks exist!"));
              Hotspot.hotspotLog(TAG, String.format("%s", pendingTaskData()));
            }

            // Tasks started here may still be running when the wait below begins.
            processReadyTasks();

            // check for essential tasks to complete
            boolean rtnVal = waitForTasksToComplete(mEssentialTasksToComplete);

            // On timeout the running table is cleared so the next pass does not wait on the same
            // entries again.
            if (rtnVal) {

              Hotspot.hotspotLog(TAG, String.format("timed out waiting for tasks to complete"));
              clearPendingTasks();
            }

            // Network evaluation runs only when the service reports CVN not disabled, auto-connect
            // enabled and not in passive mode.
            if (!mHotspotService.cvnDisabled() && mHotspotService.autoConnectEnabled() && !mHotspotService.passiveMode())
              mHotspotService.getIntelligentNetworkManager().evaluateNetwork();
            else
              Hotspot.hotspotLog(TAG, "evaluateNetwork(): CVN is disabled or AutoConnect is disabled");

            mHotspotService.printCommaSeparatedLTEStats();

            // get and record tx and rx from wifi
            HotspotStatistics hotspotStatistics = mHotspotService.getHotspotStatistics();
            // Wi-Fi byte counters are read on each pass and passed to the statistics recorder.
            TrafficStats stats = new TrafficStats();
            long wifiTX = stats.getWifiTxBytes();
            long wifiRX = stats.getWifiRxBytes();
            hotspotStatistics.recordWiFiTx(wifiTX);
            hotspotStatistics.recordWiFiRx(wifiRX);

            // for timing some operations
            Date timeStopDate = new Date();
            Hotspot.hotspotLog(TAG, String.format("stop evaluating scheduler task queue @ %s", timeStopDate));

            // Whole seconds only; a pass of 1999 ms is logged as 1 sec.
            long schedulerTaskQueueProcessingPeriod_Sec = (timeStopDate.getTime() - timeStartDate.getTime()) / 1000;
            Hotspot.hotspotLog(TAG, String.format("processing time for scheduler task queue = %d sec", schedulerTaskQueueProcessingPeriod_Sec));

            // update total service wait time
            long schedulerEvaluateTime = System.currentTimeMillis() - timeStart;
            // Adds this pass's elapsed millis to the service's running total.
            mHotspotService.setHotspotServiceAccumulatedWaitTime(mHotspotService.getHotspotServiceAccumulatedWaitTime() + schedulerEvaluateTime);
          } catch (Throwable ex) {

            Hotspot.hotspotLogStackTrace(TAG, ex);

          } finally {

            mHotspotService.getOutstandingThreads().decrementAndGet();
            HotspotService.signalWaitObject();

            // Cleared before the catch-up check below, so runSchedulerNow can start a fresh pass.
            mRunning.set(false);

            // final check to ensure that if scheduled alarm task execution
            // exceeded scheduled time (e.g., alarm time of 1 min but execution
            // 1 min 30 sec) that it is re-run immediately when previous
            // processing completes

            long now = System.currentTimeMillis();
            long nextRunTime = getNextSchedulerRunTime();

            // If the stored next run time has already passed during this pass, another pass is
            // requested at once; when no time is stored, the value read is now plus one period, so
            // no rerun happens.
            if (nextRunTime <= now) {

              Hotspot.hotspotLog(TAG, "Previous run exceeded scheduling interval; re-running immediately");
              mHotspotService.runSchedulerNow();
            }
          }
        }

      };

      // The count is raised before the thread starts; the thread's finally block lowers it again.
      mHotspotService.getOutstandingThreads().incrementAndGet();
      thread.start();

    } else {

      Hotspot.hotspotLog(TAG, "Scheduler already running");
    }
  }

  /**
   * Returns the stored next run time, or now plus one period when none is stored or it is 0 or
   * less, so the result is never 0.
   */
  public long getNextSchedulerRunTime() {

    SharedPreferences hotspotPreferences = mHotspotService.getContext()
        .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    Long nextRunTime = hotspotPreferences.getLong(HotspotScheduler.NEXT_RUN_TIME_PREF, 0);

    if (nextRunTime <= 0) {

      long period = (mHotspotService.getHotspotPolicy()
          .getValueInteger("scheduler-alarm-period", 60) * 1000);
      return new Date().getTime() + period;
    }

    return nextRunTime;
  }

  /**
   * Returns the stored previous run time, or the current time when none is stored.
   */
  public long getPreviousSchedulerRunTime() {

    SharedPreferences hotspotPreferences = mHotspotService.getContext()
        .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    Long prevRunTime = hotspotPreferences.getLong(HotspotScheduler.PREV_RUN_TIME_PREF, 0);

    if (prevRunTime <= 0)
      return new Date().getTime();

    return prevRunTime;
  }

  public boolean isRunning() {
    return mRunning.get();
  }

  /**
   * Returns the list recorded by the last dequeue itself, not a copy.
   */
  public ArrayList<HotspotSchedulerItem> previousItems() {

    synchronized (mSyncObj) {

      return mPreviousScheduledItems;
    }
  }

  public void removeRunningTask(String type) {

    synchronized (mSyncObj) {

      mRunningTasksTable.remove(type);
    }
  }

  /**
   * Replaces any queued item of the same type with this one and saves including past-due items;
   * null is ignored.
   */
  public void rescheduleItem(HotspotSchedulerItem item) {

    if (item == null)
      return;

    synchronized (mSyncObj) {

      String typeStr = item.getType();

      if (mScheduledItemTable.containsKey(typeStr))
        mScheduledItemTable.remove(typeStr);

      mScheduledItemTable.put(typeStr, item);

      saveSchedule(true);
    }
  }

  /**
   * Sets the time on the caller's item object before queueing it, so the caller sees the change.
   */
  public void rescheduleItem(HotspotSchedulerItem item, long scheduledTime) {

    if (item == null)
      return;

    item.setScheduledTime(scheduledTime);
    rescheduleItem(item);
  }

  /**
   * Queues a new parameterless item, replacing any existing item of that type.
   */
  public void rescheduleItem(String type, long scheduledTime) {

    HotspotSchedulerItem item = new HotspotSchedulerItem(type, scheduledTime);
    rescheduleItem(item);
  }

  /**
   * Saves without past-due items: anything scheduled earlier than now is left out of the file.
   */
  public void saveSchedule() {
    saveSchedule(false);
  }

  /**
   * Rewrites the whole file from the table; with updateAlarm true every item is written, with
   * false items whose time is before now are dropped from the file but stay in memory.
   */
  public void saveSchedule(boolean updateAlarm) {

    synchronized (mSyncObj) {

      BufferedWriter writer = null;

      try {

        Date now = new Date();
        File file = getSchedulerFile();

        if (file == null)
          return;

        // FileWriter truncates the file first, so the file only ever holds the current table.
        writer = new BufferedWriter(new FileWriter(file));

        Iterator<?> iter = mScheduledItemTable.entrySet().iterator();
        while (iter.hasNext()) {

          HotspotSchedulerItem item = (HotspotSchedulerItem) ((Map.Entry<?, ?>) iter.next()).getValue();

          // past items are only saved when updateAlarm is set
          if (updateAlarm || !(item.getScheduledTime() < now.getTime())) {

            String itemStr = item.toString();
            writer.write(itemStr, 0, itemStr.length());
            writer.newLine();
          }
        }

      } catch (Exception ex) {
        Hotspot.hotspotLogStackTrace(TAG, ex);
      } finally {

        if (writer != null)
          try {
            writer.flush();
            writer.close();
          } catch (Exception ex) {
            Hotspot.hotspotLogStackTrace(TAG, ex);
          }
      }
    }
  }

  /**
   * True when an item of this type is queued, due or not.
   */
  public boolean scheduleItemExists(String type) {
    return mScheduledItemTable.containsKey(type);
  }

  /**
   * Stores now plus one policy period as the next run time; with the default 60 s that is now +
   * 60000 ms.
   */
  public void setNextSchedulerRunTime() {

    synchronized (mSyncObj) {

      String period = String.valueOf(mHotspotService.getHotspotPolicy()
          .getValueInteger("scheduler-alarm-period", 60) * 1000);
      long schedulerRunTime = System.currentTimeMillis() + Long.parseLong(period);

      SharedPreferences hotspotPreferences = mHotspotService.getContext()
          .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = hotspotPreferences.edit();
      editor.putLong(HotspotScheduler.NEXT_RUN_TIME_PREF, schedulerRunTime);
      editor.commit();
    }
  }

  /**
   * Stores the current time as the previous run; dequeueReadyItems compares it against the clock
   * to detect a clock moved backwards.
   */
  public void setPreviousSchedulerRunTime() {

    synchronized (mSyncObj) {

      long now = System.currentTimeMillis();

      SharedPreferences hotspotPreferences = mHotspotService.getContext()
          .getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = hotspotPreferences.edit();
      editor.putLong(HotspotScheduler.PREV_RUN_TIME_PREF, now);
      editor.commit();
    }
  }
}
