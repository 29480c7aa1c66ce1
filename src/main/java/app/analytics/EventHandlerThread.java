/*
 * Runs a HandlerThread whose Handler wraps posted OMEvent objects in messages with code 3009 and
 * delivers them one at a time to the subclass's onEvent on this thread's looper. start() must run
 * before any posting, because the Handler is only created after the thread starts; until then
 * postEvent logs an error and returns false. The message callback dispatches only code 3009, and
 * it drops null or non-OMEvent payloads before they reach onEvent.
 */
package app.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.util.Logger;

import com.sollevel.events.OMEvent;

/**
 * Base class for threads that handle events posted by other threads one
 * after another.
 * 
 */
public abstract class EventHandlerThread extends HandlerThread {

	/**
	 * This field is static and every constructor reassigns it, so all instances share the name of
	 * the most recently constructed thread.
	 */
	protected static String tag;
	protected Handler handler;

	public EventHandlerThread(String name) {
		super(name);
		tag = name;
	}

	private void dispatchEvent(OMEvent event) {

		if(event==null)
			return;
		onEvent(event);

	}

	/**
	 * Receives an Event object (or a derivative of it)
	 * 
	 * @param e
	 */

	protected abstract void onEvent(OMEvent e);

	private synchronized void createHandler() {
		// HandlerThread.getLooper waits until the started thread has prepared its looper. The
		// Handler is therefore bound to this thread, and callbacks run there.
		handler = new Handler(getLooper(), new MessageCallback());
	}

	boolean postEventDelayed(OMEvent event, long delay) {
		if (handler == null) {
			Logger.e(tag, "posting event on handler that does not exist");
			return false;
		}

		// 3009 is the message code for posted events
		Message msg = Message.obtain(handler, 3009, event);

		// A delay of zero or less sends the message at once instead of scheduling it.
		if (delay > 0) {
			return handler.sendMessageDelayed(msg, delay);
		} else {
			return handler.sendMessage(msg);
		}
	}

	public boolean postEvent(OMEvent event) {
		return postEventDelayed(event, 0);
	}

	private class MessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			Object obj = msg.obj;
			if (obj == null) {
				Logger.i(tag, "received null StateMachineEvent");
				return false;
			}
			OMEvent event = null;
			if (obj instanceof OMEvent) {
				event = (OMEvent) obj;
			} else {
				// The event stays null, so dispatchEvent below returns without calling onEvent.
				Logger.e(tag, "received unidentified Event object");
			}

			switch (msg.what) {
			case 3009:
				dispatchEvent(event);
				break;
			}
			// Returning true tells the Handler the message is consumed, so Handler.handleMessage
			// is not called as well.
			return true;
		}
	}



	@Override
	public void start() {
		
		// Thread.start throws IllegalThreadStateException on a second call. Returning early while
		// the thread is alive keeps the existing Handler and makes a repeated start harmless.
		if(super.isAlive())
			return;
		
		Logger.i(tag, String.format("%s started...", getName()));
		super.start();
		createHandler();
	}

}
