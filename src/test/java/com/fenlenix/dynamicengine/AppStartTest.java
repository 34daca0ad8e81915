package com.fenlenix.dynamicengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fenlenix.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheFirstPageAndAnswersItsBridgeCalls() {
        AppDriver app = new AppDriver().start();

        String url = shadowOf(app.webView(app.page())).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/files/DEAssets/index.html"));
        List<String> calls = app.calls();
        assertTrue(calls.get(0), calls.get(0).startsWith("initApp(, {\"isRooted\":false"));
        assertEquals("Communicator.setModel(GOOGLE|robolectric|15)", calls.get(1));
        assertEquals("Communicator.appStarted()", calls.get(2));
        assertEquals("Communicator.onPagePresented()", calls.get(3));
        DEMainActivity main = app.activity();
        assertEquals(View.GONE, main.findViewById(R.id.main_activity_splash_image).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_activity_flipper).getVisibility());
    }
}
