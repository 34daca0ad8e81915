/*
 * Receives the JSON result or JSON error of a rating operation.
 */
package com.fenlenix.dynamicengine.rating;

import org.json.JSONObject;

public interface RatingCallback {
  void onSuccess(JSONObject response);

  void onError(JSONObject error);
}
