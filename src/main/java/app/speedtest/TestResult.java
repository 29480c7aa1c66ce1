/*
 * Holds the outcome of one test: bytes and nanoseconds for downloads, or ping text, plus a status
 * flag and an optional server.
 */
package app.speedtest;

import java.net.URL;

final class TestResult
{
	private long dataBytes;
	private long timeTaken;
	private boolean status;
	private URL server;
	private String pingOutput;

	public TestResult(long dataBytes, long timeTaken, boolean status)
	{
		this.dataBytes = dataBytes;
		this.timeTaken = timeTaken;
		this.status = status;
	}

	/**
	 * The ping form leaves the byte count and time at 0.
	 */
	public TestResult(String pingOutput, boolean status)
	{
		this.pingOutput = pingOutput;
		this.status = status;
	}

	public long getDataBytes()
	{
		return dataBytes;
	}

	public String getPingOutput()
	{
		return pingOutput;
	}

	/**
	 * Null until setServer is called.
	 */
	public URL getServer()
	{
		return server;
	}

	public boolean getStatus()
	{
		return status;
	}

	public long getTimeTaken()
	{
		return timeTaken;
	}

	public void setServer(URL server)
	{
		this.server = server;
	}

}
