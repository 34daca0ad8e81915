/*
 * Loads an HTML page into a BrowserView and hands it back through a callback once the page's
 * script reports it is ready. The constructor builds one RequestRouter with fixed handlers for
 * location and for pageLoaded, which pushes stored local storage and a device-info JSON into the
 * page. Each call to load then adds per-request pageReady handlers, and for URL requests a
 * pagePopulated handler, before loading basePath/name.html. Between load and delivery the instance
 * is busy, so calls must alternate: load, wait for the callback, then load again.
 */
package com.fenlenix.dynamicengine.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

import org.deviceid.DeviceIdProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fenlenix.dynamicengine.assets.AssetDeployer;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.location.GetLocationHandler;
import com.fenlenix.dynamicengine.location.StartLocationUpdateHandler;
import com.fenlenix.dynamicengine.location.StopLocationUpdateHandler;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.storage.LocalStorage;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;
import com.fenlenix.dynamicengine.utils.RootDetector;

public class PageLoader {
	
	public interface PageLoadCallback {
		void onPageLoaded(LoadedPage page);
	}
	
	private Context context;
	private RequestRouter jsBridge;
	/**
	 * Replaced on each load; deliverPage reports to whichever callback the latest load set.
	 */
	private PageLoadCallback loadCallback;	
	
	/**
	 * Non-null from load until deliverPage runs; this is the busy flag that makes a second
	 * concurrent load throw.
	 */
	private BrowserView currentView;
	
	public PageLoader(Context context, PermissionRequester authorizer) {
		this.context = context;
		
		// One router is shared by every load of this instance, so the per-page handlers registered
		// later sit alongside these fixed ones.
		jsBridge = new RequestRouter(context);	
		
		jsBridge.registerHandler("getLocation", new GetLocationHandler(authorizer));
		jsBridge.registerHandler("startLocationUpdate", new StartLocationUpdateHandler(authorizer));
		jsBridge.registerHandler("stopLocationUpdate", new StopLocationUpdateHandler(authorizer));
		
		// Called by the page script after it loads; the local storage call is run before the
		// initApp call, which receives the configured device info and the freshly built
		// device-info JSON.
		jsBridge.registerHandler("pageLoaded", new RequestRouter.RequestHandler() {			
			@Override
			public void onRequest(BridgeRequest request, BrowserView view) {				
				sendLocalStorage(view);
				
				final JSONObject deviceInfo = buildDeviceInfo(context);
				view.runJavascript(AppLogger.buildNativeCall("initApp",
						AppConfig.getInstance().getDeviceInfo(), deviceInfo.toString()));
			}
		});
	}
	
	/**
	 * A non-null debug base URL is used as the base path for page files.
	 */
	private String getBasePath() {
		if(AppConfig.getInstance().getDebugBaseUrl() != null) {
			return AppConfig.getInstance().getDebugBaseUrl();
		} else {
			return AssetPaths.getAssetBasePath(context);
		}
	}
	
