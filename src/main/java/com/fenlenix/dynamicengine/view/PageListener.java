/*
 * Lets PageNavigator report each shown page, whether newly pushed or reached by going back.
 */
package com.fenlenix.dynamicengine.view;

public interface PageListener {
	void onPageShown(LoadedPage loadedPage);
}
