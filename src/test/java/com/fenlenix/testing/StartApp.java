package com.fenlenix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app the way Android does (EngineStarter as the
 * Application, the launcher DESplashActivity), against the bank server replacement, plays the first
 * page's two bridge calls and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final RunningApp running = new RunningApp();

    @Test
    public void start() {
        AppDriver app = running.start();
        System.out.println("Server:        " + running.server.url() + " (requests: " + running.server.requests().size() + ")");
        System.out.println("Page loaded:   " + shadowOf(app.webView(app.page())).getLastLoadedUrl());
        for (String call : app.calls()) {
            System.out.println("Page received: " + call);
        }
        System.out.println("Visible views:");
        print(app.activity().getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getName() + id);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
