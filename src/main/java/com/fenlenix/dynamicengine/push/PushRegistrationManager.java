/*
 * Obtains an FCM registration token and reports it to a callback on the UI thread of a weakly held
 * activity. register initialises Firebase, checks Google Play services, then arms a timeout timer
 * and starts a background task that fetches the token. On the main thread the task cancels the
 * timer, stores the token with the current app version code and reports success, or reports
 * PUSH_NETWORK_ERROR. createInstance must run before getInstance, and setActivity and setCallback
 * before register, or nothing is reported.
 */
package com.fenlenix.dynamicengine.push;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.dynamicengine.fcm.FirebaseHelper;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PushRegistrationManager {
    /**
     * Set only by createInstance; RegistrationTask reads it through getInstance, so it must exist
     * when the task finishes.
     */
    private static PushRegistrationManager instance;
    /**
     * Weak so the manager does not keep the activity alive; once the activity is gone, success and
     * errors are dropped.
     */
    private WeakReference<Activity> activityRef;
    private PushRegistrationCallback callback;
    /**
     * startTimeout replaces any earlier timer, and cancelTimeout clears the field once the timer
     * is stopped.
     */
    private Timer timer;

    private void registerWithFcm(Context ctx) {
        try {
            FirebaseHelper.initialize(ctx,
                    AppConfig.getInstance().getFirebaseApiKey(),
                    AppConfig.getInstance().getSenderId(),
                    AppConfig.getInstance().getFirebaseProjectId(), AppConfig.getInstance().isDefaultFirebaseApp());
        } catch (Exception e) {
            AppLogger.debug(e.getMessage());
        }
    }

    private PushRegistrationManager() {
    }

    public static PushRegistrationManager getInstance() {
        return instance;
    }

    public static void createInstance() {
        instance = new PushRegistrationManager();
    }

    private void storeRegistrationId(String registrationId) {
        EnginePreferences pref = EnginePreferences.getInstance();
        pref.setString("registration_id", registrationId);
        // The version code is stored with the token so getStoredRegistrationId can drop it after
        // an app update.
        pref.setInt("registered_version_code", pref.getAppVersionCode());
    }

    private Activity getActivity() {
        Activity activity = null;
        if (this.activityRef != null) {
            activity = this.activityRef.get();
        }
        return activity;
    }

    private void startRegistration() {
        startTimeout();
        registerInBackground();
    }

    private void notifyError(final String type, final Exception ex) {
        final Activity activity = this.getActivity();
        // With no callback or no live activity the error is dropped; otherwise the callback runs
        // on the activity's UI thread.
        if (this.callback != null && activity != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    PushRegistrationManager.this.callback.onRegistrationFailed(type, ex);
                }
            });
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (this.getActivity() == null) {
            return false;
        } else {
            int result = availability.isGooglePlayServicesAvailable(this.getActivity());
            // Any result but SUCCESS means Play services are unusable. A dialog is shown only for
            // user-resolvable errors, and false is returned either way.
            if (result != ConnectionResult.SUCCESS) {
                if (availability.isUserResolvableError(result)) {
                    availability.getErrorDialog(this.getActivity(), result, 9000).show();
                } else {
                    AppLogger.error("Play services not user installable");
                }
                return false;
            } else {
                AppLogger.debug("Play services available");
                return true;
            }
        }
    }

    private void registerInBackground() {
        (new RegistrationTask()).execute(null, null, null);
    }

    private void onTimeout() {
        this.notifyError("PUSH_REGISTRATION_TIMEOUT", new Exception("Timeout while waiting for registration."));
    }

    private void startTimeout() {
        // Cancelling first makes a repeated register replace the old timer instead of adding a
        // second timeout.
        cancelTimeout();
        this.timer = new Timer();
        // Fires on the Timer thread after getPushRegistrationTimeout(), reports PUSH_REGISTRATION_TIMEOUT,
        // then disposes the timer.
        this.timer.schedule(new TimerTask() {
            public void run() {
                PushRegistrationManager.this.onTimeout();
                PushRegistrationManager.this.cancelTimeout();
            }
        }, AppConfig.getInstance().getPushRegistrationTimeout());
    }

    /**
     * Synchronized because it runs both on the Timer thread, from the timeout task, and on the
     * main thread, from the task result.
     */
    private synchronized void cancelTimeout() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void setCallback(PushRegistrationCallback callback) {
        this.callback = callback;
    }

    public void notifySuccess(final String registrationID) {
        final Activity activity =this.getActivity();
        // Same delivery rule as notifyError: dropped without a callback or a live activity.
        if (this.callback != null && activity != null) {
            this.getActivity().runOnUiThread(
                    new Runnable() {
                        public void run() {
                            PushRegistrationManager.this.callback.onRegistered(registrationID);
                        }
                    }
            );
        }
    }

    public void clearActivity(Activity activity) {
        // Clears the reference only if the given activity is the one held, so an old activity's
        // teardown does not drop a newer one.
        if (activity == this.getActivity()) {
            this.activityRef = null;
        }
    }

    public void register() {
        Activity activity = this.getActivity();
        // Without a live activity nothing is reported at all, not even an error, because both
        // notify paths need the activity.
        if (activity == null) {
            AppLogger.warn("Invalid activity ref. registration skipped.");
        } else {
            this.registerWithFcm(activity);
            if (this.checkPlayServices()) {
                this.startRegistration();
            } else {
                this.notifyError("PUSH_GENERAL_ERROR", new Exception("Google play services are not installed on the device."));
            }
        }
    }

    public String getStoredRegistrationId() {
        EnginePreferences pref = EnginePreferences.getInstance();
        String registrationId = pref.getString("registration_id");
        int appVersion;
        if (registrationId.equals("")) {
            AppLogger.debug("Registration ID is empty.");
        } else {
            appVersion = pref.getInt("registered_version_code");
            int currentVersion = pref.getAppVersionCode();
            // A token stored under another version code is treated as missing: stored under 12
            // with the app now at 13, this returns empty so it reads as unregistered.
            if (appVersion != currentVersion) {
                AppLogger.warn("App version changed, changing registration id.");
                registrationId = "";
            }
        }

        return registrationId;
    }


    private static class RegistrationTask extends AsyncTask<Void, Void, Exception> {
        String token;

        protected Exception fetchToken(Void... param) {
            try {
                FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
                String senderID = FirebaseHelper.getInstance().getSenderId();
                // getToken blocks, so it runs from doInBackground; an empty token counts as a
                // failure.
                this.token = instanceID.getToken(senderID, "FCM");
                if (StringUtils.isEmpty(this.token)) {
                    throw new Exception("Failed to retrieve registration ID");
                } else {
                    AppLogger.debug("FCM TOKEN", "Succesfully registered to fcm");
                    return null;
                }
            } catch (Exception e) {
                AppLogger.error("Registration Task", e.getMessage());
                AppLogger.warn("Error in gcm registration");
                // The exception is returned rather than thrown so onPostExecute can report it on
                // the main thread.
                return e;
            }
        }

        protected void onRegistrationResult(Exception ex) {
            // This stops a pending timeout only; if the timer already fired, the result below is
            // still delivered after the timeout error.
            PushRegistrationManager.getInstance().cancelTimeout();
            if (ex == null) {
                PushRegistrationManager.getInstance().storeRegistrationId(this.token);
                PushRegistrationManager.getInstance().notifySuccess(this.token);
            } else {
                PushRegistrationManager.getInstance()
                    .notifyError("PUSH_NETWORK_ERROR", ex);
            }
        }

        @Override
        protected Exception doInBackground(Void... params) {
            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(Exception exception) {
            onRegistrationResult(exception);
        }

    }

}
