/*
 * Builds the server requests that report rating outcomes. Each factory reads "requestData" and its
 * "info" object from the bridge request's first JSON parameter. It wraps a fixed app, domain,
 * service and operation with the session id, and fills a header with rating fields plus app,
 * engine and asset versions through fillHeader. The result is serialized as {"req": {...}} and
 * handed to ServerRequest with a null action. Any parsing or JSON failure is logged and the
 * factory returns null, which RatingStore.sendRequest reports as an INVALID_PARAMETER error.
 */
package com.fenlenix.dynamicengine.rating;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.bridge.EnginePreferences;
import com.fenlenix.dynamicengine.network.ServerRequest;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.Version;
import com.fenlenix.dynamicengine.view.BridgeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest extends ServerRequest {

  public FeedbackRequest(String action, String data, boolean requiresAttach) {
    super(action, data, requiresAttach);
  }

  public static FeedbackRequest createFeedbackRequest(BridgeRequest bridgeRequest, Context context) {
    try {
      JSONObject params = bridgeRequest.getJsonParam(0).getJSONObject("requestData");
      JSONObject info = params.getJSONObject("info");

      JSONObject req = new JSONObject();
      req.put("app", "sampleapp");
      req.put("dom", "Default");
      req.put("srv", "feedback");
      req.put("op", "appRating");
      req.put("sid", info.getString("sid"));
      JSONObject header = new JSONObject();
      // A missing "appRating" becomes the number 0 here, while the status and decline requests
      // send the string "-1".
      header.put("appRating", params.optInt("appRating"));
      header.put("feedbackMessage", params.optString("feedbackMessage", ""));
      header.put("type", "NEGATIVE");
      header.put("status", RatingBridge.RatingStatus.SENT.getValue());

      fillHeader(header, context, info);
      req.put("header", header);

      JSONObject send = new JSONObject();
      send.put("req", req);
      return new FeedbackRequest(null, send.toString(), false);
    } catch (Exception e) {
      AppLogger.error("Exception in UserRatingRequest.createFeedbackRequest", e);
    }

    return null;
  }

  /**
   * Falls back to an empty string when the package lookup fails, so fillHeader still has a value
   * to parse.
   */
  private static String getAppVersion(Context context) {
    PackageInfo info = null;
    try {
      info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return (info != null) ? info.versionName : "";
  }

  /**
   * Keeps only the exact, case-sensitive values "NEGATIVE" and "POSITIVE"; for example "negative",
   * "" or a missing type all become "UNKNOWN".
   */
  private static String sanitizeType(String type) {
    return (!"NEGATIVE".equals(type) && !"POSITIVE".equals(type)) ? "UNKNOWN" : type;
  }

  /**
   * The asset version comes from the stored "current asset version" when the asset manager is
   * enabled, and from AppConfig otherwise. The info fields are read with getString, so a missing
   * one throws JSONException up to the calling factory, which then returns null.
   */
  private static void fillHeader(JSONObject header, Context context, JSONObject info) throws JSONException {
    Version appVersion = Version.parse(getAppVersion(context));
    Version assetVersion =
        AppConfig.getInstance().isAssetManagerEnabled() ? EnginePreferences.getInstance().getVersion("current asset version") : AppConfig.getInstance().getVersion();

    header.put("appVer", appVersion.format());
    header.put("engine", AppConfig.getInstance().getEngineName());
    header.put("assetVer", assetVersion.format());
    if (info != null) {
      header.put("app", info.getString("app"));
      header.put("dom", info.getString("dom"));
      header.put("user", info.getString("user"));
      header.put("devApiModel", info.getString("devApiModel"));
    }
  }

  /**
   * Reports that the user was sent to the store: rating "-1", type POSITIVE and status OK.
   */
  public static FeedbackRequest createOkStatusRequest(BridgeRequest bridgeRequest, Context context) {
    try {
      JSONObject params = bridgeRequest.getJsonParam(0).getJSONObject("requestData");
      JSONObject info = params.getJSONObject("info");

      JSONObject req = new JSONObject();
      req.put("app", "sampleapp");
      req.put("dom", "Default");
      req.put("srv", "feedback");
      req.put("op", "appRating");
      req.put("sid", info.getString("sid"));
      JSONObject header = new JSONObject();
      header.put("appRating", "-1");
      header.put("status", RatingBridge.RatingStatus.OK.getValue());
      header.put("type", "POSITIVE");

      fillHeader(header, context, info);
      req.put("header", header);

      JSONObject send = new JSONObject();
      send.put("req", req);
      return new FeedbackRequest(null, send.toString(), false);
    } catch (Exception e) {
      AppLogger.error("Exception in UserRatingRequest.createOKStatusRequest", e);
    }

    return null;
  }

  /**
   * Reports a declined prompt with status DECLINED and the caller's type after sanitizeType has
   * reduced it.
   */
  public static FeedbackRequest createDeclineRequest(BridgeRequest bridgeRequest, Context context) {
    try {
      JSONObject params = bridgeRequest.getJsonParam(0).getJSONObject("requestData");
      JSONObject info = params.getJSONObject("info");

      JSONObject req = new JSONObject();
      req.put("app", "sampleapp");
      req.put("dom", "Default");
      req.put("srv", "feedback");
      req.put("op", "appRating");
      req.put("sid", info.getString("sid"));
      JSONObject header = new JSONObject();
      header.put("appRating", "-1");
      header.put("type", sanitizeType(params.optString("type")));
      header.put("status", RatingBridge.RatingStatus.DECLINED.getValue());

      fillHeader(header, context, info);
      req.put("header", header);

      JSONObject send = new JSONObject();
      send.put("req", req);
      return new FeedbackRequest(null, send.toString(), false);
    } catch (Exception e) {
      AppLogger.error("Exception in UserRatingRequest.createDeclineStatusRequest", e);
    }

    return null;
  }

}
