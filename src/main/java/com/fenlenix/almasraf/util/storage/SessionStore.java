package com.fenlenix.almasraf.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login data and watch PIN kept in the private "AMSessionStore" preferences file, so the watch
 * services read what the page stored without any UI running.
 * The PIN has three stored parts: the PIN itself, a flag that a PIN was ever set (clearPin keeps
 * it, so a cleared PIN reads as disabled rather than not initialized) and the failed attempts.
 */
public class SessionStore {

    private static final String PREFERENCES_NAME = "AMSessionStore";
    private static final String USER_KEY = "user";
    private static final String TOKEN_KEY = "token";
    private static final String SUBSTATE_KEY = "substate";
    private static final String PIN_KEY = "pin";
    private static final String PIN_SET_KEY = "pinSet";
    private static final String FAILED_ATTEMPTS_KEY = "failedAttempts";

    public static SessionStore get(Context context) {
        return new SessionStore(context);
    }

    private final SharedPreferences preferences;

    private SessionStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getUser() {
        return preferences.getString(USER_KEY, null);
    }

    public void setUser(String user) {
        preferences.edit().putString(USER_KEY, user).commit();
    }

    public String getToken() {
        return preferences.getString(TOKEN_KEY, null);
    }

    public void setToken(String token) {
        preferences.edit().putString(TOKEN_KEY, token).commit();
    }

    public String getSubstate() {
        return preferences.getString(SUBSTATE_KEY, null);
    }

    public void setSubstate(String substate) {
        preferences.edit().putString(SUBSTATE_KEY, substate).commit();
    }

    public boolean isPinSet() {
        return preferences.getBoolean(PIN_SET_KEY, false);
    }

    public String getPin() {
        return preferences.getString(PIN_KEY, null);
    }

    public void storePin(String pin) {
        preferences.edit().putString(PIN_KEY, pin).putBoolean(PIN_SET_KEY, true).commit();
    }

    public void clearPin() {
        preferences.edit().remove(PIN_KEY).commit();
    }

    public int getFailedAttempts() {
        return preferences.getInt(FAILED_ATTEMPTS_KEY, 0);
    }

    public void setFailedAttempts(int failedAttempts) {
        preferences.edit().putInt(FAILED_ATTEMPTS_KEY, failedAttempts).commit();
    }
}
