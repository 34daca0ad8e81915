package com.fenlenix.dynamicengine.view;

import android.content.Context;
import android.view.View;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.location.LocationTracker;
import com.fenlenix.dynamicengine.provider.ProviderRegistry;
import com.fenlenix.dynamicengine.provider.WebViewProvider;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.storage.LocalStorage;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.ArrayList;

/*
 * Keeps the stack of loaded pages and handles the navigation between them.
 */
public class PageNavigator {
    /**
     * Index 0 is the root page. popPage and popUntil never remove it; only reset clears it.
     */
    private final ArrayList<BrowserView> pageStack;
    private final PageLoader pageLoader;
    private final Context context;

    private PageListener listener;
    private PermissionRequester securityHandler;

    /**
     * Ctor.
     */
    public PageNavigator(Context context, PermissionRequester securityHandler) {
        this.securityHandler = securityHandler;
        this.pageLoader = new PageLoader(context, securityHandler);

        this.context = context;
        this.pageStack = new ArrayList<>();
    }

    // Applies the local storage to the given view. Invoked after going back to a page.
    private void applyLocalStorage(BrowserView view) {
        String entries = LocalStorage.getInstance().load();
        // An empty string means nothing is stored, and the page is left untouched.
        if (!entries.equals("")) {
            AppLogger.debug("Setting localstorage: " + entries);
            view.runJavascript(AppLogger.buildNativeCall("DEStorage.setLocalStorage", entries));
        }
    }

    /**
     * Triggers the onPage loaded event.
     */
    private void showPage(LoadedPage page) {

        AppLogger.debug("[NF_14] " + this.getClass().getName() + ".sendNextPageWithResponse called.");
        if (this.listener != null) {
            this.listener.onPageShown(page);
        }
        // The page must carry a view, otherwise this throws.
        page.getView().getView().requestFocus(View.FOCUS_DOWN);
        AppLogger.debug("[NF_15] " + this.getClass().getName() + ".sendNextPageWithResponse done.[NF_15]");

        logPageStack();
    }

    /**
     * Pops the element from stack without showing it. Will not pop the first element
     * of this stack.
     */
    private void popUntil(String pageName) {
        // With fewer than two pages there is nothing above the root to remove.
        if (this.pageStack.size() < 2) {
            return;
        }

        // Remove any page until pageName is found.
        // Will not delete the first page.
        for (int i = this.pageStack.size() - 1; i > 0; i--) {
            // Walks from the top down to index 1 and stops at the first page whose name matches,
            // ignoring case. Example: stack A,B,C,D with "b" removes D and C and leaves A,B. With
            // no match everything but A is removed.
            if (this.pageStack.get(i).getCurrentPage().equalsIgnoreCase(pageName)) {
                break;
            }
            this.pageStack.remove(i);
        }
    }

    private WebViewProvider resolveWebViewProvider(String url) {
        WebViewProvider webViewProvider;
        // The AppConfig headers map the given key to a provider name. Without an entry the default
        // provider is used.
        String webViewCanonicalClass = AppConfig.getInstance().getWebViewProviders().get(url);

        if (webViewCanonicalClass != null) {
            webViewProvider = (WebViewProvider)ProviderRegistry.getInstance().getProvider(webViewCanonicalClass);
            AppLogger.info("use custom webViewProvider", "URL: ->" + url + " -> " + webViewProvider.getViewClass().getName());
        } else {
            webViewCanonicalClass = "DEWebViewProvider";
            webViewProvider = (WebViewProvider)ProviderRegistry.getInstance().getProvider(webViewCanonicalClass);

        }

        return webViewProvider;
    }

