package com.fenlenix.dynamicengine.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.fenlenix.dynamicengine.provider.ProviderRegistry;
import com.fenlenix.dynamicengine.provider.WebViewProvider;
import com.fenlenix.dynamicengine.security.PermissionRequester;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Manages the left and right drawer menus.
 */
public class DrawerMenuManager {
    /**
     * Enumeration that holds the possible positions for a menu.
     */
    public enum MenuSide {
        left,
        right,
    }

    /**
     * Interface used to notify when a menu was opened or closed.
     */
    public interface MenuListener {
        /**
         * Triggered when a menu is opened.
         * @param menuName - the name of the opened menu. Will be left or right.
         */
        void onMenuOpened(String menuName);

        /**
         * Triggered when a menu is closed.
         * @param menuName - the name of the closed menu. Will be left or right.
         */
        void onMenuClosed(String menuName);
    }

    // Handles the menus.
    private DrawerLayout drawerLayout;

    // Contains all menu views. The drawer layout will be populated with all these views.
    private HashMap<MenuSide, BrowserView> menus = new HashMap<>(2);

    // Used to build the web views that are assigned to the menu.
    private Context context;

    // Provides the opening/closing events.
    private MenuListener listener;

    /**
     * Constructor.
     */
    public DrawerMenuManager(Context context, DrawerLayout layout) {
        this.drawerLayout = layout;
        this.context = context;
        // Drawers start locked closed. The listener from addDrawerListener unlocks the layout in
        // the callback that reports opening and locks it again in the one that reports closing.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // Determines the menu key for a given gravity.
    // @throws NoSuchElementException  in case the gravity is not left or right.
    private MenuSide gravityToSide(int gravity) {
        // Only Gravity.LEFT and Gravity.RIGHT are accepted. Any other value throws, including
        // START and END.
        switch (gravity) {
            case Gravity.LEFT:
                return MenuSide.left;
            case Gravity.RIGHT:
                return MenuSide.right;
            default:
                throw new NoSuchElementException("Invalid gravity for a menu view");
        }
    }

    // Returns the menu key of the given view.
    private String menuKeyOf(View view) {
        // Reads the gravity that registerMenu stored in the layout params. The result is the enum
        // name, "left" or "right", as MenuListener documents.
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) view.getLayoutParams();
        return gravityToSide(params.gravity).toString();
    }

    // Determines the gravity for a given menu position.
    // @throws NoSuchElementException  in case the position is not left or right.
    private int sideToGravity(MenuSide pos) {
        // A null position throws NullPointerException from the enum switch. The default branch is
        // never reached.
        switch (pos) {
            case left:
                return Gravity.LEFT;
            case right:
                return Gravity.RIGHT;
            default:
                throw new NoSuchElementException("Invalid position for the menu.");
        }
    }

    /**
     * Closes the drawers.
     */
    public void closeDrawer() {
        this.drawerLayout.closeDrawers();
    }

    /**
     * Registers a drawer listener to notify when a menu was opened or closed.
     */
    private void addDrawerListener() {
        this.drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawer) {
                super.onDrawerOpened(drawer);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                notifyOpened(drawer);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                notifyClosed(drawerView);
            }
        });
    }

    private void notifyOpened(View drawer) {
        if (listener != null) {
            listener.onMenuOpened(menuKeyOf(drawer));
        }
    }

    private void notifyClosed(View drawer) {
        if (listener != null) {
            listener.onMenuClosed(menuKeyOf(drawer));
        }
    }

    /**
     * Sets the listener for the menu opening/closing events.
     */
    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the menu that was already registered using loadMenu() or registerMenu().
     */
    public void openMenu(MenuSide side) {
        // Only sides stored by registerMenu can be opened; loadMenu also goes through
        // registerMenu.
        if (!this.menus.containsKey(side)) {
            throw new IllegalArgumentException("Impossible to open a menu that was never registered. Ensure the menu is being correctly registered using registerMenu().");
        }

        // The menu page is asked to refresh on every open, before the drawer is shown.
        this.menus.get(side).runJavascript(AppLogger.buildNativeCall("Communicator.refreshPage"));
        this.drawerLayout.openDrawer(sideToGravity(side));
    }

    /**
     * Loads a menu from a given url with the responsibility of handling the requests
     * using the given requestHandler.
     */
    public void loadMenu(MenuSide side, String url, final RequestRouter requestHandler, PermissionRequester permissionRequester) {

        // Menus always use the default provider. There is no lookup in the AppConfig headers,
        // unlike page navigation.
        String webViewCanonicalClass = "DEWebViewProvider";
        WebViewProvider webViewProvider = (WebViewProvider)ProviderRegistry.getInstance().getProvider(webViewCanonicalClass);

        AppLogger.debug("DEProviders.DEWEBVIEW_PROVIDER_NANE", webViewProvider.getViewClass().getCanonicalName());
        final BrowserView webView = webViewProvider.createWebView(this.context);
        webView.setSecurityHandler(permissionRequester);

        // Applies only to API level 15. Other versions keep the default layer type.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            this.drawerLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        PageLoader loader = new PageLoader(this.context, permissionRequester);
        loader.load(webView, url, new PageLoader.PageLoadCallback() {
            @Override
            public void onPageLoaded(LoadedPage page) {
                // The request handler is attached only when the page load callback fires, not when
                // the view is created.
                webView.setRequestHandler(requestHandler);
            }
        });

        // The view is registered at once, before its page has loaded. registerMenu throws if the
        // side is already taken.
        this.registerMenu(side, webView);
    }

    /**
     * Registers a menu on a given position.
     * @throws IllegalArgumentException if the menu is null or the position is already occupied.
     */
    public void registerMenu(MenuSide pos, BrowserView menu) {
        if (menu == null) {
            throw new IllegalArgumentException("The menu must be a non null eleemnt.");
        }

        if (this.menus.containsKey(pos)) {
            throw new IllegalArgumentException("The given position is already occupied by another menu.");
        }

        // Stored before the view is added, so the size check below counts this menu.
        this.menus.put(pos, menu);
        View view = menu.getView();

        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = sideToGravity(pos);
        view.setLayoutParams(params);
        this.drawerLayout.addView(view);

        // The second menu replaces the listener with one that just forwards the event notification.
        if (this.menus.size() == 1) {
            addDrawerListener();
        } else {
            this.drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawer) {
                    super.onDrawerOpened(drawer);
                    notifyOpened(drawer);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    notifyClosed(drawerView);
                }
            });
            // Lock the drawer again.
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }
}
