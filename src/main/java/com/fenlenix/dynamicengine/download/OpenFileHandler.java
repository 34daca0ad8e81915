/*
 * Opens a downloaded file in another app when the page asks, and reports back whether that worked.
 * It reads the tag and the downloadDetails object of the same shape that a successful download
 * payload carries. It then asks FileOpener to launch an activity for the file and its content
 * type. Either a success payload or the CANNOT_OPEN_FILE error goes to the page's
 * _openFileCompleted callback.
 */
package com.fenlenix.dynamicengine.download;

import android.content.Context;

import com.fenlenix.dynamicengine.filesystem.FileOpener;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.JsonUtils;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.io.File;

import org.json.JSONObject;

public class OpenFileHandler implements RequestRouter.RequestHandler {

    /**
     * Used to launch the viewing activity; supplied once at construction, not taken from the view
     * of each request.
     */
    private Context context;
    
    public OpenFileHandler(Context context) {
        this.context = context;
    }
    
    @Override
    public void onRequest(BridgeRequest request, BrowserView browserView) {
        JSONObject param = request.getJsonParam(0);
        String downloadTag = JsonUtils.getMandatoryString(param, "downloadTag");
        JSONObject downloadDetails = JsonUtils.getMandatoryJSONObject(param, "downloadDetails");
        String filePath = JsonUtils.getMandatoryString(downloadDetails, "filePath");
        String contentType = JsonUtils.getMandatoryString(downloadDetails, "contentType");
        File file = new File(filePath);
        // A missing file is only logged; the open attempt still goes ahead, and its result decides
        // the payload.
        if (!file.exists()) {
            AppLogger.warn("The file to open does not exist");
        }
        FileOpener opener = new FileOpener();
        JSONObject result = null;
        AppLogger.debug("Opening: " + file.toString() + " mimeType: " + contentType);
        boolean activityLaunched = opener.tryOpenFile(this.context, file, contentType);
        if (activityLaunched) {
            AppLogger.debug("Activity launched");
            // Echoes the same downloadDetails shape the page received when the download finished.
            result = DownloadMessages.success(downloadTag, filePath, contentType);
        }else {
            AppLogger.debug("No activity to open file");
            result = DownloadMessages.cannotOpenFile(downloadTag);
        }
        String js = AppLogger.buildNativeCall("DEFileDownloadService._openFileCompleted", new String[]{result.toString()});
        browserView.runJavascript(js);
        
    }

}
