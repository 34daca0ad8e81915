/*
 * Wraps an Android WebView behind the engine's BrowserView interface. The static create method
 * configures the WebView from AppConfig, then the private constructor attaches a page client,
 * which decrypts when asset encryption is on, and a JavaScript bridge that pages see as
 * androidInterface. Navigation requests from both the client and the bridge go to the handler set
 * through setRequestHandler. getCurrentPage maps the loaded URL back to a page id relative to the
 * asset or debug base.
 */
package com.fenlenix.dynamicengine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;

public class AndroidBrowserView implements BrowserView {

	private WebView webView;
	private PageWebViewClient client;
	private PermissionRequester securityHandler;
	private final DEWebViewJSInterface jsInterface;

	private AndroidBrowserView(WebView webView) {
		setWebView(webView);

		// setSecurityHandler and setRequestHandler forward to this client, so it must exist before
		// either of them is called.
		client = createClient();
		webView.setWebViewClient(client);

		jsInterface = new DEWebViewJSInterface(this);
		webView.setFocusable(true);
		// Pages call androidInterface.command with JSON, which the interface forwards to the
		// request handler.
		webView.addJavascriptInterface(jsInterface, "androidInterface");
	}

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public static BrowserView create(Context context) {
		AppLogger.debug("[NF_4] " + BrowserView.class.getName() + ".Create called...");
		WebView webView;
        // An anonymous subclass lets the keyboard's action key be forced to the configured IME
        // action.
        webView = new WebView(context) {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                InputConnection onCreateInputConnection = super.onCreateInputConnection(outAttrs);
                if (outAttrs != null && AppConfig.getInstance().getImeAction() != null) {
                    int imeAction = AppConfig.getInstance().getImeAction();
                    // The bits of the standard action values are cleared before the configured
                    // action is OR-ed in, so the configured value replaces the WebView's choice
                    // instead of combining with it.
                    outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_GO;
                    outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_SEARCH;
                    outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_SEND;
                    outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_DONE;
                    outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_NONE;
                    outAttrs.imeOptions |= imeAction;
                }
                return onCreateInputConnection;
            }
        };
		AppLogger.debug("[NF_5] " + BrowserView.class.getName() + ".Create new webView available...");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Request focus on touch before Honeycomb
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    }
					return false;
				}
			});
		}
		AppLogger.debug("[NF_6] " + BrowserView.class.getName() + ".Create setting up webView...");

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(AppConfig.getInstance().isUniversalAccessFromFileUrls());
		}
		boolean softwareLayer = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Software rendering is read from configuration only on Lollipop and later, and older
			// devices keep the default layer.
			softwareLayer = AppConfig.getInstance().isSoftwareLayer();
		}
		if (softwareLayer) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Returning true marks a message as handled, so console output reaches the default
				// log only when logging is enabled.
				return !AppLogger.isLoggingEnabled();
			}
		});
		AppLogger.debug("[NF_7] " + BrowserView.class.getName() + ".Create webView setup complete...");
		if (AppConfig.getInstance().isRemoteAssets()) {
			// Clear and disable caching
			webView.clearCache(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setAppCacheEnabled(false);
		}
		AppLogger.debug("[NF_8] " + BrowserView.class.getName() + ".Create wrapping webView...");

		BrowserView bridge = new AndroidBrowserView(webView);
		AppLogger.debug("[NF_9] " + BrowserView.class.getName() + ".Create webView wrapped out.[NF_9]");

		return bridge;
	}

	/**
	 * If debugging modality is enabled, converts an asset url to a url on the debug base.
	 * 
	 * @param oldUri
	 * @param context
	 * @return the formatted url depending on debugging modality.
	 */
	private String fixDebugUrl(String oldUri, Context context) {
		if (AppConfig.getInstance().getDebugBaseUrl() == null) {
			return oldUri;
		}

		if (oldUri.startsWith(AssetPaths.getAssetBasePath(context))) {
			AppLogger.warn("fix url for debug from " + oldUri);
			// Example: with asset base B and debug base D, B + "home.html" becomes D +
			// "home.html". replace swaps every occurrence of B, not only the prefix.
			return oldUri.replace(AssetPaths.getAssetBasePath(context), AppConfig.getInstance().getDebugBaseUrl());
		}

		return oldUri;
	}

	private String getBaseUrl(Context context) {
		if (AppConfig.getInstance().getDebugBaseUrl() != null) {
			return AppConfig.getInstance().getDebugBaseUrl();
		}
		return AssetPaths.getAssetBasePath(context);
	}

	/**
	 * These lifecycle callbacks do nothing, and this class never pauses, resumes or destroys the
	 * WebView.
	 */
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public View getView() {
		return getWebView();
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	@Override
	public void setSecurityHandler(PermissionRequester securityHandler) {
		this.securityHandler = securityHandler;
		client.setAuthorizer(securityHandler);
	}

	@Override
	public void setRequestHandler(UrlNavigationListener requestHandler) {
		client.setUrlHandler(requestHandler);
		// One handler receives both the URL loads the client intercepts and the JSON commands sent
		// through androidInterface.
		jsInterface.setRequestHandler(requestHandler);
	}

	@Override
	public void runJavascript(String jsCode) {
		webView.evaluateJavascript(jsCode, null);
	}

	@Override
	public void evaluateJavascript(String code, final JsResultCallback callback) {
		// Evaluation with a callback exists only from KitKat, so older devices get an immediate
		// null result and callers are still called back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(code, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					callback.onResult(s);
				}
			});
		} else {
			AppLogger.error("Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT: feature not available");
			callback.onResult(null);
		}
	}

	@Override
	public UrlNavigationListener getRequestHandler() {
		return this.client.getUrlHandler();
	}

	@Override
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	@Override
	public String getCurrentPage() {
		String url = webView.getUrl();

		// getUrl is null before the first page commits, so a fixed placeholder is returned instead
		// of a page id.
		if (url == null) {
			return "- Page Not Fully Loaded -";
		}

		String fixDebugUrl = fixDebugUrl(url, webView.getContext());

		// Example: with base B and URL B + "/shop/cart.html", removing B and ".html" gives
		// "/shop/cart", and the leading slash is then dropped to give "shop/cart". Debug URLs are
		// mapped first, so either base yields the same id.
		String pageId = fixDebugUrl.replace(getBaseUrl(webView.getContext()), "").replace(".html", "");
		return pageId.startsWith("/") ? pageId.replaceFirst("/", "") : pageId;
	}

	@Override
	public void reload() {
		this.webView.reload();
	}

	/**
	 * Create a new {@link PageWebViewClient} according to the bridge configuration.
	 * @return
	 */
	public PageWebViewClient createClient() {
		// With asset encryption on, the client decrypts asset responses and consults the
		// configured URL rule checker.
		if (AppConfig.getInstance().isAssetEncryption()) {
			return new DecryptingWebViewClient(this, AppConfig.getInstance().getUrlRuleChecker());
		}
		return new PageWebViewClient(this);
	}

	public WebView getWebView() {
		return this.webView;
	}

}
