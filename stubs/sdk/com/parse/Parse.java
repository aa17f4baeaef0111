// Stand-in for the Parse SDK's Parse: initialisation (sets up this device's installation) and the log level.
package com.parse;

import android.content.Context;
import android.util.Log;

public final class Parse {
    public static final int LOG_LEVEL_VERBOSE = Log.VERBOSE;
    static volatile int logLevel = Log.ERROR;

    /**
     * Both keys are ignored and no server is contacted, unlike the Parse SDK.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        ParseInstallation.load(context.getApplicationContext());
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }
}
