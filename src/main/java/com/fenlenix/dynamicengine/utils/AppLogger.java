/*
 * Wraps android.util.Log behind one switch read from AppConfig, and formats JavaScript bridge
 * calls. Every log method checks isLoggingEnabled first and returns early when it is off. The
 * overloads without a tag derive one from the call site through callerTag, while the tagged ones
 * pass their tag straight to Log. logIntent prints an Intent and its extras through the same debug
 * path.
 */
package com.fenlenix.dynamicengine.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.fenlenix.dynamicengine.bridge.AppConfig;

/**
 * Helper class to show information in the debug log.
 */
public class AppLogger {

    /**
     * Builds a JavaScript call to Communicator.nativeInvocation with functionName inserted as is
     * and each argument Base64-encoded with NO_WRAP inside single quotes. Encoding keeps quotes or
     * newlines in an argument from breaking the literal. The caller's args array is overwritten in
     * place with the encoded values, and a null element throws NullPointerException. Example:
     * buildNativeCall("f", "a", "b") yields Communicator.nativeInvocation('f','YQ==','Yg==');
     */
    public static String buildNativeCall(String functionName, String... args){

        if(args != null && args.length != 0){
            for( int i = 0; i < args.length; i++ ){
                args[i] = Base64.encodeToString(args[i].getBytes(), Base64.NO_WRAP);
            }
        }

        String call;
        if(args != null && args.length != 0)
            call = "Communicator.nativeInvocation('" + functionName + "','" + StringUtils.join(args, "','") + "');";
        else
            call = "Communicator.nativeInvocation('" + functionName + "');";

        return call;
    }

    /**
     * Sets FLAG_SECURE on the activity window when enabled in the configuration.
     * @param aActivity
     */
    public static void applySecureFlag( Activity aActivity ){
        // Only when isSecureWindow is true. FLAG_SECURE blocks screenshots and keeps the window
        // off non-secure displays.
        if(AppConfig.getInstance().isSecureWindow()){
            // Passing FLAG_SECURE as both value and mask turns that flag on and leaves the other
            // window flags unchanged.
            aActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Each line goes through debug(tag, message), so nothing is written when logging is off.
     * callerTag here names the method that called logIntent.
     */
    public static void logIntent( Intent aIntent ){
        debug(callerTag(),"Logging intent: " + aIntent.toString());
        final Bundle bundle = aIntent.getExtras();
        if(bundle != null) {
            for (final String key : bundle.keySet()) {
                debug(callerTag(), "Intent extras - key: " + key + " value: " + bundle.get(key));
            }
        }
    }

    /**
     * The untagged overloads walk the stack through callerTag on every call that passes the
     * enabled check; the tagged overloads skip that cost.
     */
    public static void debug(String aMessage) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.d(callerTag(), aMessage);
    }

    public static void debug(String aTag, String aMessage) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.d(aTag, aMessage);
    }

    public static void info(String aMessage) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.i(callerTag(), aMessage);
    }

    public static void info(String aTag, String aMessage) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.i(aTag, aMessage);
    }

    public static void warn(String aMessage) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.w(callerTag(), aMessage);
    }

    public static void warn(String aTag, String aMessage) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.w(aTag, aMessage);
    }

    public static void error(String aMessage) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.e(callerTag(), aMessage);
    }

    public static void error(String aTag, String aMessage) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.e(aTag, aMessage);
    }

    public static void debug(String aMessage, Exception aException){
        if(!isLoggingEnabled()){
            return;
        }

        Log.d(callerTag(), aMessage, aException);
    }

    public static void info(String aMessage, Exception aException){
        if(!isLoggingEnabled()){
            return;
        }

        Log.i(callerTag(), aMessage, aException);
    }

    public static void debug(String tag, String aMessage, Exception aException){
        if(!isLoggingEnabled()){
            return;
        }

        Log.d(tag, aMessage, aException);
    }

    public static void error(String aMessage, Exception aException) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.e(callerTag(), aMessage, aException);
    }

    public static void error(String tag, String aMessage, Exception aException) {
        if( !isLoggingEnabled() ) {
            return;
        }

        Log.e(tag, aMessage, aException);
    }

    /**
     * @return the logging status.
     */
    public static boolean isLoggingEnabled() {
        // Every log method is a no-op until logging is enabled in AppConfig; earlier messages are
        // dropped, not buffered.
        return AppConfig.getInstance().isLoggingEnabled();
    }

    /**
     * Helper method to get the caller.
     *
     * @return the caller name.
     */
    private static String callerTag() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        String method = stackTrace[2].getMethodName();
        String fullClass = stackTrace[2].getClassName();
        // Taking the text after the last dot drops the package. A class with no package gives
        // lastIndexOf -1, so the whole name is kept.
        return fullClass.substring(fullClass.lastIndexOf(".")
                + 1, fullClass.length())
                + " : " + method
                + " : " + stackTrace[2].getLineNumber();
    }

    public interface ResultCallback<T>{
        void onResult(T result);
    }

}