    private BrowserView createWebView(PageRequest request) {
        AppLogger.debug("[NF_3] " + this.getClass().getName() + ".loadWebView called");

        WebViewProvider webViewProvider = resolveWebViewProvider(request.getName());

        AppLogger.debug("DEProviders.DEWEBVIEW_PROVIDER_NANE", webViewProvider.getViewClass().getCanonicalName());
        final BrowserView webView = webViewProvider.createWebView(this.context);
        webView.setSecurityHandler(this.securityHandler);

        AppLogger.debug("[NF_10] " + this.getClass().getName() + ".loadWebView webView created. Starting loading page...");

        // showPage runs later, from the load callback. loadNext pushes the view as soon as this
        // method returns.
        this.pageLoader.load(webView, request, new PageLoader.PageLoadCallback() {
            @Override
            public void onPageLoaded(LoadedPage page) {
                AppLogger.debug("[NF_13] " + getClass().getName() + ".loadWebView page loaded.");

                showPage(page);
                AppLogger.debug("[NF_16] " + getClass().getName() + ".loadWebView done.");
            }
        });

        return webView;
    }

    /**
     * Pops the last WebView from the stack.
     */
    private void popPage() {
        // Never removes the last remaining page.
        if (this.pageStack.size() > 1) {
            int index = this.pageStack.size() - 1;
            this.pageStack.remove(index);
        }
    }

    /**
     * @return the last web view from the stack without removing it.
     */
    private BrowserView peekPage() {
        // Null when the stack is empty.
        BrowserView view = null;
        if (this.pageStack.size() > 0) {
            int index = this.pageStack.size() - 1;
            view = this.pageStack.get(index);
        }
        return view;
    }

    // Iterates through the page stack and logs the current page in each element of the stack.
    private void logPageStack() {
        String stackPages = "Page Stack:\n";

        for (BrowserView view : this.pageStack) {
            stackPages += view.getCurrentPage() + "\n";
        }

        AppLogger.debug(stackPages);
    }

    // Public methods

    /**
     * Sets the listener that listens on the PageListener events.
     */
    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * @return true if the page that is currently on front is the root page of this
     *         page stack.
     */
    public boolean isRootPage() {
        // Also true for an empty stack.
        return this.pageStack.size() <= 1;
    }

    /**
     * Loads the next page and pushes it on the page stack.
     */
    public boolean loadNext(PageRequest request) {
        AppLogger.debug("[NF_1] " + this.getClass().getName() + ".loadNext called");

        // Location tracking is released on every forward and back navigation.
        LocationTracker.getInstance().release();
        AppLogger.debug("[NF_2] " + this.getClass().getName() + ".loadNext building webView...");

        BrowserView view;

        // Any exception while creating the view returns false and leaves the stack unchanged.
        try {
            view = createWebView(request);
        } catch (Exception e) {
            AppLogger.error("DENavigationService exception", e);
            return false;
        }
        AppLogger.debug("[NF_17] " + this.getClass().getName() + ".loadNext webView built.");

        // Pushed right away, even if the page is still loading.
        this.pageStack.add(view);
        AppLogger.debug("[NF_18] " + this.getClass().getName() + ".loadNext done.");
        return true;
    }

    /**
     * Navigates back.
     */
    public boolean navigateBack(BackRequest backRequest) {
        // No more pages left.
        if (isRootPage()) {
            return false;
        }

        LocationTracker.getInstance().release();

        // named navigation: pop back to the page with the given name.
        if (backRequest.getName() != null) {
            // Stops if the top of the stack is already the page we want to navigate to.
            if (peekPage() != null && peekPage().getCurrentPage().equalsIgnoreCase(backRequest.getName())) {
                // Returns false and shows nothing when the top page already has the requested
                // name, compared ignoring case.
                return false;
            }

            // When the name is not found, everything above the root is removed and the root is
            // shown.
            popUntil(backRequest.getName());

        } else {
            popPage();
        }

        BrowserView currentView = peekPage();
        if (currentView == null) {
            return false;
        }

        // Restore the local storage entries to the page that is going to be shown.
        applyLocalStorage(currentView);

        // The url stays null and pushed is false, so listeners can tell a back navigation from a
        // new page.
        LoadedPage loadedPage = new LoadedPage();
        loadedPage.setView(currentView);
        loadedPage.setPushed(false);
        loadedPage.setTransition(backRequest.getTransition());

        showPage(loadedPage);

        return true;
    }

    /**
     * Resets the page navigator.
     * Should be invoked when the page stack needs to be reloaded.
     */
    public void reset() {
        // The listener is cleared too, so setListener must be called again after a reset.
        this.listener = null;
        this.pageStack.clear();
    }
}
