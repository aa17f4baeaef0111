// Stand-in for the Crittercism crash-report SDK: logs each uncaught crash under the app id, then lets the previous handler run.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public final class Crittercism {
    private static volatile String appId;

    public static synchronized void initialize(Context context, String appId) {
        boolean installed = Crittercism.appId != null;
        Crittercism.appId = appId;
        if (installed) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Crashes are only logged in this stub, while Crittercism sends its reports to its own
            // servers.
            Log.e("Crittercism", "crash report for " + Crittercism.appId + " on thread " + thread.getName(), e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
