/*
 * Runs one handshake on an AsyncTask background thread and hands the result to its callback when
 * done. doHandshake checks connectivity, then takes the server public key from the HandshakeInfo
 * or fetches it along with its key pair id, algorithm and format. It then generates a random
 * 256-bit AES key, encrypts it with RSA and sends it in a key exchange request. The reply carries
 * two AES keys, one for requests and one for responses, each encrypted under the client key with
 * its own IV, plus a convid header; these go into the HandshakeResult. The fields carry values
 * from the fetch step into later checks, and an AsyncTask can run only once, so each handshake
 * uses a new instance.
 */
package com.fenlenix.dynamicengine.handshake;

import android.os.AsyncTask;
import android.util.Base64;

import com.fenlenix.dynamicengine.network.ConnectivityChecker;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.UserAgent;

import app.io.StreamUtils;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import com.fenlenix.dynamicengine.network.handshake.request.HandshakeRequestFactory;

public class HandshakeTask extends AsyncTask {
    private String serverUrl = null;
    private HttpClient httpClient = null;
    private HandshakeCallback callback = null;
    private String keyPairId = null;
    private String publicKeyAlgo = null;
    private String publicKeyFormat = null;
    /**
     * Header of an error reply from the public key fetch, returned with UNABLE_TO_RETRIEVE_PUB_KEY
     * so the client can build a server error from its err and msg fields.
     */
    private JSONObject errorResponse;

    public HandshakeTask(HttpClient httpClient, String serverUrl, HandshakeCallback callback) {
        this.httpClient = httpClient;
        this.serverUrl = serverUrl;
        this.callback = callback;
    }

    interface HandshakeCallback {
        void onHandshakeResult(HandshakeResult result);
    }

