// Stand-in for the Parse SDK's ParsePush: subscribing adds the channel to the current installation's channels.
package com.parse;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParsePush {
    public static void subscribeInBackground(String channel) {
        subscribeInBackground(channel, null);
    }

    /**
     * Channels live only in memory and reach no Parse server, unlike the SDK.
     */
    public static void subscribeInBackground(String channel, SaveCallback callback) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        List<String> channels = installation.getList("channels");
        if (channels == null) {
            channels = new CopyOnWriteArrayList<String>();
            installation.put("channels", channels);
        }
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
        if (Parse.logLevel <= Log.VERBOSE) {
            Log.v("com.parse.push", "subscribed to channel '" + channel + "'");
        }
        installation.saveInBackground(callback);
    }
}
