/*
 * Builds a user-agent string once per process from the app label, version, Android release and
 * screen density, and keeps it in static state for getUserAgent. Before initUserAgent runs,
 * getUserAgent returns null.
 */
package com.fenlenix.dynamicengine.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;

public class UserAgent {
	
	private static  String userAgent;
	
	private static boolean userAgentInitialized;
	
	public static String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Later calls are no-ops, even with another context, because the flag is set after the first
	 * build.
	 */
	public static void initUserAgent(Context context) {
		if (!userAgentInitialized) {
			userAgent = buildUserAgent(context);
			
			AppLogger.info("User-Agent value: "+ userAgent);
		}
		
		userAgentInitialized = true;
	}
	
	/**
	 * Format is label/version (Phone; Android release; Scale/density). A failed package lookup
	 * keeps every default, giving (Unknown)/n.a. (Phone; Android n.a.; Scale/0.00), while a failed
	 * label lookup alone keeps only (Unknown).
	 */
	private static String buildUserAgent(Context context) {
		
		AppLogger.info("buildUserAgent called");
		
		String appName = "(Unknown)";
		String appVer = "n.a.";
		String osVer = "n.a.";
		
		String scale = "0.00";
		
		try{
			PackageManager pm = context.getPackageManager();
			appVer = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			
			try{
				appName = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();
			}catch(PackageManager.NameNotFoundException ne){
				
			}
			osVer = Build.VERSION.RELEASE;
			scale = Float.toString(DeviceUtils.getDensity(context));
		} catch(Exception ex) {
			
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(appName);
		sb.append("/");
		sb.append(appVer);
		sb.append(" ");
		sb.append("(Phone; Android");
		sb.append(" ");
		sb.append(osVer);
		sb.append("; Scale/");
		sb.append(scale);
		sb.append(")");
		
		return sb.toString();
	}
	
}
