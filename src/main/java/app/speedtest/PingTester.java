/*
 * Measures TCP connect time to a host on port 80 using a non-blocking socket channel watched by a
 * selector on its own thread. getLatency starts a PingConnector thread and hands it a PingTarget.
 * It then waits 2 seconds, stops and joins the thread, and turns the target's times or error into
 * text. The target is shared across the two threads: the caller sets the start time, the connector
 * thread records the end time or error, and the caller reads them after join.
 */
package app.speedtest;

import app.util.NamedThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

class PingTester
{
	/**
	 * Read when each PingTarget resolves its address, so a change here affects only targets
	 * created afterwards.
	 */
	static int port = 80;

	static class PingTarget
	{
		InetSocketAddress address;
		SocketChannel channel;
		long startTime;
		/**
		 * Stays 0 until a connect completes, which is how getLatency tells success from timeout.
		 */
		long endTime = 0;
		Exception error;

		PingTarget(String hostName)
		{

			try {
				// Name resolution happens here. On failure the error is kept and address stays
				// null, so enqueueTarget skips the target.
				address = new InetSocketAddress(InetAddress.getByName(hostName), PingTester.port);
			} catch (IOException e) {
				error = e;
			}
		}

		public String getLatency()
		{
			String latency;

			if (endTime != 0) {
				// Milliseconds between starting the connect and seeing it complete, from
				// System.currentTimeMillis.
				latency = Long.toString((endTime - startTime)) + "ms";
			} else if (error != null) {
				latency = error.toString();
			} else {
				latency = "Timed out";
			}
			return latency;
		}
	}

	static class PingConnector extends NamedThread
	{
		LinkedList queue = new LinkedList();
		Selector selector;
		volatile boolean running = false;

		PingConnector() throws IOException
		{
			super("OM.Connector");
			selector = Selector.open();
		}

		void enqueueTarget(PingTarget target)
		{
			if (target.address == null) {
				return;
			}
			SocketChannel channel = null;
			try {
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				boolean connected = channel.connect(target.address);
				target.channel = channel;
				target.startTime = System.currentTimeMillis();
				// A non-blocking connect that finishes at once records a latency of 0 ms and never
				// reaches the selector.
				if (connected) {
					target.endTime = target.startTime;
					channel.close();
					return;
				}
				// The queue is locked because this runs on the caller's thread while
				// registerPending drains it on the connector thread. wakeup then breaks the
				// blocking select so the new channel gets registered.
				synchronized (queue) {
					queue.add(target);
				}
				selector.wakeup();
			} catch (IOException e) {
				if (channel != null) {
					try {
						channel.close();
					} catch (IOException e1) {
						/* do nothing */
					}
				}
				target.error = e;
			}

		}

		void registerPending() throws IOException
		{
			/* Move pending channels to selector */
			synchronized (queue) {
				while (queue.size() > 0) {
					PingTarget p = (PingTarget) (queue.removeFirst());
					try {
						// The target is attached to the key so processReadyKeys can record the end
						// time on it.
						p.channel.register(selector, SelectionKey.OP_CONNECT, p);
					} catch (IOException e) {
						p.channel.close();
						p.error = e;
					}
				}
			}
		}

		void processReadyKeys() throws IOException
		{
			Set readyset = selector.selectedKeys();
			Iterator iter = readyset.iterator();
			while (iter.hasNext()) {
				SelectionKey key = (SelectionKey) iter.next();
				iter.remove();
				PingTarget target = (PingTarget) key.attachment();
				SocketChannel channel = (SocketChannel) key.channel();
				try {
					// If finishConnect returns false, the key stays registered for a later select.
					boolean connected = channel.finishConnect();
					if (connected) {
						key.cancel();
						target.endTime = System.currentTimeMillis();
						channel.close();
					}
				} catch (IOException e) {
					channel.close();
					target.error = e;
				}
			}
		}

		void halt()
		{
			// Setting this flag to true ends the do-while in run after its current pass, and
			// wakeup makes sure select does not block first.
			running = true;
			selector.wakeup();
		}

		@Override
		public void run()
		{
			while (true) {
				try {
					do {
						if (selector.select() > 0) {
							processReadyKeys();
						}
						registerPending();
					} while (!running);
					selector.close();
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/* Gets the ping latency to the host */
	public String getLatency(String hostName) throws IOException, InterruptedException
	{
		/* Ping to the host */
		PingConnector connector = new PingConnector();
		connector.start();

		PingTarget p1 = new PingTarget(hostName);
		connector.enqueueTarget(p1);

		// This fixed wait is the whole timeout. A target with no end time and no error by then
		// reports "Timed out".
		Thread.sleep(2000);
		connector.halt();
		connector.join();

		/* Return the ping latency */
		return p1.getLatency();
	}
}
