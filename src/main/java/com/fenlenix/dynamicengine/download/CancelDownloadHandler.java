/*
 * Handles a bridge request to cancel a download. It reads the mandatory downloadTag from the first
 * JSON parameter and asks the shared registry to cancel the task registered under that tag; a tag
 * with no running task is ignored.
 */
package com.fenlenix.dynamicengine.download;

import com.fenlenix.dynamicengine.utils.JsonUtils;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import org.json.JSONObject;

public class CancelDownloadHandler implements RequestRouter.RequestHandler {

    private String getDownloadTag(BridgeRequest request) {
        JSONObject param = request.getJsonParam(0);
        return JsonUtils.getMandatoryString(param, "downloadTag");
    }
    
    @Override
    public void onRequest(BridgeRequest request, BrowserView browserView) {
        String downloadTag = getDownloadTag(request);
        DownloadRegistry.getInstance().cancelTask(downloadTag);
    }
}
