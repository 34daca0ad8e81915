/*
 * Receives the FCM registration token, or a failure type and cause.
 */
package com.fenlenix.dynamicengine.push;

public interface PushRegistrationCallback
{
    public abstract void onRegistered(String registrationID);
    public abstract void onRegistrationFailed(String type, Exception e);
}
