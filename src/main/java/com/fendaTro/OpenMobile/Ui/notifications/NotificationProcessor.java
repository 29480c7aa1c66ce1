/*
 * Shows queued notifications one at a time on the calling thread and blocks after each one until
 * it is dismissed or a response arrives. processPending takes processLock and drains the
 * PendingCallbacks queue through processQueue. Each entry is answered from a stored response if
 * one exists; otherwise it is shown through a Notifier while the thread waits on waitLock.
 * Dismissal callbacks run on the executor and notify waitLock, as does onResponse. Entries that
 * cannot be shown while the app is not in foreground are handed back, and a one-shot foreground
 * listener restarts processing later.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationQueue.PendingCallbacks;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationQueue.QueueEntry;

import app.foreground.AppForegroundListener;
import app.foreground.AppVisibilityHelper;
import app.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("SameParameterValue")
class NotificationProcessor {

    private static String TAG = "OMNotificationsMgr.NotificationProcessor";
    private ExecutorService executor = null;
    /**
     * Set by onResponse and cleared by resetResponse or when the app returns to foreground. Within
     * this class it is read only by isResponseReceived.
     */
    private boolean responseReceived;
    private PendingCallbacks pendingQueue = null;
    private ReentrantLock processLock = new ReentrantLock();
    /**
     * Monitor pairing the blocking wait in showNotification with the notify from the dismiss
     * runnable and from onResponse.
     */
    private Object waitLock = new Object();
    /**
     * Loop flag for processQueue. It is set at the start of a run and cleared by endProcessing or
     * unlockProcess, which ends the loop before the next entry is taken.
     */
    private boolean busy = false;
    Notifier activeNotification = null;
    QueueEntry currentItem = null;
    /**
     * Keeps more than one foreground listener from being armed while items are parked.
     */
    private boolean foregroundListenerRegistered = false;


    NotificationProcessor(ExecutorService executor, PendingCallbacks pendingQueue) {
        this.pendingQueue = pendingQueue;
        this.executor = executor;
    }

    /**
     * Wraps the caller's listener so the work runs on the executor: it takes waitLock, forwards
     * the response (or an Uninitialized one when the notifier passes null), then notifies the
     * thread blocked in showNotification. That thread holds waitLock from before show until wait
     * releases it, so the notify cannot run before the wait starts.
     */
    private DismissListener createDismissListener(final NotificationBuilder request, final DismissListener listener) {
        return new DismissListener() {
            @Override
            public void onNotificationDismissed(final Response2 response) {

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (waitLock) {
                            Logger.info(TAG, "Notification dismissed... id = " + request.getNotificationId().toKey());
                            if (listener != null) {
                                Response2 dismissResponse = (response != null)
                                        ? response : new Response2(Response2.ResponseType.Uninitialized, null,
                                        Response2.ResponseAction.Uninitialized);
                                listener.onNotificationDismissed(dismissResponse);
                            }
                            waitLock.notify();
                        }
                    }
                });
            }
        };

    }

    private void processQueue() {
        QueueEntry entry;
        ProcessResult result = ProcessResult.None;

        setBusy(true);

        // Checking busy first lets endProcessing stop the loop after the item being shown;
        // getNextNotification returning null ends the loop normally.
        while (busy && (entry = pendingQueue.getNextNotification()) != null) {
            currentItem = entry;
            result = processItem(entry);
            switch (result) {
                // Only this result needs handling: the entry is handed back via addPending and a
                // foreground listener is armed. Processed, Discard and None just move on to the
                // next entry.
                case PendingAppNotInForeground:
                    pendingQueue.addPending(entry);
                    registerForegroundListener();
                    break;
            }
        }

        currentItem = null;
    }

    private void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * The listener removes itself after firing once. Its work runs on the executor: it clears the
     * flag, resets responseReceived, restores parked items via restorePendingItems and calls
     * processPending again.
     */
    private void registerForegroundListener() {
        if (foregroundListenerRegistered) {
            return;
        }

        App context = (App) App.getContext();

        AppForegroundListener listener = new AppForegroundListener() {
            @Override
            public void onAppInForeground() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        foregroundListenerRegistered = false;
                        responseReceived = false;

                        pendingQueue.restorePendingItems();
                        processPending();
                    }
                });

                // oneshot
                AppVisibilityHelper.removeAppInForegroundListener(this);
            }
        };

        AppVisibilityHelper.addAppInForegroundListener(listener);
        foregroundListenerRegistered = true;
    }

    /**
     * Releases the lock taken in processPending, marks the processor idle and wakes any thread
     * waiting on processLock's monitor.
     */
    private void unlockProcess() {
        processLock.unlock();
        setBusy(false);
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (processLock) {
            processLock.notify();
        }
    }

    private void setBusy(boolean value) {
        busy = value;
    }


    private enum ProcessResult {
        None,
        Processed,
        PendingAppNotInForeground,
        Discard
    }

    /**
     * Returns without showing when the notifier refuses: Discard if canDiscard is true,
     * PendingAppNotInForeground otherwise. If shown, it blocks on waitLock until notified and
     * returns Processed. If interrupted it returns None and activeNotification stays set.
     */
    private ProcessResult showNotification(NotificationBuilder request, DismissListener listener) {

        ProcessResult result = ProcessResult.None;
        activeNotification = NotificationFactory.createNotification(request);

        if (!activeNotification.canShow()) {
            result = activeNotification.canDiscard() ? ProcessResult.Discard : ProcessResult.PendingAppNotInForeground;
            Logger.info(TAG, "Cannot show this notification at this point... result = " + result.toString());
        } else {
            synchronized (waitLock) {
                try {
                    Logger.info(TAG, "Showing notification " + request.getNotificationId().toKey());
                    DismissListener dismissListener = createDismissListener(request, listener);
                    activeNotification.show(dismissListener);
                    Logger.info(TAG, "Waiting for response for notification with id  = " + request.getNotificationId().toKey());
                    waitLock.wait();
                    result = ProcessResult.Processed;
                    activeNotification = null;
                } catch (InterruptedException e) {
                    Logger.info(TAG, "Exception occured while waiting for notification tp be processed, exception = " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    /**
     * Clears the manager's pending dialog before dismissing; does nothing when no notification is
     * being shown.
     */
    void dismissActive() {
        if (activeNotification != null) {
            NotificationsManager.getInstance().setPendingDialog(null);
            activeNotification.dismiss();
        }

    }

    boolean isResponseReceived() {
        return responseReceived;
    }


    /**
     * Compares toKey strings, so a different builder instance with the same key still matches.
     * Returns false when no entry is being processed.
     */
    boolean isCurrentNotification(NotificationBuilder notification) {
        return ((currentItem != null) && (currentItem.getNotification().getNotificationId().toKey().equals(notification.getNotificationId().toKey())));
    }

    /**
     * The response text is ignored. This only records that a response came and wakes the thread
     * waiting in showNotification.
     */
    void onResponse(String response) {
        responseReceived = true;
        notifyWaiters();
    }

    /**
     * A stored response for this notification skips display: the callback receives it directly and
     * the entry counts as Processed.
     */
    ProcessResult processItem(QueueEntry queueItem) {
        ProcessResult result = ProcessResult.None;

        NotificationBuilder notification = queueItem.getNotification();

        String id = notification.getNotificationId().toKey();

        Logger.info(TAG, "Processing notification with id = " + id);

        Response2 storedResponse;
        if ((storedResponse = ResponseStores.findStoredResponse(notification)) == null) {

            result = showNotification(notification, queueItem.getCallback());

        } else {
            DismissListener listener = queueItem.getCallback();
            if (listener != null) {
                listener.onNotificationDismissed(storedResponse);
            }

            result = ProcessResult.Processed;
        }

        return result;
    }

    void resetResponse(String param) {
        responseReceived = false;
    }

    /**
     * Synchronized and guarded by a 20 ms tryLock; if the lock is not obtained, it returns without
     * processing. unlockRequired records whether the lock was taken, so finally releases only a
     * held lock. The call can block for as long as the shown notifications take, because
     * processQueue waits on each one.
     */
    synchronized void processPending() {
        boolean unlockRequired = false;

        try {

            if (unlockRequired = processLock.tryLock(20, TimeUnit.MILLISECONDS)) {
                if (!pendingQueue.isEmpty()) {
                    processQueue();
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (unlockRequired) {
                unlockProcess();
            }
        }
    }

    /**
     * Stops processQueue from taking another entry; with dismiss true it also closes the
     * notification currently on screen.
     */
    void endProcessing(boolean dismiss) {
        setBusy(false);
        if (dismiss) {
            dismissActive();
        }
    }

}
