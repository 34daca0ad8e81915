package com.fenlenix.dynamicengine.deeplink;

import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.PageRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class handles custom protocol delink://
 *
 */
public class CustomProtocolHandler implements DeepLinkHandler {

    private DeepLinkListener listener;

    public CustomProtocolHandler(DeepLinkListener listener) {
        this.listener = listener;
    }

    /**
     * Each pair is cut at its first '=', so "x=a=b" maps x to "a=b". A repeated key keeps its
     * first position in the map but takes the last value.
     */
    public static Map<String, String> parseQuery(String in) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new LinkedHashMap<>();
        String[] pairs = in.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // a parameter without '=' is kept with an empty value
            if (idx < 0) {
                queryPairs.put(URLDecoder.decode(pair, "UTF-8"), "");
                continue;
            }
            queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return queryPairs;
    }

    @Override
    public void handle(BrowserView browserView, String url) {
        AppLogger.debug(getClass().getCanonicalName(), "handle called with url " + url);
        String[] urlParts = url.split("delink://", 2);
        String protocol = urlParts[1];
        // Splitting on every '?' means any text after a second '?' is left out of the query.
        String[] protocolParts = protocol.split("\\?");
        String pageName = protocolParts[0];
        JSONObject data;
        try {
            if (protocolParts.length > 1 && protocolParts[1] != null && !protocolParts[1].isEmpty()) {
                Map<String, String> queryParams = parseQuery(protocolParts[1]);
                data = new JSONObject(queryParams);
            } else {
                // With no query, or an empty one after '?', the page id is the empty JSON object.
                data = new JSONObject("{}");
            }
            PageRequest pageRequest = new PageRequest();
            pageRequest.setLabel(pageName);
            pageRequest.setName(pageName);
            pageRequest.setPageId(data.toString());
            listener.onDeepLink(pageRequest);
        } catch (Exception e) {
            AppLogger.error("DELinkCustomProtocol.handle exception", e);
        }


    }

    @Override
    public boolean canHandle(String url) {
        return url != null && listener != null && url.startsWith("delink://");
    }

}
