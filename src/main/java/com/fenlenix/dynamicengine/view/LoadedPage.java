package com.fenlenix.dynamicengine.view;

/**
 * This is a wrapper of webView so when the callback of loaded page
 * is called the callback can distinguish if the webView was pushed on the stack
 * or it was used to replace the elements in the stack.
 */
public class LoadedPage {
    /**
     * Set to false by PageNavigator.navigateBack, where a view already on the stack is shown
     * again.
     */
    private boolean pushed;
    private String transition;

    private BrowserView view;
    /**
     * Null with the no-argument constructor, which is the one used for back navigation.
     */
    private String url = null;

    /**
     * Ctor.
     */
    public LoadedPage() {
        // Leaves url null; see getUrl.
        this.url = null;
    }

    /**
     * Ctor.
     */
    public LoadedPage(String url) {
        this.url = url;
    }

    public BrowserView getView() {
        return view;
    }

    public void setView(BrowserView view) {
        this.view = view;
    }

    public void setTransition(String transition) {
        this.transition = transition;
    }

    public void setPushed(boolean pushed) {
        this.pushed = pushed;
    }

    public boolean isPushed() {
        return pushed;
    }

    /**
     * @return the id of the transition that shows the page.
     */
    public String getTransition() {
        return transition;
    }

    /**
     * @return the url that was requested for this page. This might be null.
     */
    public String getUrl() {
        return url;
    }
}
