package com.fenlenix.dynamicengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import com.fenlenix.testing.AppDriver;

import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** What the device does around the app in these tests: display frames and the permission dialog. */
public class Device {

    /**
     * Plays the flipper's in-animation from its first frame to its end and returns the first frame
     * as [x offset, alpha], for a 100 px parent.
     */
    public static float[] playTransition(Activity activity) {
        Animation in = ((ViewFlipper) activity.findViewById(R.id.main_activity_flipper)).getInAnimation();
        in.initialize(100, 100, 100, 100);
        Transformation t = new Transformation();
        in.getTransformation(SystemClock.uptimeMillis(), t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        float[] first = {m[Matrix.MTRANS_X], t.getAlpha()};
        in.getTransformation(in.getStartTime() + in.computeDurationHint(), t);
        AppDriver.idle();
        return first;
    }

    /**
     * Waits for the permission dialog the activity opens (skipping activities started before it),
     * answers it for every permission asked, and returns those permissions.
     */
    public static String[] answerPermissions(Activity activity, int result) {
        ShadowActivity.IntentForResult dialog;
        do {
            AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            dialog = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(dialog.intent.getAction()));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        AppDriver.idle();
        return asked.requestedPermissions;
    }
}
