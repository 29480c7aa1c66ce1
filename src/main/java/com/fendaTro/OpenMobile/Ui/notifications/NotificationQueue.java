/*
 * Keeps notifications waiting to be shown, with one first-in-first-out list per priority and a
 * separate pending list for entries set aside by the processor. poll takes the head of the first
 * non-empty list, in the order NotificationPriority.values() declares, and restorePending moves
 * set-aside entries back into the priority lists. Every method that reads or changes either
 * structure does so while holding the single lock object. Entries are matched by notification id
 * key, which lets updatePending swap in newer data and removePending drop an entry.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class NotificationQueue {
	private static String TAG = "OMNotificationsMgr.PriorityQueueMgr";

    /**
     * Callbacks handed to the processor; NotificationsManager maps them to addPending, poll,
     * isEmpty and restorePending on its queue.
     */
    static interface PendingCallbacks{
        public boolean isEmpty();
        public void addPending(QueueEntry trigger);
        public QueueEntry getNextNotification();
        public void restorePendingItems();
    }

	static class QueueEntry
	{
		private NotificationBuilder notification;
		private DismissListener callback;

		QueueEntry(NotificationBuilder data,DismissListener c)
		{
			notification = data;
			callback = c;
		}

		DismissListener getCallback()
		{
			return callback;
		}
		
		NotificationBuilder getNotification()
		{
			return notification;
		}
	}

	private Map<NotificationPriority, List<QueueEntry>> queuesByPriority;
	private Object lock = new Object();
	private List<QueueEntry> pendingList;

	NotificationQueue()
	{
		queuesByPriority = new HashMap<NotificationPriority, List<QueueEntry>>();
		pendingList = new ArrayList<QueueEntry>();
	}

    /**
     * Linear scan comparing id keys: returns the first entry whose key equals data's, or null when
     * the list is null or holds no match.
     */
    private QueueEntry findMatching(List<QueueEntry> trigger, NotificationBuilder data) {
        if (trigger != null) {
            String key = data.getNotificationId().toKey();
            for (QueueEntry next : trigger) {
                String innerKey = next.notification.getNotificationId().toKey();
                if (key.equals(innerKey)) {
                    return next;
                }
            }
        }

        return null;
    }

	void addPending(QueueEntry trigger) {
    	synchronized(lock) {
    			pendingList.add(trigger);
    	}
    }
	
	void enqueue(QueueEntry trigger)
	{
		if(trigger == null)
		{
			Logger.info(TAG,"Cannot add null notification to queue...");
			return ;
		}
	
		// Lists are created lazily, so the map only has keys for priorities that have been
		// enqueued at least once.
		NotificationPriority priority = trigger.getNotification().getPriority();
		synchronized(lock)
		{
			List<QueueEntry> queue = null;
			if( !queuesByPriority.containsKey(priority) )
			{
				queue = new LinkedList<QueueEntry>();
				queuesByPriority.put(priority, queue);
			}
			else
			{
				queue = queuesByPriority.get(priority);
			}
			
			queue.add(trigger);
		}
	}

	QueueEntry poll()
	{
		QueueEntry value = null;

		synchronized(lock)
		{
			// Process the notification per the order defined in the enumeration
			for(NotificationPriority priority : NotificationPriority.values())
			{
				if(queuesByPriority.containsKey(priority))
				{
					List<QueueEntry> queue = queuesByPriority.get(priority);
					if( queue.size() > 0 )
					{
						// Removing index 0 of a LinkedList keeps each priority list
						// first-in-first-out.
						value = queue.remove(0);
						break;
					}
				}
			}
		}

		return value;
	}

	boolean updatePending(NotificationBuilder data) {
        boolean value = false;

        synchronized(lock)
        {
            QueueEntry match = findMatching(pendingList, data);
            if (match == null) {
                // Only the list for data's current priority is searched, so an entry queued under
                // a different priority is not found here.
                match = findMatching(queuesByPriority.get(data.getPriority()), data);
            }

            if (match != null) {
                // Swaps in the new data but keeps the entry's original callback and its place in
                // the queue.
                match.notification = data;
                value = true;
            }
        }

        return value;
    }

	boolean isEmpty() {
    	boolean value = true;
    	
    	synchronized(lock)
    	{
			for(NotificationPriority priority : NotificationPriority.values())
			{
				if(queuesByPriority.containsKey(priority))
				{					
					List<QueueEntry> queue = queuesByPriority.get(priority);
					if(queue.size() > 0)
					{
						value = false;
						break;
					}
				}
			}
    	}
		
		return value;
	}

	/**
     * Removes the matching entry from where it is found - either in the pending list
     * or in the queue for the notification's priority.
     *
     * @param data
     */
	void removePending(NotificationBuilder data) {
        synchronized(lock)
        {
            // match records which list the entry came from, so the removal below acts on that same
            // list.
            List<QueueEntry> match = pendingList;
            QueueEntry value = findMatching(match, data);

            if ( value == null) {
                NotificationPriority priority = data.getPriority();
                if( queuesByPriority.containsKey(priority) )
                {
                    match = queuesByPriority.get(priority);
                    value = findMatching( match, data);
                }
            }

            if ( value != null ) {
                match.remove(value);
            }
        }
    }

    void clear() {
		synchronized(lock) {
			// The pending list is left intact, so restorePending can still bring set-aside entries
			// back after a clear.
			queuesByPriority.clear();
		}
	}

	/**
	 * Moves all pending entries back into the priority queues.
	 */
	void restorePending() {
    	synchronized(lock) {
    		for (QueueEntry next : pendingList) {
    			// enqueue takes the same lock again, which works because Java monitors are
    			// reentrant; each entry goes to the tail of its priority list.
    			enqueue(next);
    		}
			pendingList.clear();
		}
	}
}
