/*
 * Wraps the base HTTP request manager so that request bodies are encrypted and replies decrypted
 * with session keys agreed in a handshake. send and execute go straight to the base class when the
 * connection state is OPENED. Otherwise they ask the handshaker for a handshake, and on success
 * they record the result, store the server key and replay the call through the base class. The
 * fields state, currentResult, publicKey and keyPairId are shared with the request and download
 * tasks built here, which decrypt with currentResult and reset the state when the server reports a
 * conversation state other than OK. prefs is assigned only in init, and clearing the key pair
 * always writes to it, so init has to run first.
 */
package com.fenlenix.dynamicengine.handshake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.fenlenix.dynamicengine.assets.DownloadListener;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.network.AssetVersionResult;
import com.fenlenix.dynamicengine.network.FileDownloadTask;
import com.fenlenix.dynamicengine.network.HttpRequestManager;
import com.fenlenix.dynamicengine.network.ServerRequestTask;
import com.fenlenix.dynamicengine.network.RawResponse;
import com.fenlenix.dynamicengine.network.RequestExecutor;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ResponseListener;
import com.fenlenix.dynamicengine.network.ServerError;
import com.fenlenix.dynamicengine.network.ServiceError;
import com.fenlenix.dynamicengine.network.ServiceGateway;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class E2eClient extends HttpRequestManager {

    /**
     * OPENED only between a successful handshake and the next resetState; send, execute and
     * retryOnFailure read it to decide whether a handshake must run first.
     */
    private ConnectionState state;
    private Handshaker handshaker;

    // KeyPair related fields
    private PublicKey publicKey;
    /**
     * Server public key and its key pair id, passed into every handshake so the task can skip
     * fetching the key; a null key makes the task fetch a fresh one.
     */
    private String keyPairId;

    /**
     * Keys and conversation id of the last successful handshake; read by createEntity, addHeaders
     * and the decrypting tasks, and set to null by resetState.
     */
    private HandshakeResult currentResult;
    /**
     * Holds the persisted key pair id and the Base64 public key; assigned only in init.
     */
    private SharedPreferences prefs;

    public E2eClient(String serverUrl, int maxAttempts, int timeout, boolean useSharedHttpClient) {
        super(serverUrl, maxAttempts, timeout, useSharedHttpClient);
        handshaker = createHandshaker(httpClient, serverUrl);
        // Starts closed, and only onHandshakeSuccess sets OPENED, so the first send or execute
        // always runs a handshake.
        state = ConnectionState.CLOSED;
    }

    private Handshaker createHandshaker(HttpClient httpClient, String serviceUrl) {
        return new HandshakeManager(httpClient, serviceUrl);
    }

    /**
     * Returns the value of the first header whose name matches convidstate ignoring case, or null
     * when headers is null or no such header exists.
     */
    private String findConvState(Header[] headers) {
        if (headers == null) {
            return null;
        }
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase("convidstate")) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Only an INVALID_KEY_PAIR error drops the stored key pair, so the next handshake fetches a
     * new server key. Every failure closes the state and puts the handshaker back to NONE, so its
     * next request starts a new task.
     */
    private void resetAfterFailure(HandshakeResult handshakeResult) {
        if (handshakeResult.getError() == HandshakeResult.HandshakeError.INVALID_KEY_PAIR) {
            AppLogger.debug("resetConnection", "resetConnection with invalid lley pair: reset public key");
            clearKeyPair();
        }
        resetState();
    }

    /**
     * Runs a handshake and then sends through the base class directly, so this class's state check
     * in send is not repeated. On failure with retryCount above 1, it waits the configured retry
     * delay and calls itself with one less. At 1 or below, the listener gets an error built from
     * the result. For example, a starting count of 3 allows at most three handshakes before
     * onError.
     */
    private void startAfterHandshake(final RequestInfo requestInfo, final ResponseListener listener, final int retryCount) {
        AppLogger.debug("startAfterHandshake", "tryCount: " + retryCount);
        handshaker.startHandshake(new HandshakeInfo(publicKey, keyPairId, AppConfig.getInstance().getHandshakeVersion()), new Handshaker.HandshakeListener() {

            @Override
            public void onSuccess(HandshakeResult handshakeResult) {
                // Must run before the send so that createEntity and addHeaders find the new
                // currentResult.
                onHandshakeSuccess(handshakeResult);
                // try yet again, because we got a new aes and we can now send encrypted messages
                E2eClient.super.send(requestInfo, listener);
            }

            @Override
            public void onFailure(HandshakeResult handshakeResult) {
                AppLogger.error("HandshakeRusult fail", "" + handshakeResult.getError());
                // Reset happens before the retry decision, so every retried handshake starts from
                // NONE rather than reusing a failed attempt.
                resetAfterFailure(handshakeResult);
                if (retryCount <= 1) {
                    AppLogger.debug("startAfterHandshake", "onHandshakeFail notify fail to delegate");
                    ServiceError error = toErrorResponse(handshakeResult);
                    listener.onError(error, requestInfo);
                } else {
                    AppLogger.debug("startAfterHandshake", "onHandshakeFail --> repeat");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startAfterHandshake(requestInfo, listener, retryCount - 1);
                        }
                    }, AppConfig.getInstance().getRetryDelay());
                }
            }
        });
    }


    /**
     * Same retry pattern as startAfterHandshake, but for downloads: the final failure goes to the
     * result handler as a failed AssetVersionResult, and the response listener is not called.
     */
    private void executeAfterHandshake(final RequestInfo requestInfo, final String destinationDir, final ServiceGateway.ResultHandler resultHandler, final DownloadListener downloadListener, final ResponseListener responseListener, final int retryCount) {
        handshaker.startHandshake(new HandshakeInfo(publicKey, keyPairId, AppConfig.getInstance().getHandshakeVersion()), new Handshaker.HandshakeListener() {

            @Override
            public void onSuccess(HandshakeResult handshakeResult) {
                onHandshakeSuccess(handshakeResult);
                // try yet again, because we got a new aes and we can now send encrypted messages
                E2eClient.super.execute(requestInfo, destinationDir, resultHandler, downloadListener, responseListener);
            }

            @Override
            public void onFailure(HandshakeResult handshakeResult) {
                AppLogger.error("HandshakeRusult fail", "" + handshakeResult.getError());
                resetAfterFailure(handshakeResult);
                if (retryCount <= 1) {
                    resultHandler.onResult(AssetVersionResult.createFailure());
                } else {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            executeAfterHandshake(requestInfo, destinationDir, resultHandler, downloadListener, responseListener, retryCount - 1);
                        }
                    }, AppConfig.getInstance().getRetryDelay());
                }
            }
        });
    }


    /**
     * new Handler() binds to the looper of the calling thread, so the delayed runnable runs on
     * that same thread.
     */
    private void postDelayed(Runnable runnable, long delay) {
        new android.os.Handler().postDelayed(runnable, delay);
    }

    /**
     * Store the key pair info.
     *
     * @param publicKey the server public key used for encryption
     * @param keyPairIdentifier the unique identifier of the active key pair
     */
    private void storePublicKey(PublicKey publicKey, String keyPairIdentifier) {
        this.publicKey = publicKey;
        this.keyPairId = keyPairIdentifier;
        // The in-memory copy is always updated. The prefs are written only when the config asks
        // for a persistent server key, as Base64 of the key's X.509 encoding, which
        // loadPublicKeyInfo reads back.
        if (AppConfig.getInstance().isServerKeyPersistent()) {
            prefs.edit()
                    .putString("KEY_PAIR_IDENTIFIER", keyPairIdentifier)
                    .putString("PUB_SERVER_KEY", Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT))
                    .apply();
        }
    }

    private void onHandshakeSuccess(HandshakeResult handshakeResult) {
        state = ConnectionState.OPENED;
        currentResult = handshakeResult;
        storePublicKey(handshakeResult.getPublicKey(), handshakeResult.getKeypairIdentifier());
    }

    /**
     * Checks run in this order: a no-internet error gets its own code. Otherwise, a JSON error
     * response gives a CUSTOM_CODE error built from its err and msg fields, which fall back to
     * GENERIC_ERROR and the handshake error message. With no response, the result is a plain
     * GENERIC_ERROR, and a null result gets a fixed generic message.
     */
    private ServiceError toErrorResponse(HandshakeResult handshakeResult) {
        if (handshakeResult != null) {
            if (handshakeResult.getError() == HandshakeResult.HandshakeError.NOT_CONNECTED_TO_INTERNET) {
                return new ServerError(ServiceError.ErrorCode.NOT_CONNECTED_TO_INTERNET, handshakeResult.getError().getMessage());
            }
            JSONObject jsonError = handshakeResult.getResponse();
            if (jsonError != null) {
                String errCode = jsonError.optString("err", ServiceError.ErrorCode.GENERIC_ERROR.toString());
                String msgErr = jsonError.optString("msg", handshakeResult.getError().getMessage());
                return new ServerError(ServiceError.ErrorCode.CUSTOM_CODE, msgErr, errCode);
            } else {
                return new ServerError(ServiceError.ErrorCode.GENERIC_ERROR, handshakeResult.getError().getMessage());
            }
        } else {
            return new ServerError(ServiceError.ErrorCode.GENERIC_ERROR, "An unexpected error has occurred");
        }
    }

    private void clearKeyPair() {
        publicKey = null;
        keyPairId = null;
        // Clears every entry in the E2E preferences file, not only the two key pair entries.
        prefs.edit().clear().apply();
    }

    /**
     * Setting the handshaker to NONE is what lets its next startHandshake launch a new task
     * instead of replaying the cached completed result.
     */
    private void resetState() {
        state = ConnectionState.CLOSED;
        currentResult = null;
        handshaker.setStatus(Handshaker.HandshakeStatus.NONE);
    }


    @Override
    protected FileDownloadTask createTask(String destinationDir, RequestInfo requestInfo, ServiceGateway.ResultHandler resultHandler) {
        // Download tasks read the whole response body into memory, decrypt it, and hand the
        // plaintext on as a stream.
        return new FileDownloadTask(destinationDir, httpClient, requestInfo, resultHandler) {

            @Override
            protected InputStream getStream(HttpEntity entity) throws IOException {
                // Reads currentResult into a local once, so the whole body is decrypted with one
                // result even if a reset changes the field meanwhile.
                HandshakeResult handshakeResult = currentResult;
                byte[] bytes = EntityUtils.toByteArray(entity);
                bytes = HandshakeCipher.decrypt(handshakeResult, bytes);
                return new ByteArrayInputStream(bytes);
            }
        };
    }

    @Override
    public RequestExecutor createHandler(RequestInfo requestInfo) {
        return new ServerRequestTask(httpClient, requestInfo) {
            @Override
            protected RawResponse buildResult(byte[] responseBytes, Exception e, Header[] headers) {
                HandshakeResult handshakeResult = currentResult;
                if (responseBytes != null && e == null) {
                    String convState = findConvState(headers);
                    if (!"OK".equalsIgnoreCase(convState)) {
                        AppLogger.error("Conversation state is ", "" + convState);
                        resetState();

                        // if the server told to expire our key pair ID
                        if ("KEY_PAIR_EXPIRED".equals(convState)) {
                            clearKeyPair();
                        }

                        // Call the super build result on fail on the execution not the entire send
                        if (getRequestInfo().getSessionId() == null) {
                            // Without a session id the failure carries no body; with one, the raw
                            // encrypted body is passed along with a bare exception and no headers.
                            return super.buildResult(null, new Exception(), null);
                        }

                        return super.buildResult(responseBytes, new Exception(), null);
                    }
                    try {
                        return HandshakeCipher.decryptReply(handshakeResult, responseBytes);//return decoded result
                    } catch (Exception e1) {
                        return super.buildResult(null, e1, headers);
                    }
                }
                // Transport errors and empty bodies go to the base handling unchanged, without
                // decryption.
                return super.buildResult(responseBytes, e, headers);
            }
        };
    }

    /**
     * Load the stored key pair info
     */
    public void init(Context context) {
        // Must come before loadPublicKeyInfo, which reads from prefs.
        prefs = context.getSharedPreferences("E2E_PREFERENCES", Context.MODE_PRIVATE);
        loadPublicKeyInfo();
    }

    @Override
    public void send(final RequestInfo requestInfo, final ResponseListener listener) {
        if (state == ConnectionState.OPENED) {
            super.send(requestInfo, listener);
        } else {
            // Allows up to getMaxAttempts handshakes before the listener is told of the failure.
            startAfterHandshake(requestInfo, listener, getMaxAttempts());
        }
    }

    @Override
    public void execute(final RequestInfo requestInfo, final String destinationDir, final ServiceGateway.ResultHandler resultHandler, final DownloadListener downloadListener, final ResponseListener responseListener) {

        if (state == ConnectionState.OPENED) {
            super.execute(requestInfo, destinationDir, resultHandler, downloadListener, responseListener);
        } else {
            // Downloads get a single handshake attempt: with a count of 1, a failure is reported
            // at once with no delayed retry.
            executeAfterHandshake(requestInfo, destinationDir, resultHandler, downloadListener, responseListener, 1);
        }
    }

    @Override
    protected void sendWithRetry(RequestInfo requestInfo, HttpPost request, int counter, ResponseListener responseListener) {
        super.sendWithRetry(requestInfo, request, counter, responseListener);
    }

    @Override
    protected void retryOnFailure(final ServiceError error, final RequestInfo requestInfo, final int retryCount, final ResponseListener responseListener, final HttpPost request) {
        AppLogger.debug(this.getClass().getCanonicalName(), "handleFailExecution called:");
        // Calls the base stop rule directly rather than this class's override, so the connection
        // state does not keep a failed request going here.
        if (super.shouldStopRetrying(retryCount, error)) {
            responseListener.onError(error, requestInfo);
            return;
        }

        // When closed, the request is resent through startAfterHandshake with the remaining count.
        // When open, the same HttpPost is resent after the retry delay with the count lowered by
        // one.
        if (state != ConnectionState.OPENED) {
            startAfterHandshake(requestInfo, responseListener, retryCount);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendWithRetry(requestInfo, request, retryCount - 1, responseListener);
                }
            }, AppConfig.getInstance().getRetryDelay());
        }
    }

    @Override
    protected void addHeaders(HttpPost request) {
        super.addHeaders(request);
        // Dereferences currentResult, so headers can only be added while a handshake result is
        // set.
        request.setHeader("convid", currentResult.getConversationId());
    }

    @Override
    protected boolean shouldStopRetrying(int retryCount, ServiceError error) {
        AppLogger.info(this.getClass().getCanonicalName(), "stopRetryRequest");
        // Stops only when the base rule says stop and the connection is not open; with an open
        // connection, callers of this override keep retrying.
        return super.shouldStopRetrying(retryCount, error) && state != ConnectionState.OPENED;
    }

    @Override
    protected HttpEntity createEntity(String content) throws UnsupportedEncodingException {
        // Any encryption failure is rethrown as the checked type the signature declares, keeping
        // only its message.
        try {
            return HandshakeCipher.encryptRequest(content, currentResult);
        } catch (Exception e) {
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }

    // --------------------------------------------------------------------------------------------
    // KEY PAIR HANDLING
    // --------------------------------------------------------------------------------------------
    // The goal here is to reuse previous encryption handshake key in order to avoid the key
    // discovery
    // --------------------------------------------------------------------------------------------

    protected void loadPublicKeyInfo() {
        // A stored key is used only when an id exists and persistence is enabled; otherwise
        // publicKey is left null, so the next handshake fetches the key. keyPairId is set only
        // after the key parses, and a parse failure leaves publicKey null.
        String keyPairIdentifier = prefs.getString("KEY_PAIR_IDENTIFIER", null);
        if (keyPairIdentifier != null && AppConfig.getInstance().isServerKeyPersistent()) {
            String encodedPublicKey = prefs.getString("PUB_SERVER_KEY", null);
            if (encodedPublicKey == null) {
                AppLogger.error("loadPublicKeyInfo fail", "found keyPairIdentifier but not PUB_SERVER_KEY");
            } else {
                try {
                    byte[] b64EncodedPubKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
                    // Parses the Base64 X.509 bytes written by storePublicKey back into an RSA
                    // public key.
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(b64EncodedPubKey);
                    publicKey = keyFactory.generatePublic(pubKeySpec);
                    keyPairId = keyPairIdentifier;
                } catch (Exception e) {
                    AppLogger.error("loadPublicKeyInfo exception", e);
                    publicKey = null;
                }
            }
        } else {
            publicKey = null;
        }
    }

}
