package com.fenlenix.dynamicengine.assets;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.Version;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Builds the request messages for the asset server and reads their responses
 */
public class ServerMessages {

    private static String opAppCheck = "appcheck";
    private static String opAssetDownload = "assetdld";
    private static String domainName = "Default";
    private static String appName = "fenlenix";
    private static String serviceName = "appcont";

    /**
     * Create the preformatted message our engine sends to the server to download assets.
     *
     * @param asset_ver asset version
     * @return string representation of the json message
     */
    public static String buildDownloadRequest(Version asset_ver) {
        String asset_ver_string = asset_ver.format();

        String assetInfo = "\"asset\":\"" + AppConfig.getInstance().getAssetBundleName() + "\"," +
                "\"assetver\":\"" + asset_ver_string + "\"";

        return "{\"req\":{\"dom\":\"" + domainName + "\", \"app\":\"" + appName + "\", \"srv\":\"" + serviceName + "\",\"op\":\"" + opAssetDownload + "\",\"header\":{" + assetInfo + "}}}";
    }

    /**
     * Create the preformatted message our engine sends to the server to check
     * for asset updates and compatibility with the current build.
     *
     * @param engine_ver engine version
     * @param asset_ver  asset version
     * @return String Representation of the message
     */
    public static String buildAppCheckRequest(Version engine_ver, Version asset_ver) {
        String asset_ver_string = asset_ver.format();
        String engine_ver_string = engine_ver.format();

        String assetInfo = "\"engine\":\"" + AppConfig.getInstance().getEngineName() + "\"," +
                "\"enginever\":\"" + engine_ver_string + "\"," +
                "\"asset\":\"" + AppConfig.getInstance().getAssetBundleName() + "\"," +
                "\"assetver\":\"" + asset_ver_string + "\"";

        return "{\"req\":{\"dom\":\"" + domainName + "\", \"app\":\"" + appName + "\", \"srv\":\"" + serviceName + "\",\"op\":\"" + opAppCheck + "\",\"header\":{" + assetInfo + "}}}";
    }

    /**
     * Since assets request will return a stream embedded inside a response, method will extract the JSONObject header,
     * parse it and return it
     *
     * @param in input stream
     * @return json
     */
    public static JSONObject readJsonHeader(InputStream in) {

        ByteArrayOutputStream textWriter = new ByteArrayOutputStream();
        JSONObject object = null;
        int opened, closed;
        closed = opened = 0;

        // Read until the first opening brace has been balanced by closing braces
        do {
            int read = 0;
            try {
                read = in.read();
            } catch (IOException e1) {
                e1.printStackTrace();
                AppLogger.info("Failure while reading assets network stream.", e1);
                return null;
            }

            if (read == -1) {
                break;
            }

            char c = (char) read;
            if (c == '{') {
                opened++;
            } else if (c == '}') {
                closed++;
            }

            textWriter.write(read);

        } while (opened == 0 || opened != closed);

        String jsonObjText = new String(textWriter.toByteArray(), StandardCharsets.UTF_8);

        try {
            object = new JSONObject(jsonObjText);
        } catch (JSONException e1) {
            e1.printStackTrace();
            AppLogger.info("Failure while reading asset json header. String parsed was: " + jsonObjText, e1);
            return null;
        }

        return object;
    }
}
