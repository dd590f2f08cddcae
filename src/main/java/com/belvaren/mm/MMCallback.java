package com.belvaren.mm;

/**
 * Callback to receive results from asynchronous tasks.
 */
public interface MMCallback {

	/**
	 * Called when the task has finished... with a status, a message, and
	 * details about the result.
	 */
	void onResult(int status, String message, String details);
}
