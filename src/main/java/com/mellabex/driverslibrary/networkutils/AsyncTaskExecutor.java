/*
 * Starts an AsyncTask on the shared thread pool from Honeycomb on, so tasks run in parallel rather
 * than one at a time. Older releases use plain execute.
 */
package com.mellabex.driverslibrary.networkutils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskExecutor {

    @SuppressLint("NewApi")
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
