/*
 * Receives each request built from a deep link, such as CustomProtocolHandler's page requests.
 */
package com.fenlenix.dynamicengine.deeplink;

import com.fenlenix.dynamicengine.view.NamedRequest;

public interface DeepLinkListener {

    void onDeepLink(NamedRequest namedRequest);

}
