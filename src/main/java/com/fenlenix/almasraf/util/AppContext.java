package com.fenlenix.almasraf.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key/value store over the private "AMAppContext" preferences file. getInstance returns
 * null until init has run (EngineStarter.onCreate).
 */
public class AppContext {

    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new AppContext(context);
    }

    private final SharedPreferences preferences;

    private AppContext(Context context) {
        preferences = context.getSharedPreferences("AMAppContext", Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or null when the key is absent
     */
    public String getValue(String key) {
        return preferences.getString(key, null);
    }

    public void setValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
