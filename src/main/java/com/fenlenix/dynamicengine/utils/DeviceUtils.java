/*
 * Answers questions about the device and places phone calls: hardware features, permissions,
 * screen size and density, fingerprint hardware and lock-screen security. Each method reads the
 * PackageManager or a system service from the passed Context and keeps no state. Calls run from
 * startCallChecked through PermissionRequester to startCall, so dialing starts only once
 * CALL_PHONE is held. Version checks gate the APIs that older platforms lack.
 */
package com.fenlenix.dynamicengine.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fenlenix.dynamicengine.security.PermissionRequester;

public class DeviceUtils {

    /**
     * ACTION_CALL dials at once instead of opening the dialer, so it needs CALL_PHONE; without it
     * startActivity throws SecurityException.
     */
    public static void startCall(final Context context, final Uri uri){
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void startCallChecked(final Context context, final Uri uri, PermissionRequester permissionRequester) {
        if( permissionRequester == null ) {
            AppLogger.error("starPhoneCall", "Permission check fail because permissionManager is null");
            return;
        }

        // A null result from getPermissionsToRequire leads straight to the call. Any other result,
        // even an empty array, goes through requirePermissions.
        String[] permissions = permissionRequester.getPermissionsToRequire(new String[]{Manifest.permission.CALL_PHONE});
        if( permissions == null )
            startCall(context, uri);
        else
            permissionRequester.requirePermissions(new String[]{Manifest.permission.CALL_PHONE}, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {
                    startCall(context, uri);
                }

                @Override
                public void onDenied(String[] permissions, int[] grantResults) {
                    // On denial the call is dropped and only an error is logged; the caller is not
                    // told.
                    AppLogger.error("starPhoneCall", "Permission check fail");
                }
            });
    }

   /**
    * True only when the device has telephony hardware and the app already holds CALL_PHONE; it
    * never asks for the permission.
    */
   public static boolean canPlaceCall(Context context) {
       return hasFeature(context, PackageManager.FEATURE_TELEPHONY) && hasPermission(context, Manifest.permission.CALL_PHONE);
    }

    public static boolean hasFeature(Context context, String feature){
        return context.getPackageManager().hasSystemFeature(feature);
    }

    public static boolean hasContactsPermission(Context context){
        return hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasPermission(Context context, String permission){
        // checkCallingOrSelfPermission grants when this app holds the permission or, during an
        // IPC, when the calling process does.
        int check = context.checkCallingOrSelfPermission(permission);
        return (check == PackageManager.PERMISSION_GRANTED);
    }

    @SuppressLint("InlinedApi")
	public static boolean hasCamera(Context context){
       
		boolean hasFeature = hasFeature(context, PackageManager.FEATURE_CAMERA);
		
        // FEATURE_CAMERA covers only a back camera, so a device with only a front camera is caught
        // by this second check, whose constant exists from API 9. The result also needs the CAMERA
        // permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	
        	hasFeature = hasFeature || hasFeature(context, PackageManager.FEATURE_CAMERA_FRONT);
        }
        
        return hasFeature && hasPermission(context, Manifest.permission.CAMERA);
        
    }
    
    
    @SuppressLint("NewApi")
	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// Display.getSize exists from API 13; older platforms use the deprecated getWidth and
		// getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		return size;
	}

    public static float getDensity(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    public static double getScreenDiagonalInches(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // Example: 1080×1920 pixels at 480 dpi gives 2.25 by 4.0 inches and a diagonal of about
        // 4.59. densityDpi is the generalized density bucket, so the result is an estimate.
        float dpi = metrics.densityDpi;
        float widthInches = width / dpi;
        float heightInches = height / dpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
        return diagonalInches;
    }

	@SuppressWarnings("deprecation")
	public static boolean hasFingerprintSensor(Context context) {
        // FingerprintManager exists from API 23. Below that level, when the feature is missing, or
        // when the check throws, the answer is false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

		if( context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ) {
            FingerprintManager fpManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            try {
                return fpManager.isHardwareDetected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		return false;
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Boolean isKeyguardSecure(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return null;
            }

            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager.isKeyguardSecure();
        }
        catch (Exception e) {
            return null;
        }
    }
}
