/*
 * Fires a DomEvent in a browser view by running the event's script followed by
 * document.dispatchEvent(event). Any exception is logged rather than passed to the caller.
 */
package com.fenlenix.dynamicengine.handlers;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;

public class EventPublisher {
    public static void publishEvent(BrowserView browser, DomEvent event) {
        try {
            // The extra leading semicolon only adds an empty statement, because toScript already
            // ends each statement with one.
            String domEventScript = event.toScript()
                    .concat(";document.dispatchEvent(event)");

            browser.runJavascript(domEventScript);

        } catch (Exception e) {
            AppLogger.error("publishEventOnDOM exception", e);
        }
    }
}
