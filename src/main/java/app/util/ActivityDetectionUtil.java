/*
 * Turns activity-recognition updates into a single moving or not-moving state held in static
 * fields. init stores the context, subscribes an ActivityUpdateListener to OMActivityUpdateEvent
 * and starts detection. Each update is judged by isMovingDetected, stored in moving, and
 * rebroadcast as a DeviceMovingEvent. movingConfig decides which activity types count as moving.
 * uninitialize clears the state, stops detection and unsubscribes. All state is static, so there
 * is one shared copy per process.
 */
package app.util;

import android.content.Context;

import app.connect.model.ActivityType;
import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.sollevel.events.DeviceMovingEvent;
import com.sollevel.events.OMActivityUpdateEvent;
import com.sollevel.osplugin.activity.ActivityDetection;

import java.util.List;

/**
 * This util handles main method to determine motion state of user.
 */
public class ActivityDetectionUtil {
    private static final String TAG = "OM.ActivityDetectionUtil";

    /**
     * Most recent top activity taken from an update; null until the first event arrives.
     */
    private static ActivityResult lastActivity;
    private static boolean moving;

    /**
     * Inclusive confidence that the top activity must reach to count as moving.
     */
    private static int highConfidenceThreshold = 50;
    /**
     * Lower inclusive bar, applied only to the entry at index 1 of the probable list.
     */
    private static int secondaryConfidenceThreshold = 40;

    /**
     * Kept by init so that uninitialize can stop detection without the caller passing a context.
     */
    private static Context context;
    /**
     * An activity counts when movingConfig is at or below its rank: walking 0, running 1, bicycle
     * 2, vehicle 3. Larger values therefore accept fewer activity types. The default of 1 accepts
     * running, bicycle and vehicle but not walking.
     */
    private static int movingConfig = 1;
    /**
     * Held so that uninitialize can unsubscribe the same receiver instance that init subscribed.
     */
    private static ActivityUpdateListener activityListener;

    /**
     * Inner class handling the events of activity detection framework
     */
    private static class ActivityUpdateListener extends OMEventReceiver<OMActivityUpdateEvent> {
        @Override
        public void onEvent(OMActivityUpdateEvent event) {
            lastActivity = event.getDetectedActivity();
            List<ActivityResult> probable = event.getProbableActivities();

            Logger.debug(TAG, new Object[]{"Activity received!", String.valueOf(lastActivity)});
            // The state is recomputed and broadcast on every update, even when it has not changed.
            moving = isMovingDetected(lastActivity, probable);
            Logger.info(TAG, new Object[]{"moving:", Boolean.valueOf(moving)});
            EventCenter.getInstance().broadcast(new DeviceMovingEvent(moving));
        }
    }

    /**
     * Determines if the {@link ActivityResult} is a certain, reliable and legitimate moving state.
     *
     * @param topActivity          - The most probably activity.
     * @param probableActivityList - The list of probable activities. A secondary high confidence activity
     *                             indicates that the user could be moving.
     * @return a boolean indicating if the user is moving or not.
     */
    private static boolean isMovingDetected(ActivityResult topActivity,
                                            List<ActivityResult> probableActivityList) {

        if (topActivity == null) {
            Logger.e(TAG, "activity not available");
            return false;
        }

        ActivityType currentActivity = topActivity.getActivityType();
        int currentConfidence = topActivity.getConfidence();

        boolean result = isAllowedActivity(currentActivity)
                && meetsConfidence(currentConfidence, highConfidenceThreshold);

        // Only the entry at index 1 is considered, and only when the list holds at least two
        // entries. Example with movingConfig 1: the top activity is STILL at 80 and the second is
        // IN_VEHICLE at 45. The first test fails, but 45 is at least 40, so the result is moving.
        if (probableActivityList != null && probableActivityList.size() > 1) {
            ActivityResult secondActivity = probableActivityList.get(1);
            Logger.debug(TAG, new Object[]{"second activity", secondActivity.getActivityType()});
            result = result ||
                    isAllowedActivity(secondActivity.getActivityType())
                            && meetsConfidence(secondActivity.getConfidence(),
                            secondaryConfidenceThreshold);
        }

        return result;
    }

    /**
     * Determines if this type of {@link ActivityType} counts as moving under the current
     * moving configuration
     *
     * @param activityType - activity type to check
     * @return a boolean storing if the activity is allowed or not.
     */
    private static boolean isAllowedActivity(ActivityType activityType) {
        if (activityType != null) {
            // Each accepted case returns and the others break rather than fall through. A null
            // type, or any type outside the four listed, ends at false.
            switch (activityType) {
                case WALKING:
                    if (movingConfig == 0)
                        return true;
                    break;
                case RUNNING:
                    if (movingConfig <= 1)
                        return true;
                    break;
                case ON_BICYCLE:
                    if (movingConfig <= 2)
                        return true;
                    break;
                case IN_VEHICLE:
                    if (movingConfig <= 3)
                        return true;
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Helper method to determine if it has higher confidence
     *
     * @param confidence          - confidence score for the current activity
     * @param confidenceThreshold - confidence threshold the score should reach
     * @return a boolean storing if the confidence passed or not.
     */
    private static boolean meetsConfidence(int confidence, int confidenceThreshold) {
        return confidence >= confidenceThreshold;
    }

    /**
     * Initializes necessary members and elements
     *
     * @param context - context to use
     */
    public static void init(Context context) {
        ActivityDetectionUtil.context = context;
        activityListener = new ActivityUpdateListener();
        EventCenter.getInstance().subscribe(OMActivityUpdateEvent.class, activityListener);
        startDetection(context);
    }

    /**
     * Returns the current moving state
     */
    public static boolean isMoving() {
        return moving;
    }

    /**
     * Sets the configuration flag that decides which activities count as moving
     */
    public static void setMovingConfigFlag(int flag) {
        movingConfig = flag;
    }

    /**
     * Starts the detection.
     *
     * @param context - context to use
     */
    public static void startDetection(Context context) {
        boolean isListening = ActivityDetection.getInstance(context).startDetection();
        // moving is reset only when the detector reports that it started; if it did not, the
        // previous value stays.
        if (isListening) {
            moving = false;
        }
    }

    /**
     * Stops the detection.
     *
     * @param context - context to use
     */
    public static void stopDetection(Context context) {
        boolean isStopped = ActivityDetection.getInstance(context).stopDetection();
        // As with starting, moving is cleared only when the detector reports that it stopped.
        if (isStopped) {
            moving = false;
        }
    }

    /**
     * Uninitializes the ActivityDetectionUtil
     */
    public static void uninitialize() {
        // Reset first, so readers see not moving whatever the stop call reports.
        moving = false;
        stopDetection(context);
        EventCenter.getInstance().unsubscribe(activityListener);
    }
}
