/*
 * Wraps one private SharedPreferences file, "DEPreferences", behind a process-wide instance that
 * init creates. Each setter opens an editor, writes one key and commits at once. Each getter
 * supplies a fixed default for a missing key, such as "0.0.0" for versions and the minimum value
 * for ints and longs, so callers must treat those values as not set. Versions are stored as their
 * formatted string, and encrypted strings pass through CryptoUtils on top of the plain string
 * accessors.
 */
package com.fenlenix.dynamicengine.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenlenix.dynamicengine.security.CryptoUtils;
import com.fenlenix.dynamicengine.utils.Version;

public class EnginePreferences {

    private static EnginePreferences instance;
    /**
     * Used only by getAppVersionCode; init replaces it on every call.
     */
    private static Context appContext;

    /**
     * Null until init has run.
     */
    public static EnginePreferences getInstance() {
        return instance;
    }

    public static void init(Context context) {
        appContext = context;
        instance = new EnginePreferences(context);
    }

    private final SharedPreferences preferences;

    private EnginePreferences(Context context) {
        preferences = context.getSharedPreferences("DEPreferences", Context.MODE_PRIVATE);
    }

    public Version getVersion(String key) {
        String versionString = preferences.getString(key, "0.0.0");
        return Version.parse(versionString);
    }

    public int getAppVersionCode() {
        try {
            PackageInfo packageInfo = appContext.getPackageManager().
                    getPackageInfo(appContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Same sentinel that getInt returns for a missing key.
            return Integer.MIN_VALUE;
        }
    }


    public void setInt(String key, int value) {
        Editor editor = preferences.edit();
        editor.putInt(key, value);
        // commit writes synchronously, so the value is stored by the time the method returns.
        editor.commit();
    }

    public void setLong(String key, long value) {
        Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void setVersion(String key, Version value) {
        setString(key, value.format());
    }

    public void setString(String key, String value) {
        Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setEncryptedString(String key, String value, String encryptionSeed) {
        try {
            // If encryption throws, the exception is dropped and the key keeps its previous value.
            setString(key, CryptoUtils.encrypt(value, encryptionSeed));
        } catch (Exception e) {
        }
    }

    public void setBoolean(String key, boolean value) {
        Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public String getStringOrDefault(String key, String valueIfMissing) {
        return preferences.getString(key, valueIfMissing);
    }

    public String getDecryptedString(String key, String decryptionSeed) {
        // A missing key reads as an empty string and is still passed to decrypt; any failure there
        // returns an empty string.
        String encryptedString = getString(key);
        try{
            return CryptoUtils.decrypt(decryptionSeed, encryptedString);
        }catch (Exception e){
            return "";
        }

    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public int getInt(String key) {
        return preferences.getInt(key, Integer.MIN_VALUE);
    }

    public long getLong(String key) {
        return preferences.getLong(key, Long.MIN_VALUE);
    }

    public void remove(String key) {
        Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

}
