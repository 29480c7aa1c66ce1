/*
 * Extends the event thread so that start() also calls registerReceivers. The call comes after the
 * Handler exists, so subscribers can post events immediately.
 */
package app.analytics;

public abstract class ReceiverEventThread extends EventHandlerThread {

	public ReceiverEventThread(String name) {
		super(name);
	}
  
	@Override
	public void start() {
		super.start();
		registerReceivers();
	}
	
	protected abstract void registerReceivers();
}
