package com.fenlenix.dynamicengine.assets;

import com.fenlenix.dynamicengine.network.NetworkResponse;
import com.fenlenix.dynamicengine.utils.Version;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to exchange update info between caller and the response handler.
 */
public class UpdateInfo {
    /**
     * The URL that can be used to download to update.
     */
    public String engineUrl;

    /**
     * Whether a newer engine version is available.
     */
    public boolean engineUpdateRequired;

    /**
     * Flag to signify that the engine update is mandatory.
     */
    public boolean forceUpdate;

    /**
     * Whether a newer assets version is available.
     */
    public boolean assetUpdateRequired;

    /**
     * The response text is parsed as JSON and fields are read from res.header. If the header holds
     * "err", or parsing fails, every field keeps its default: a null URL and all flags false. A
     * JSONException is only printed.
     */
    public UpdateInfo(NetworkResponse response, Version availableEngineVersion, Version availableAssetsVersion) {
        try {
            JSONObject serverResponse = new JSONObject(response.getText());

            JSONObject header = serverResponse.getJSONObject("res")
                    .getJSONObject("header");
            if (!header.has("err")){
                engineUrl = header.getString("engineurl");
                Version engineLastVersion = Version.parse(header.getString("enginelastver"));
                Version assetLastVersion = Version.parse(header.getString("assetlastver"));

                if (availableEngineVersion.isOlderThan(engineLastVersion)){
                    engineUpdateRequired = true;

                    // Should the update be forced
                    if (Boolean.parseBoolean(header.getString("force")))
                        forceUpdate = true;
                    else
                        forceUpdate = false;
                }

                // Check for assets version.
                if (availableAssetsVersion.isOlderThan(assetLastVersion))
                    assetUpdateRequired = true;
                else
                    assetUpdateRequired = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
