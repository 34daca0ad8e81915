/*
 * Keeps string values for the engine under namespaced keys, encrypting them on the way in and
 * decrypting them on the way out. The "set" operation encrypts the given value with StringCipher
 * and writes it to the AppContext store under the prefixed key. The "get" operation reads it back
 * under the same prefixed key and decrypts it. Both operations answer through the result callback,
 * where a null value stands for absent or unreadable data.
 */
package com.fenlenix.almasraf.controllers;

import android.content.Context;

import com.fenlenix.almasraf.util.AppContext;
import com.fenlenix.almasraf.utils.StringCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class DataStoreController extends OperationController {

    /**
     * Put in front of every caller key so these entries sit apart from other values in the same
     * store; a caller key "token" is stored as "AM_DATA_STORE_token".
     */
    private static final String STORE_KEY_PREFIX = "AM_DATA_STORE_";

    private static final String KEY_NAME = "key";
    private static final String VALUE_NAME = "value";

    private static final String OPERATION_GET = "get";
    private static final String OPERATION_SET = "set";

    public DataStoreController(String controllerKey, Context context) {
        super(controllerKey, context);
        registerHandler(OPERATION_GET, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                try {
                    // A missing "key" throws JSONException, so the caller gets the error branch
                    // instead of a null value.
                    String key = operationData.getString(KEY_NAME);
                    String storedData = AppContext.getInstance().getValue(prefixedKey(key));
                    JSONObject response;
                    if (storedData != null) {
                        try {
                            String decryptedData = StringCipher.getInstance(getContext()).decrypt(storedData);
                            response = new JSONObject().put(VALUE_NAME, decryptedData);
                            resultCallback.onResult(response, null, null);
                        } catch (Exception e) {
                            // decryption error -> return null data
                            response = new JSONObject().put(VALUE_NAME, JSONObject.NULL);
                            resultCallback.onResult(response, null, null);
                        }
                    } else {
                        // no data -> return null data
                        response = new JSONObject().put(VALUE_NAME, JSONObject.NULL);
                        resultCallback.onResult(response, null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCallback.onResult(null, ERROR_DOMAIN, "Cannot handle get data");
                }
            }
        });

        registerHandler(OPERATION_SET, new OperationHandler() {
            @Override
            public void handle(JSONObject operationData, ResultCallback resultCallback) {
                try {
                    String key = operationData.getString(KEY_NAME);
                    // Both fields are required; if either is missing, nothing is written and the
                    // callback gets the error message instead.
                    String value = operationData.getString(VALUE_NAME);
                    String storeKey = prefixedKey(key);
                    String encryptedValue = StringCipher.getInstance(getContext()).encrypt(value);
                    AppContext.getInstance().setValue(storeKey, encryptedValue);
                    // Success carries no result object, only the absence of an error domain.
                    resultCallback.onResult(null, null, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCallback.onResult(null, ERROR_DOMAIN, "Could not handle set data");
                }
            }
        });
    }

    /**
     * Both handlers must build their key here, so that a set and a later get with the same caller
     * key meet on one entry.
     */
    private String prefixedKey(String key) {
        return STORE_KEY_PREFIX + key;
    }
}
