/*
 * Runs a background thread with its own message loop and delivers posted events to the subclass's
 * onEvent on that thread, optionally after a delay. start launches the thread and then builds the
 * Handler on its Looper. Posting before start, or after shutdown has cleared the Handler, logs an
 * error and returns false. shutdown quits the loop and discards pending events.
 */
package com.bramevel.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public abstract class iPassHandlerThread extends HandlerThread
{
	private Handler mEventHandler;
	private final int MY_EVENT = 3009;
	private final String TAG;

	public iPassHandlerThread(String name)
	{
		super(name);
		TAG = name;
	}

	private void destroyLooper()
	{
		synchronized (this)
		{
			mEventHandler.getLooper().quit();
			mEventHandler.removeMessages(MY_EVENT);
			mEventHandler = null;
		}
	}

	private void processEvent(AbstractEvent aEvent)
	{
		if (aEvent == null)
			return;
		onEvent(aEvent);
	}

	private synchronized void waitTillReady()
	{
		// getLooper blocks until the started thread has created its Looper, so the Handler exists
		// by the time start returns.
		mEventHandler = new Handler(getLooper(), new EventHandlerCallback());
	}

	private class EventHandlerCallback implements Handler.Callback
	{
		@Override
		public boolean handleMessage(Message aMessage)
		{
			if (aMessage.obj == null)
			{
				Log.i(TAG, "received null StateMachineEvent");
				return false;
			}

			AbstractEvent event = null;

			if (aMessage.obj instanceof AbstractEvent)
			{
				event = (AbstractEvent) aMessage.obj;
			}
			else
				Log.e(TAG, "received unidentified Event object");

			// Only messages with the private event code reach onEvent; a non-event object leaves
			// event null here, which processEvent ignores.
			if (aMessage.what == MY_EVENT)
				processEvent(event);

			return true;
		}
	}

	boolean _postEvent(AbstractEvent aEvent, long delayMillis)
	{
		if (mEventHandler == null)
		{
			Log.e(TAG, "posting event on handler that does not exist");
			return false;
		}
		Message msg = Message.obtain(mEventHandler, MY_EVENT, aEvent);
		// A zero or negative delay sends the message at once.
		if (delayMillis > 0)
			return mEventHandler.sendMessageDelayed(msg, delayMillis);
		else
			return mEventHandler.sendMessage(msg);
	}

	protected abstract void onEvent(AbstractEvent aEvent);

	public boolean postEvent(AbstractEvent aEvent)
	{
		return _postEvent(aEvent, 0);
	}

	public boolean postEvent(AbstractEvent aEvent, long delayMillis)
	{
		return _postEvent(aEvent, delayMillis);
	}

	public abstract class AbstractEvent
	{
		final String mName;

		public AbstractEvent(String name)
		{
			mName = name;
		}

		public String getName()
		{
			return mName;
		}
	}

	public void shutdown()
	{
		if (!super.isAlive())
			return;

		destroyLooper();
		Log.i(TAG, String.format("%s exited...", getName()));
	}

	@Override
	public void start()
	{
		if (super.isAlive())
			return;
		Log.i(TAG, String.format("%s started...", getName()));
		super.start();
		waitTillReady();
	}
}
