// Stand-in for com.arasthel.asyncjob.AsyncJob (not served by the registry): runs a job on a given
// executor, and hands work back to the main thread.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

public class AsyncJob {

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void doInBackground(final OnBackgroundJob job, ExecutorService executor) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                job.doOnBackground();
            }
        });
    }

    /** Runs the job now when called on the main thread, else posts it there. */
    public static void doOnMainThread(final OnMainThreadJob job) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.doInUIThread();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    job.doInUIThread();
                }
            });
        }
    }
}
