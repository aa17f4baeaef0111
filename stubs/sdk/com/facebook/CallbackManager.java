// Stand-in for the Facebook SDK's CallbackManager: turns the login screen's activity result into FacebookCallback calls.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import org.json.JSONObject;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    /** Extras: "token" (access token) and "profile" (JSON with id, email, first_name, last_name, name). */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // This stub ignores requestCode and hands any result to the login callback, unlike the
        // Facebook SDK, which answers only for request codes that have a registered callback.
        if (loginCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra("token");
        JSONObject profile = null;
        try {
            profile = new JSONObject(data.getStringExtra("profile"));
        } catch (Exception e) {
            // no readable profile: reported below
        }
        if (resultCode != Activity.RESULT_OK || token == null || profile == null) {
            loginCallback.onError(new FacebookException("Facebook login returned no access token or profile"));
            return true;
        }
        AccessToken accessToken = new AccessToken(token, profile);
        AccessToken.setCurrentAccessToken(accessToken);
        loginCallback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
