package com.fenlenix.almasraf.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.fenlenix.dynamicengine.security.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Reversible string encryption (CryptoUtils, AES) with a random per-install secret made on first
 * use and kept in the private "AMStringCipher" preferences file.
 */
public class StringCipher {

    private static final String PREFERENCES_NAME = "AMStringCipher";
    private static final String SECRET_KEY = "secret";
    private static final int SECRET_LENGTH = 32;

    public static StringCipher getInstance(Context context) {
        return new StringCipher(context);
    }

    private final String secret;

    private StringCipher(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String storedSecret = preferences.getString(SECRET_KEY, null);
        if (storedSecret == null) {
            byte[] secretBytes = new byte[SECRET_LENGTH];
            new SecureRandom().nextBytes(secretBytes);
            storedSecret = Base64.encodeToString(secretBytes, Base64.NO_WRAP);
            preferences.edit().putString(SECRET_KEY, storedSecret).commit();
        }
        secret = storedSecret;
    }

    public String encrypt(String clear) {
        try {
            return CryptoUtils.encrypt(secret, clear);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    /**
     * @throws GeneralSecurityException if the cipher text was not made by encrypt with this secret
     */
    public String decrypt(String cipher) throws GeneralSecurityException, UnsupportedEncodingException {
        return CryptoUtils.decrypt(secret, cipher);
    }
}
