package com.fenlenix.dynamicengine.touch;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.utils.DeviceUtils;

import org.json.JSONObject;

/**
 * Utility class with useful methods for simulating touch.
 */
public class TouchUtil {

    /**
     * Simulates a touch on the center of the element provided in the specified
     * service request. The element bounds (in CSS pixels) must be specified in
     * the request data, as follows:
     * 
     * <pre>
     *     {
     *         "left": 10,
     *         "top": 15,
     *         "right": 260,
     *         "bottom": 120
     *     }
     * </pre>
     * 
     * @param view
     *            the view on which to simulate touch
     * @param request
     *            the service request
     */
    public static void tapCenter(View view, ServiceRequest request) {
        long now;
        Integer x, y;

        float density = DeviceUtils.getDensity(view.getContext());
    
        JSONObject requestData = request.getRequestData();
        try {
            // All four bounds are read before any event is sent, so a missing key never leaves an
            // unmatched DOWN.
            float left = requestData.getInt("left") * density;
            float top = requestData.getInt("top") * density;
            float right = requestData.getInt("right") * density;
            float bottom = requestData.getInt("bottom") * density;
    
            // With density 2, left 10 and right 260 become 20 and 520, so x is 270. Top 15 and
            // bottom 120 give y 135.
            x = (int) ((left + right) / 2);
            y = (int) ((top + bottom) / 2);
            now = SystemClock.uptimeMillis();
    
            // DOWN and UP share one timestamp, which makes an instant tap.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
