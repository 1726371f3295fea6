package com.mellabex.driverslibrary.utils;

import android.os.Handler;

import java.util.Calendar;

/**
 * Each delayedExecute call cancels whatever is pending and restarts the delay. A burst of calls
 * therefore runs the runnable once, mCurrentDelay ms after the last call.
 */
public class DelayedExecutioner {
	
	private static final int DEFAULT_DELAY = 1000;
	
	private Handler mDelayedHandler = null;
	private Runnable mRunnableToRun = null;
	private int mCurrentDelay = DEFAULT_DELAY; // default delay to start with
	private long mLastLocationTimestamp = 0; // in milliseconds

	/**
	 * Constructor accepting a Runnable object
	 * @param pRunnableToRun
	 */
	public DelayedExecutioner(Runnable pRunnableToRun) {
		// The Handler binds to the calling thread's Looper, so construct this on a thread that has
		// one. The runnable runs on that thread.
		mRunnableToRun = pRunnableToRun;		
		// create handler
		mDelayedHandler = new Handler();
	}

	/**
	 * Constructor for RunnableObject and requested delay.
	 * @param pRunnableToRun RunnableObject to be executed delay executed
	 * @param pRequestedDelay Requested delay before execution in milliseconds.
	 */
	public DelayedExecutioner(Runnable pRunnableToRun, int pRequestedDelay) {
		mRunnableToRun = pRunnableToRun;
		mCurrentDelay = pRequestedDelay; // assigning it directly to the current delay
		// create handler
		mDelayedHandler = new Handler();
	}

	/**
	 * Method for executing Runnable object with delay.
	 */
	public void delayedExecute() {
		// This records when the run was requested, not when it runs.
		mLastLocationTimestamp = Calendar.getInstance().getTimeInMillis();
		
		// clear existing messages
		mDelayedHandler.removeCallbacksAndMessages(null);
		mDelayedHandler.postDelayed(mRunnableToRun, mCurrentDelay);
	}

	/**
	 * Drops the pending run, if any.
	 */
	public void cancel() {
		mDelayedHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * @return the last timestamp when the delayed execution was requested in milliseconds
	 */
	public long getLastLocationTimestamp() 
	{
		return mLastLocationTimestamp;
	}
	
}
