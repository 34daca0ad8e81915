/*
 * Looks for a VPN tunnel among the network interfaces and shows a blocking error dialog. As with
 * the proxy check, initialize creates the single instance and getInstance throws until then. A
 * static dialog reference keeps at most one dialog open across instances.
 */
package com.fenlenix.dynamicengine.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.fenlenix.dynamicengine.bridge.AppConfig;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class VpnDetector {

    private static VpnDetector instance;

    private Context context;

    private static AlertDialog dialog;

    private VpnDetector(Context aContext) {
        if (aContext == null) {
            throw new IllegalArgumentException("Cannot initialize VPNDetector. The context parameter needs to be non null.");
        }
        context = aContext;
    }

    public static VpnDetector getInstance() {
        if (instance == null) {
            throw new IllegalStateException("VPN Detector not initialized. Call initialize().");
        }
        return instance;
    }

    public static void initialize(Context aContext) {
        // Each call replaces the instance and the context it uses.
        instance = new VpnDetector(aContext);
    }

    public boolean isVpnActive() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && networkInterface.getInterfaceAddresses().size() != 0) {
                    // Only an interface named exactly tun0 that is up and has at least one address
                    // counts. A tunnel under any other name, such as tun1, gives false.
                    if (networkInterface.getName().equals("tun0")) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SocketException e) { //In doubt, block loading
            e.printStackTrace();
            return true;
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showDialog() {

        // Dismissing an earlier dialog first keeps at most one on screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        String title;
        String message;

        // A nonzero getVpnMessageResId is a string resource id for the message and a nonzero
        // getVpnTitleResId one for the title. Zero keeps the built-in text.
        if (AppConfig.getInstance().getVpnMessageResId() != 0) {
            message = context.getResources().getString(AppConfig.getInstance().getVpnMessageResId());
        } else {
            message = "This application cannot be loaded if a vpn is set on the device.";
        }

        if (AppConfig.getInstance().getVpnTitleResId() != 0) {
            title = context.getResources().getString(AppConfig.getInstance().getVpnTitleResId());
        } else {
            title = "Error";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        // Not cancelable, so only dismissDialog closes it.
        builder.setCancelable(false);
        dialog = builder.show();
    }
}