	/**
	 * Collects device facts into one flat JSON object, with screen size as a nested object and the
	 * WebView version given as name, code and a split array. If a JSONException occurs in the main
	 * block, it is printed and the object is returned with only the keys added before it.
	 */
	public static JSONObject buildDeviceInfo(Context context) {
		JSONObject info = new JSONObject();
		
		boolean isRooted = RootDetector.isRooted();
		try {
			info.put("isRooted", isRooted);
		} catch (JSONException e) {
			throw new SecurityException("rooted device");								
		}
		
		try {
			info.put("canScanCreditCard", false);
			// The camera is checked only when the barcode scanner is enabled in config; otherwise
			// the value is false.
			info.put("canScanBarcode", AppConfig.getInstance().isBarcodeScannerEnabled() ? DeviceUtils.hasCamera(context) : false);
			info.put("os", "android");
			info.put("osVersion", Build.VERSION.RELEASE);
			JSONObject screenInfo = new JSONObject();
			Point screen = DeviceUtils.getScreenSize(context);
			screenInfo.put("width", screen.x);
			screenInfo.put("height", screen.y);
			float density = DeviceUtils.getDensity(context);
			screenInfo.put("density", density);
			info.put("screen", screenInfo);
			
			// A failure of any kind from the id provider is swallowed, leaving UDID absent from
			// the result while the remaining keys are still filled.
			try {
				info.put("UDID", DeviceIdProvider.getDeviceId());
			} catch(Throwable t) {

			}
			
			info.put("model.android.build", Build.MODEL);
			info.put("model.android.manufacturer", Build.MANUFACTURER);
			info.put("model.android.apilevel", Build.VERSION.SDK_INT);
			info.put("model.android.device", Build.DEVICE);
			info.put("model.android.os", "" + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
			info.put("model.android.serial", Build.SERIAL);
			info.put("model.android.brand", Build.BRAND);
			info.put("model.android.id", Build.ID);
			info.put("model.android.product", Build.PRODUCT);
			info.put("model.android.hardware", Build.HARDWARE);
			info.put("model.android.type", Build.TYPE);
			
			// Before UserAgent.initUserAgent has run, the stored value is null and the string
			// undefined is sent instead.
			info.put("model.android.userAgent",
					UserAgent.getUserAgent() != null ? UserAgent.getUserAgent() : "undefined");
						
			info.put("assetBundleVersion", AssetDeployer.getInstance().getCurrentAssetVersion().format());
			info.put("embeddedAssetBundleVersion", AppConfig.getInstance().getVersion());
			info.put("appVer", AssetPaths.getAppVersion(context));
						
			PackageManager pm = context.getApplicationContext().getPackageManager();
		    try {
			    // Looks up the system WebView package; if it is not installed, the catch below
			    // writes the string 0 for name and code and an empty array, so the code's type
			    // differs from the found case.
			    PackageInfo pi = pm.getPackageInfo("com.google.android.webview", 0);
			    String webviewPackageVersionName = pi.versionName;
			    int webviewPackageVersionCode = pi.versionCode;
			    // Splits on literal dots, so a version name x.y.z becomes the array [x, y, z].
			    String[] webviewPackageVersionNum = webviewPackageVersionName.split("\\.");
			    JSONArray jsa = new JSONArray();
			    for (String part : webviewPackageVersionNum) {
			      jsa.put(part);
			    }
			    
			    info.put("model.android.webview.version.name", webviewPackageVersionName);
			    info.put("model.android.webview.version.code", webviewPackageVersionCode);
			    info.put("model.android.webview.version.num", jsa);
		    } catch (PackageManager.NameNotFoundException e) {
		    	info.put("model.android.webview.version.name", "0");
			    info.put("model.android.webview.version.code", "0");
			    info.put("model.android.webview.version.num", new JSONArray());
		    }		    
			
		    // touchIDCapable:
		    
		    boolean hasFingerprintSensor = DeviceUtils.hasFingerprintSensor(context);
		    info.put("touchIDCapable", hasFingerprintSensor);
		    
		    // isPasswordOrPinSet:
		    
		    Boolean isKeyguardSecure = DeviceUtils.isKeyguardSecure(context);
		    // Null means the secure state could not be determined, so the key carries the string
		    // unknown rather than a boolean.
		    if(isKeyguardSecure == null) {
		    	info.put("isPasswordOrPinSet", "unknown");
		    } else {
		    	info.put("isPasswordOrPinSet", isKeyguardSecure.booleanValue());
		    }
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	/**
	 * An empty stored value sends nothing; otherwise the whole stored string is passed as the
	 * single argument to DEStorage.setLocalStorage.
	 */
	private void sendLocalStorage(BrowserView view) {
		String localStorage = LocalStorage.getInstance().load();
		if(!localStorage.equals("")) {
		
			AppLogger.debug("Setting localstorage: " + localStorage);
			
			String call = AppLogger.buildNativeCall("DEStorage.setLocalStorage", 
					new String[]{localStorage});
			
			view.runJavascript(call);
		}
	}
	
	/**
	 * Installs the per-request handlers. Without a URL, pageReady delivers the page at once; with
	 * a URL, pageReady asks the page to populate itself from that URL and delivery waits for
	 * pagePopulated.
	 */
	private void registerPageHandlers(final PageRequest request) {
		if(request.getUrl() == null) {
						
			jsBridge.registerHandler("pageReady", new RequestRouter.RequestHandler() {				
				@Override
				public void onRequest(BridgeRequest bridgeRequest, BrowserView view) {
					AppLogger.debug("NavigationService Page Ready - Sending page");
					
					final LoadedPage loadedPage = new LoadedPage(request.getPageId());
					loadedPage.setView(view);
					loadedPage.setPushed(true);
					
					ArrayList<String> parameters = bridgeRequest.getParameters();
					// The first parameter, if any, is the transition name: a list holding slide
					// gives slide, and an empty list gives an empty string.
					if(parameters.size() > 0) {
						loadedPage.setTransition(parameters.get(0));
					} else {
						loadedPage.setTransition("");
					}
					
					deliverPage(loadedPage);
				}
			});
			
			// Removes a pagePopulated handler left on the shared router by an earlier URL-based
			// load, so it cannot deliver this page as well.
			jsBridge.unregisterHandler("pagePopulated");
					
		} else {
			
			final String url = request.getUrl();
			jsBridge.registerHandler("pageReady", new RequestRouter.RequestHandler() {
				
				@Override
				public void onRequest(BridgeRequest bridgeRequest, BrowserView view) {	
					
					AppLogger.debug("NavigationService Page Ready - Populating Page");
										
					// The URL is the one argument of the populate call; delivery happens only in
					// the pagePopulated handler below.
					view.runJavascript(
							AppLogger.buildNativeCall("Communicator.populatePage", new String[]{url}));
					
				}
			});
			
			
			jsBridge.registerHandler("pagePopulated", new RequestRouter.RequestHandler() {
				
				@Override
				public void onRequest(BridgeRequest bridgeRequest, BrowserView view) {
					AppLogger.debug("NavigationService Page Populated - Sending page");
					
					final LoadedPage loadedPage = new LoadedPage(request.getPageId());
					loadedPage.setView(view);
					loadedPage.setPushed(true);
					
					ArrayList<String> parameters = bridgeRequest.getParameters();
					// Here the transition is taken only for exactly one parameter; pageReady above
					// accepts one or more.
					if(parameters.size() == 1) {
						loadedPage.setTransition(parameters.get(0));
					} else {
						
						loadedPage.setTransition("");
					}
					
					deliverPage(loadedPage);
										
				}
			});
		}
	}
	
	private void deliverPage(LoadedPage loadedPage) {
		// Clears the busy flag before calling back, so the callback may start the next load on
		// this same instance.
		currentView = null;
		loadCallback.onPageLoaded(loadedPage);
	}
	
	public void load(BrowserView pageView, PageRequest request, PageLoadCallback callback) {
		
		AppLogger.debug("[NF_11] " + getClass().getName() + ".load called...");	
		
		// One page at a time per instance: until deliverPage runs, any further load logs the
		// requested and in-progress pages and throws.
		if(currentView != null) {
			AppLogger.error("PageLoader error", "can't load " + 
					request.getName() + ": page in loading " + currentView.getCurrentPage());
			throw new IllegalStateException(
					"This instance is currently loading another page. " 
					+ "Ensure the previous page as loaded completely before reusing this instance, "
					+ "if different pages need to load concurrently use different instances of the PageLoader"
			);
		}
		
		this.loadCallback = callback;	
		currentView = pageView;
		
		// Handlers are registered and the router attached before loadUrl, so requests sent by the
		// page's first script find them.
		registerPageHandlers(request);		
		pageView.setRequestHandler(jsBridge);
		
		String pageName = request.getName();		
		String loadUrl = getBasePath();
		// A separator is added only when missing, so base /pages with name login gives
		// /pages/login.html, the same as base /pages/.
		if(!loadUrl.endsWith(File.separator)) {
			loadUrl += File.separator;
		}
		loadUrl += pageName + ".html";
		
		pageView.loadUrl(loadUrl);
		
		AppLogger.debug("[NF_12] " + getClass().getName() + ".load done.");
	}
	
	/**
	 * Convenience form that wraps the id as the request name and sets nothing else on the request.
	 */
	public void load(BrowserView pageView, String pageId, PageLoadCallback callback) {
		
		PageRequest request = new PageRequest();
		request.setName(pageId);
		
		load(pageView, request, callback);
		
	}
	
}
