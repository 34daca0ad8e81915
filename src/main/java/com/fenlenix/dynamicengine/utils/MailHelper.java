/*
 * Builds an ACTION_SENDTO intent from a parsed mailto link and starts it from the activity given
 * to init. It logs instead of failing when there is no activity or no mail app.
 */
package com.fenlenix.dynamicengine.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Opens the mail app's compose screen for mailto: links. The activity given to init starts it;
 * it is held weakly so a finished activity can be collected.
 */
public class MailHelper {

    /**
     * Starts as an empty reference, so composeMail called before init logs an error and returns.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    public static void init(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static void composeMail(MailTo mailTo) {
        Activity activity = activityRef.get();
        if (activity == null) {
            AppLogger.error("no activity to compose the mail from");
            return;
        }

        // The bare mailto: data matches only apps that handle mailto, while recipients and text
        // travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (mailTo.getTo() != null) {
            // Comma-separated addresses become an array, so "a@x,b@y" gives two entries. Spaces
            // after commas are kept.
            intent.putExtra(Intent.EXTRA_EMAIL, mailTo.getTo().split(","));
        }
        if (mailTo.getCc() != null) {
            intent.putExtra(Intent.EXTRA_CC, mailTo.getCc().split(","));
        }
        if (mailTo.getSubject() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        }
        if (mailTo.getBody() != null) {
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("no mail app to compose the mail", e);
        }
    }

}
