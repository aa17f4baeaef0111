// Stand-in for the Parse SDK's ParseInstallation: this device's installation (id kept in app preferences, channels, values).
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ParseInstallation {
    private static volatile ParseInstallation current;
    private final Context context;
    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    private ParseInstallation(Context context, String installationId) {
        this.context = context;
        values.put("installationId", installationId);
    }

    static synchronized void load(Context context) {
        if (current != null && current.context == context) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.parse", Context.MODE_PRIVATE);
        String id = prefs.getString("installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installationId", id).apply();
        }
        current = new ParseInstallation(context, id);
    }

    /** Null until Parse.initialize ran. */
    public static ParseInstallation getCurrentInstallation() {
        return current;
    }

    public String getInstallationId() {
        return (String) values.get("installationId");
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        Object value = values.get(key);
        return value instanceof List ? (List<T>) value : null;
    }

    /**
     * Nothing is sent or kept; the callback just gets null, meaning success, on the main thread,
     * where the Parse SDK saves the installation to its server.
     */
    public void saveInBackground(final SaveCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.done(null));
        }
    }
}
