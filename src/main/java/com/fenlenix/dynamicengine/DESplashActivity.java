package com.fenlenix.dynamicengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenlenix.dynamicengine.assets.AssetDeployer;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.AssetPaths;
import com.fenlenix.dynamicengine.bridge.EngineBootstrap;
import com.fenlenix.dynamicengine.database.DatabaseDeployer;
import com.fenlenix.dynamicengine.provider.ProviderRegistry;
import com.fenlenix.dynamicengine.security.SecurityCheckException;
import com.fenlenix.dynamicengine.splashimage.SplashImage;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.DeviceUtils;
import com.fenlenix.dynamicengine.utils.ProxyDetector;
import com.fenlenix.dynamicengine.utils.RootDetector;
import com.fenlenix.dynamicengine.utils.StringUtils;
import com.fenlenix.dynamicengine.utils.VpnDetector;

/**
 * Splash screen activity. Responsible for initiating the assets folders. 
 * Presents a splash screen meanwhile and invokes the next in line activity.
 */
public class DESplashActivity extends Activity implements  com.fenlenix.dynamicengine.assets.DeploymentCallback {

	private final Handler handler = new Handler();
	
	private void addPushExtras(Intent intent)
	{
		// All extras from the launching intent are copied on; with no extras nothing is added.
		if (getIntent().getExtras() != null)
		{
			intent.putExtras(getIntent().getExtras());

			// The intent is marked as a push launch only when a non-empty "custom" extra is
			// present; the timestamp is in milliseconds.
			if (!StringUtils.isEmpty(getIntent().getStringExtra("custom")))
			{
				intent.putExtra("push_notification_intent", "push_notification_intent");
				intent.putExtra("push_notification_timestamp", System.currentTimeMillis());
			}
		}
	}

    /**
     * Initialise the default providers.
     */
    private void initProviders() {
        AppLogger.debug("initDefaultProviders called");
        ProviderRegistry.getInstance().subscribeWebView(this);

    }

    /**
     * When isAssetEncryption is set, isAssetManagerEnabled must be set too. If it is not, the flag is
     * switched on before the exception is thrown. onCreate only logs the exception, so startup
     * goes on and loadEngine later sees the asset manager as enabled.
     */
    private void verifyConfiguration() throws SecurityCheckException {
        AppConfig appConfig = AppConfig.getInstance();
        if(appConfig.isAssetEncryption()) {
            if(!appConfig.isAssetManagerEnabled()) {
                AppLogger.warn("verifyConfiguration", "Encryption require this");
                appConfig.setAssetManagerEnabled(true);
                throw new SecurityCheckException("Asset encryption REQUIRE enableAssetManager. DynamicEngine enable this flag for asset encryption");
            }
        }
    }

    private void loadEngine() {
        // Don't run the application on a rooted device unless the configuration allows it.
        if (!AppConfig.getInstance().isRootedDeviceAllowed()) {
            if (RootDetector.isRooted()) {
                AppLogger.error("This application cannot be loaded on a rooted device.");
                return;
            }
        }

        // Start the engine.
        final AssetDeployer assetDeployer = AssetDeployer.getInstance();
        assetDeployer.init(this);
        assetDeployer.checkAssets(new AppLogger.ResultCallback<Void>() {
            @Override
            public void onResult(Void result) {
                // With the asset manager enabled, the main activity is launched from onFinished after
                // start; otherwise the database is deployed here first and the launch follows at
                // once.
                if(AppConfig.getInstance().isAssetManagerEnabled()) {
                    assetDeployer.start(DESplashActivity.this);
                } else {
                	// initialise and deploy the database.
                    DatabaseDeployer dbDeployer = DatabaseDeployer.getInstance();
                    dbDeployer.deploy();
                    //  launch main container activity
                    launchMainActivity();
                }
            }
        });
    }

    private void launchMainActivity() {
        final Intent mainIntent = new Intent(this, DEMainActivity.class);

        addPushExtras(mainIntent);

        startActivity(mainIntent);
        // A zero transition gives no animation, and finish keeps the splash off the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Callback for assetDeployer.start(this) in loadEngine.
     */
    @Override
    public void onFinished() {
    	launchMainActivity();
    }
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Initialise the providers and plugins
		initProviders();
		
		// Remove the cached assets.
		AssetPaths.purgeExternalCache(this);
		
		// load the splash image
		SplashImage.loadSplash(this);
        try {
            verifyConfiguration();
        } catch (SecurityCheckException e) {
            AppLogger.error("InvalidConfigurationException", e.getMessage(), e);
        }

		// Orientation defaults to getSplashOrientation. When isTabletMode is set and the
		// diagonal is 6.5 inches or more, the orientation comes from getLargeScreenSplashOrientation and the tablet
		// layout is used.
		int orientation = AppConfig.getInstance().getSplashOrientation();
        int layout = R.layout.activity_splash;

        if(AppConfig.getInstance().isTabletMode() && DeviceUtils.getScreenDiagonalInches(getApplicationContext())>= 6.5) { // basically if it is a tablet
            orientation = AppConfig.getInstance().getLargeScreenSplashOrientation();
            layout = R.layout.activity_splash_tablet;
        }

        setRequestedOrientation(orientation);

		// initialise the engine.
		EngineBootstrap.initialize(getApplicationContext());

		// initialise the proxy detector and dialog (in case it is used).
		ProxyDetector.initialize(this);

		// initialise the vpn detector and dialog (in case it is used).
		VpnDetector.initialize(this);

		AppLogger.applySecureFlag(this);

		// set the content view.
		setContentView(layout);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume. The engine load is scheduled only when neither the proxy dialog
		// nor the VPN dialog is shown, and the delay from getSplashDelay is in milliseconds.
		if (AppConfig.getInstance().isProxyCheckEnabled() &&
			ProxyDetector.getInstance().usesProxy(AppConfig.getInstance().getServerUrl()))
			ProxyDetector.getInstance().showProxyDialog(); // do not proceed with the app.
        else if (AppConfig.getInstance().isVpnCheckEnabled() &&
                VpnDetector.getInstance().isVpnActive())
            VpnDetector.getInstance().showDialog(); // do not proceed with the app.
		else {
			ProxyDetector.getInstance().dismissDialog(); // app can continue.
            VpnDetector.getInstance().dismissDialog(); // app can continue.

            // Load the engine after the configured delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadEngine();
                }

            }, AppConfig.getInstance().getSplashDelay());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A load still waiting for its delay is dropped; onResume schedules it again.
		handler.removeCallbacksAndMessages(null);
	}
}
