package com.fenlenix.dynamicengine.deeplink;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for finding the correct deep links handlers
 */
public class DeepLinkRegistry {

    /**
     * Process-wide singleton; handlers are tried in the order they were registered.
     */
    private static DeepLinkRegistry instance;
    private List<DeepLinkHandler> handlers = new ArrayList<>();

    private DeepLinkRegistry() {
    }

    public static synchronized DeepLinkRegistry getInstance() {
        if (instance == null) instance = new DeepLinkRegistry();
        return instance;
    }

    /**
     * Finds the correct deep link handler given a url
     * @param url The deep link url
     * @return - The correct deep link handler
     */
    public DeepLinkHandler findHandler(String url) {
        // The first handler whose canHandle returns true wins. The result is null when none match,
        // including when nothing is registered.
        for (DeepLinkHandler handler : handlers) {
            if (handler.canHandle(url))
                return handler;
        }
        return null;
    }

    /**
     * Registers a deep link handler
     * @param handler - The correct deep link handler
     */
    public void register(DeepLinkHandler handler) {
        // Duplicates are kept, so registering a handler twice adds it twice.
        handlers.add(handler);
    }

    /**
     * Removes a deep link handler registered before
     * @param handler - The handler to remove
     */
    public void unregister(DeepLinkHandler handler) {
        handlers.remove(handler);
    }

}
