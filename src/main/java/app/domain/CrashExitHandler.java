/*
 * Uncaught-exception handler that finishes the given activity and then ends the whole process with
 * status 0, ignoring the thread and the error.
 */
package app.domain;

import android.app.Activity;

public class CrashExitHandler implements Thread.UncaughtExceptionHandler {

    public Activity activity;

    public CrashExitHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        activity.finish();
        System.exit(0);
    }
}
