package com.fendaTro.OpenMobile.Ui;

/**
 * The TaskCallback class is used to implement a callback for a task for when the task
 * is complete.
 * 
 *
 * @param <T> is the result type of the task
 */
public interface TaskCallback<T> {
	/**
	 * this is called when the task completes
	 * @param result is the result of the task
	 */
	public void onTaskComplete(T result);
}
