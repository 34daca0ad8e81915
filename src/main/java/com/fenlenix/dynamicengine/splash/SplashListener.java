package com.fenlenix.dynamicengine.splash;

/**
 * Splash screen listener. Allows other components to listen for splash screen
 * events.
 */
public interface SplashListener {

    /**
     * Hides the splash screen.
     */
    public void hide();

}
