// Stand-in for the Facebook SDK's AccessToken: a sign-in token, and the profiles the sign-in results delivered per token.
package com.facebook;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccessToken {
    private static final Map<String, JSONObject> PROFILES = new ConcurrentHashMap<String, JSONObject>();
    /**
     * Kept only in memory here, while the Facebook SDK caches the current token across app
     * restarts.
     */
    private static volatile AccessToken current;
    private final String token;

    AccessToken(String token, JSONObject profile) {
        this.token = token;
        PROFILES.put(token, profile);
    }

    public String getToken() {
        return token;
    }

    /** The profile a sign-in result delivered with this token, as Facebook would tell a server; null if unknown. */
    public static JSONObject profileOf(String token) {
        return token == null ? null : PROFILES.get(token);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