    /**
     * Sends the key pair id, the RSA-encrypted client AES key and the RSA transformation name,
     * then builds the result from the reply header. An err field yields INVALID_KEY_PAIR for the
     * invalid key pair id code and SEND_ENCODED_KEY_ERROR for any other. A null entity, missing
     * fields, a missing convid header or any other exception yields GENERIC_ERROR.
     */
    private HandshakeResult performKeyExchange(String keyPairId, String b64EncodedEncryptedAESKey, SecretKey aesKey, HandshakeInfo handshakeInfo) {
        HandshakeResult handshakeResult = new HandshakeResult();
        HttpPost request = HandshakeRequestFactory.createHttpPost(HandshakeRequestFactory.createGetEncryptionKeysRequest(keyPairId, b64EncodedEncryptedAESKey, transformationFor(handshakeInfo.getProtocolVersion())), serverUrl);
        setUserAgent(request);
        InputStream is = null;
        JSONObject headerResponse = null;
        String convRequestKey;
        String encryptedRequestAESKey;
        String requestAESKeyParamSpec;
        String encryptedResponseAESKey;
        String responseAESKeyParamSpec;
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                is = entity.getContent();
                String content = IOUtils.toString(is, "utf-8");
                JSONObject jsonResponse = new JSONObject(content);
                // getJSONObject throws when res or header is absent, and the catch below turns
                // that into GENERIC_ERROR.
                headerResponse = jsonResponse.getJSONObject("res").getJSONObject("header");

                String errValue = headerResponse.optString("err", null);
                if (errValue != null) {
                    AppLogger.error("An error has occured", content);
                    if ("E:E2E_INVALID_KEY_PAIR_ID".equalsIgnoreCase(errValue)) {
                        return HandshakeResult.create(HandshakeResult.HandshakeError.INVALID_KEY_PAIR);
                    } else {
                        return HandshakeResult.create(HandshakeResult.HandshakeError.SEND_ENCODED_KEY_ERROR);
                    }
                }
                encryptedRequestAESKey = headerResponse.getString("rkenckey");
                requestAESKeyParamSpec = headerResponse.getString("rkparamspec");
                encryptedResponseAESKey = headerResponse.getString("rrkenckey");
                responseAESKeyParamSpec = headerResponse.getString("rrkparamspec");

                convRequestKey = response.getFirstHeader("convid").getValue();

                //decode the received aes keys
                SecretKey receivedRequestAESKey = decryptKeyAES(aesKey, requestAESKeyParamSpec, encryptedRequestAESKey);
                SecretKey receivedResponseAESKey = decryptKeyAES(aesKey, responseAESKeyParamSpec, encryptedResponseAESKey);
                // decryptKeyAES returns null instead of throwing, so if either key fails to
                // decrypt, the handshake ends with GENERIC_ERROR.
                if (receivedRequestAESKey == null || receivedResponseAESKey == null) {
                    return HandshakeResult.create(HandshakeResult.HandshakeError.GENERIC_ERROR);
                }

                handshakeResult.setKeys(receivedRequestAESKey, receivedResponseAESKey);
                handshakeResult.setConversationId(convRequestKey);
            } else {
                return HandshakeResult.create(HandshakeResult.HandshakeError.GENERIC_ERROR);
            }
        } catch (Exception e) {
            AppLogger.error("Something went wrong during a server request, request dropped.", e);
            return HandshakeResult.create(HandshakeResult.HandshakeError.GENERIC_ERROR);
        } finally {
            // Closes the stream on every path, including the early error returns.
            StreamUtils.closeQuietly(is);
        }
        return handshakeResult;
    }

    /**
     * V1 gives RSA/None/NoPadding; V2 or any other value, null included, gives
     * RSA/None/PKCS1Padding. The same string is used for local encryption and is sent to the
     * server in the key exchange.
     */
    private static String transformationFor(ProtocolVersion version) {
        return String.format("%s/%s/%s", "RSA", "None",
                (version == ProtocolVersion.V1) ? "NoPadding" : "PKCS1Padding");
    }

    /**
     * On success, also records the key pair id, algorithm and format in fields for doHandshake to
     * check. Returns null on an err field (saving the header in errorResponse), on a null entity,
     * or on any exception.
     */
    private PublicKey fetchServerPublicKey() {
        HttpPost request = HandshakeRequestFactory.createHttpPost(HandshakeRequestFactory.createGetPublicKeyRequest(), serverUrl);
        setUserAgent(request);
        InputStream is = null;
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                is = entity.getContent();

                String content = IOUtils.toString(is, "utf-8");

                JSONObject jsonResponse = new JSONObject(content);
                JSONObject headerResponse = jsonResponse.getJSONObject("res").getJSONObject("header");

                if (headerResponse != null && headerResponse.optString("err", null) == null) {

                    String encodedPublicKey = headerResponse.getString("pubcertbytes");
                    // Replaces the id taken from HandshakeInfo in doHandshake, so the key exchange
                    // and the stored result use the freshly fetched id.
                    keyPairId = headerResponse.getString("kpid");
                    publicKeyAlgo = headerResponse.getString("pubcertalgo");
                    publicKeyFormat = headerResponse.getString("pubcertformat");

                    byte[] b64EncodedPubKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(b64EncodedPubKey);
                    return keyFactory.generatePublic(pubKeySpec);
                } else {
                    AppLogger.error("An error has occurred", content);
                    errorResponse = normalizeHeader(headerResponse);
                    return null;
                }
            }
        } catch (Exception e) {
            AppLogger.error("Something went wrong during a server request, request dropped.", e);
        } finally {
            StreamUtils.closeQuietly(is);
        }
        return null;
    }

    /**
     * Decrypts a server-sent key with AES in CBC mode under the client key, using the Base64 IV
     * from keyParamSpec; the plaintext bytes become a new AES key. Returns null on any error.
     */
    private SecretKey decryptKeyAES(SecretKey clientKey, String keyParamSpec, String encryptedKey) {
        SecretKey decodedKey;
        try {
            Cipher keyDecipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            byte[] keyIV = Base64.decode(keyParamSpec, Base64.DEFAULT);
            byte[] encryptedKeyFromServer = Base64.decode(encryptedKey, Base64.DEFAULT);
            keyDecipher.init(Cipher.DECRYPT_MODE, clientKey, new IvParameterSpec(keyIV));
            decodedKey = new SecretKeySpec(keyDecipher.doFinal(encryptedKeyFromServer), "AES");
        } catch (Exception e) {
            AppLogger.error("decryptKeyAES exception", e);
            return null;
        }
        return decodedKey;
    }

    /**
     * Returns its argument unchanged, null included.
     */
    private JSONObject normalizeHeader(JSONObject o){
        if(o == null){
            return null;
        }else {
            return o;
        }
    }

    /**
     * A missing user agent, or an error while getting it, only skips the header; the request is
     * still sent.
     */
    private void setUserAgent(HttpUriRequest request) {
        try {
            String userAgentHeaderValue = UserAgent.getUserAgent();
            if (null != userAgentHeaderValue) {
                request.setHeader("User-Agent", userAgentHeaderValue);
            }
        } catch (Exception ex) {
            AppLogger.error("Unable to get User-Agent header value: " + ex.getMessage());
        }
    }

    protected HandshakeResult doHandshake(HandshakeInfo... handshakeInfoArray) {

        // Get internet connectivity info
        ConnectivityChecker connectivityChecker = ConnectivityChecker.getInstance();
        boolean isOnLine = connectivityChecker.isConnected();

        // explicit return here if we aren't connected to the internet at all
        if (!isOnLine) {
            // Checked first so that no request is attempted offline; the client maps this error to
            // its own NOT_CONNECTED_TO_INTERNET code.
            return HandshakeResult.create(HandshakeResult.HandshakeError.NOT_CONNECTED_TO_INTERNET);
        }

        // Only the first element of the array is used.
        HandshakeInfo handshakeInfo = handshakeInfoArray[0];


        //get pubKey
        PublicKey serverPublicKey = handshakeInfo.getPublicKey();
        keyPairId = handshakeInfo.getIdentifier();

        // The algorithm and format checks below apply only to a fetched key; a stored key is used
        // as it is.
        if (serverPublicKey == null) {
            //get server public key
            serverPublicKey = fetchServerPublicKey();

            if (serverPublicKey == null) {
                AppLogger.error("Unable to retrieve server public key");
                return HandshakeResult.createWithResponse(HandshakeResult.HandshakeError.UNABLE_TO_RETRIEVE_PUB_KEY, errorResponse);
            }

            // Only an RSA key in X.509 format, as reported by the fetch, is accepted.
            if (!"RSA".equalsIgnoreCase(publicKeyAlgo)) {
                return HandshakeResult.create(HandshakeResult.HandshakeError.UNSUPPORTED_SERVER_ALG);
            }

            if (!"X.509".equalsIgnoreCase(publicKeyFormat)) {
                return HandshakeResult.create(HandshakeResult.HandshakeError.UNSUPPORTED_SERVER_KEY_FORMAT);
            }
        } else {
            AppLogger.debug("use stored public key");
        }


        String b64EncodedEncryptedAESKey = null;

        //AES
        SecretKey aesKey;
        byte[] aesBits = null;
        try {
            //create AES key 256 bits
            aesBits = new byte[32];
            // 32 random bytes give a 256-bit client key, used both to protect the exchange request
            // and to decrypt the two keys the server returns.
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(aesBits);
            aesKey = new SecretKeySpec(aesBits, "AES");

            //encrypt aes key with RSA public key
            byte[] aesKeyEnc = aesKey.getEncoded();
            // Encrypts the raw key bytes with the server public key, using the transformation
            // chosen by the protocol version.
            Cipher rsaEncipher = Cipher.getInstance(transformationFor(handshakeInfo.getProtocolVersion()));
            rsaEncipher.init(Cipher.ENCRYPT_MODE, serverPublicKey);
            byte[] aesKeyEncrypted = rsaEncipher.doFinal(aesKeyEnc);
            b64EncodedEncryptedAESKey = Base64.encodeToString(aesKeyEncrypted, Base64.DEFAULT);

            HandshakeResult handshakeResult = performKeyExchange(keyPairId, b64EncodedEncryptedAESKey, aesKey, handshakeInfo);
            // Set on whatever result the exchange returned, error or not; E2eClient stores them
            // only after a successful handshake.
            handshakeResult.setPublicKey(serverPublicKey);
            handshakeResult.setKeypairIdentifier(keyPairId);
            return handshakeResult;
        } catch (Exception e) {
            AppLogger.error("Exception in key generation phase:", e);
            // Exceptions raised here, including ones from building the exchange request, end as
            // AES_KEY_CLIENT_ERROR.
            return HandshakeResult.create(HandshakeResult.HandshakeError.AES_KEY_CLIENT_ERROR);
        }
    }

    protected void notifyListener(HandshakeResult result) {
        AppLogger.info("Receive handshake result", result.toString());
        // With a null callback, the result is only logged.
        if (callback != null) {
            callback.onHandshakeResult(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs off the main thread; the params array is the one-element HandshakeInfo array passed
        // to execute.
        return doHandshake((HandshakeInfo[]) params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask runs this on the main thread, so the manager's status changes and every
        // listener callback happen there.
        notifyListener((HandshakeResult) result);
    }
}
