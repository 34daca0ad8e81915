/*
 * Holds the rating status both in memory and in private SharedPreferences, loading it once when
 * the singleton is created. Every status change goes through applyStatus, which updates the field
 * and commits the preference, so the two agree across restarts. canRequireFeedback answers true
 * only while the status is NEVER_ASKED. sendRequest forwards FeedbackRequests to the
 * ServiceGateway set through setRequestHandler and maps its listener onto RatingCallback.
 */
package com.fenlenix.dynamicengine.rating;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenlenix.dynamicengine.network.NetworkResponse;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.network.ServiceError;
import com.fenlenix.dynamicengine.network.ServiceGateway;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingStore implements RatingActions {
  private static RatingStore instance;
  SharedPreferences preferences;
  private RatingBridge.RatingStatus status;
  private ServiceGateway requestHandler;

  /**
   * The context is used only on the first call, to open the preferences; later arguments are
   * ignored.
   */
  public static synchronized RatingStore getInstance(Context applicationContext) {

    if (instance == null) {
      instance = new RatingStore();
      instance.loadStatus(applicationContext);
    }
    return instance;
  }

  private void recordError(ServiceError error) {
  }

  private void recordResponse(JSONObject jsonObject) {
  }

  private void loadStatus(Context context) {
    preferences = context.getSharedPreferences("DERatingPreferences", Context.MODE_PRIVATE);
    // With no stored value getString returns null, fromValue finds no match, and the status falls
    // back to NEVER_ASKED.
    this.status = RatingBridge.RatingStatus.fromValue(preferences.getString("ratingStatus", null));
    if (status == null) {
      this.status = RatingBridge.RatingStatus.NEVER_ASKED;
    }
  }

  private boolean isNeverAsked(RatingBridge.RatingStatus status) {
    return (status == RatingBridge.RatingStatus.NEVER_ASKED);
  }

  private void saveStatus(RatingBridge.RatingStatus status) {
    // commit writes synchronously, so the value is stored when applyStatus returns; a null status
    // removes the key instead of storing a value.
    @SuppressLint("CommitPrefEdits") SharedPreferences.Editor
        editor = status == null ? preferences.edit().remove("ratingStatus") : preferences.edit().putString("ratingStatus", status.getValue());
    editor.commit();
  }

  /**
   * Null is held in memory as NEVER_ASKED while the key is removed from storage; a later reload
   * also yields NEVER_ASKED, so both agree.
   */
  public void applyStatus(RatingBridge.RatingStatus status) {
    this.status = (status == null) ? RatingBridge.RatingStatus.NEVER_ASKED : status;
    saveStatus(status);
  }

  @Override
  public void updateFeedbackStatus(RatingBridge.RatingStatus newStatus, RatingCallback callback) {
    // Captured before applyStatus so the reply can show the change, for example
    // {"oldStatus":"NEVER_ASKED","newStatus":"SENT"}.
    RatingBridge.RatingStatus oldStatus = this.status;
    applyStatus(newStatus);
    JSONObject inner = new JSONObject();
    try {
      inner.put("oldStatus", (oldStatus == null) ? RatingBridge.RatingStatus.NEVER_ASKED.getValue() : oldStatus.getValue());
      inner.put("newStatus", this.status.getValue());
    } catch (Exception e) {
      AppLogger.error(getClass().getCanonicalName() + ".updateFeedbackStatus", e);
    }
    // Called even if building the JSON failed, in which case the object may hold fewer keys.
    callback.onSuccess(inner);
  }

  @Override
  public void sendRequest(FeedbackRequest request, final RatingCallback callback) {
    if (request == null) {
      callback.onError(RatingError.INVALID_PARAMETER.toJson());
      return;
    }

    // setRequestHandler must have been called before a non-null request reaches this point.
    requestHandler.send(request, new ResponseListener() {
      @Override
      public void onError(ServiceError error, RequestInfo requestInfo) {
        recordError(error);
        JSONObject result = new JSONObject();
        try {
          // These are the errorCode and errorMessage keys that RatingBridge.parseError reads.
          result.put("errorCode", error.getErrorCode());
          result.put("errorMessage", error.getMessage());

        } catch (Exception ex) {
          AppLogger.error("HandleErrorResult exception", ex);
        }

        callback.onError(result);
      }

      @Override
      public void onResponse(NetworkResponse response, RequestInfo requestInfo) {
        JSONObject result = response.getJson();
        recordResponse(result);
        callback.onSuccess(response.getJson());
      }
    });
  }

  @Override
  public void setRequestHandler(ServiceGateway service) {
    this.requestHandler = service;
  }

  @Override
  public void canRequireFeedback(BridgeRequest request, RatingCallback callback) {
    JSONObject response = new JSONObject();

    try {
      // For example true for NEVER_ASKED, and false once the status is OK, SENT or DECLINED.
      response.put("result", isNeverAsked(this.status));
      callback.onSuccess(response);
    } catch (JSONException e) {
      AppLogger.error(getClass().getCanonicalName() + ".canRequireFeedback", e);
      callback.onError(response);
    }
  }

  @Override
  public void openInStore(Context context) {
    String appPackage = context.getPackageName();
    try {
      // The market URI opens the store app; when no activity handles it, the web store page opens
      // instead. The status becomes OK after whichever launch succeeds; if the fallback also
      // throws, the exception propagates and the status stays unchanged.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
    } catch (ActivityNotFoundException exception) {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
    }
    applyStatus(RatingBridge.RatingStatus.OK);
  }

  @Override
  public void setStatus(RatingBridge.RatingStatus status) {
    applyStatus(status);
  }

}
