package app.speedtest;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import app.util.Logger;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class BaseSpeedTask<Params, Progress, Result> extends AsyncTask<URL, Integer, TestResult>
{
	private static String logTag = "OM.ConnectionQualityAsync";
	/**
	 * The queue holds at most 10 waiting tasks; beyond 20 busy threads extra ones start, up to
	 * 128, and a further overflow is rejected.
	 */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
	private static final Executor executor = new ThreadPoolExecutor(20, 128, 1, TimeUnit.SECONDS,
			workQueue);

	public BaseSpeedTask()
	{}

	public void doCleanUp()
	{}

	/**
	 * Computes the progress to report while other download tasks may still be
	 * running. With more than one running task, the remaining share up to 100
	 * percent is divided among them; otherwise the progress is 100 percent.
	 * 
	 * @param positiveTasks
	 *            number of running download tasks
	 * @param tcpPercent
	 *            progress of this task in percent
	 * @return donePercent
	 */
	protected int getDeltaProgress(int positiveTasks, int tcpPercent)
	{
		// Example: 3 running tasks at 40 percent gives 40 + 60 / 3 = 60 percent.
		int percent = 100;
		if (positiveTasks > 1) {
			percent = tcpPercent + (100 - tcpPercent) / positiveTasks;
		}
		Logger.debug(logTag, "Tasks: " + positiveTasks + " total percent: " + percent);
		return percent;
	}

	@SuppressLint("NewApi")
	protected AsyncTask<URL, Integer, TestResult> executeOnExecutor(Params... params)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The cast assumes Params is URL; any other argument type fails here at run time.
			return super.executeOnExecutor(executor, (URL[]) params);
		} else {
			return super.execute((URL[]) params);
		}
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		Logger.info(logTag, "task canceled");
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
}
