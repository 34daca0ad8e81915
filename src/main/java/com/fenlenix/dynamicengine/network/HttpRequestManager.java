/*
 * Sends JSON POST requests to one endpoint URL with retries, and starts file downloads through
 * FileDownloadTask. send checks isBlocked, builds the post with a request id in its body, then
 * calls sendWithRetry. sendWithRetry makes a new RequestExecutor for each attempt. Its callback
 * either stores the response under the request token and passes it on, or hands the error to
 * retryOnFailure. retryOnFailure posts another attempt after the configured delay, with one fewer
 * attempt left, until shouldStopRetrying stops it and the error is reported. A single HttpClient,
 * made in the constructor, is handed to every request executor and download task this manager
 * creates.
 */
package com.fenlenix.dynamicengine.network;

import android.os.Build;
import android.os.Handler;

import com.fenlenix.dynamicengine.assets.DownloadListener;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.utils.ProxyDetector;
import com.fenlenix.dynamicengine.utils.VpnDetector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequestManager extends HttpClientFactory {

    /**
     * Total sends allowed for one request, the first included; see shouldStopRetrying for how the
     * count is used.
     */
    private int maxAttempts;
    /**
     * Latest response per request token, written by saveResponse and read by fetch; a later
     * response with the same token replaces the earlier one.
     */
    private HashMap<String, NetworkResponse> responses;
    private String endpointUrl;
    private int timeout;

    protected HttpClient httpClient;
    /**
     * Created only when supportsMultithreading is true during construction.
     */
    protected Executor executor;

    public HttpRequestManager(String endpointUrl, int maxAttempts, int timeout, boolean useSharedHttpClient) {
        this.timeout = timeout;
        this.endpointUrl = endpointUrl;
        this.maxAttempts = maxAttempts;
        responses = new HashMap<String, NetworkResponse>();

        httpClient = useSharedHttpClient ? getSharedClient(this.timeout) : createHttpClient(this.timeout);
        if (supportsMultithreading()) {
            // One thread more than the processor count, so 4 cores give a pool of 5 threads.
            final int nthreads = Runtime.getRuntime().availableProcessors()+1;
            AppLogger.info("Using Multithread Calls with thread pool size=" + nthreads);
            executor = Executors.newFixedThreadPool(nthreads,
                    new ThreadFactory() {

                        private int threadIndex = 0;

                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r);
                            // Threads are named with a counter in creation order:
                            // deservermanager_reqhandler_0, then _1, and so on.
                            thread.setName("deservermanager_reqhandler_" + threadIndex++);
                            return thread;
                        }
                    });
        }
    }

    // will return null when request could not be correctly done (a response is still invoked with unmet
    // requirements)
    private HttpPost createPostRequest(RequestInfo requestInfo, ResponseListener responseListener) {
        // nextRequestId is called each time a post is built. Retries reuse the built post, so
        // every attempt of one send carries the same id.
        String requestBody = requestInfo.getBodyWithRequestId(nextRequestId());
        HttpPost post = new HttpPost(endpointUrl);
        addHeaders(post);
        HttpEntity requestEntity = null;

        try {
            requestEntity = createEntity(requestBody);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 should always be supported
            AppLogger.error("A server request was made with an unsupported encoding and was dropped." +
                    " The request was:\n" + requestInfo.getBody(), e);
            // The listener is told about the error here, so callers of this method just return on
            // null without reporting it again.
            responseListener.onError(new ServerError(e), requestInfo);
            return null;
        }
        post.setEntity(requestEntity);
        return post;
    }

    @Override
    public RequestInfo createRequest(JSONObject requestJson) {
        // Every request built here has the token "", so their responses all share one key in
        // responses. A null JSON gives a null request.
        return requestJson != null ? new ServerRequest("", requestJson.toString(), false) : null;
    }

    @Override
    public NetworkResponse fetch(String requestToken) {
        return responses.get(requestToken);
    }

    protected FileDownloadTask createTask(String destinationDir, RequestInfo requestInfo, ResultHandler resultHandler) {
        return new FileDownloadTask(destinationDir, httpClient, requestInfo, resultHandler);
    }

    public RequestExecutor createHandler(RequestInfo requestInfo) {
        AppLogger.debug("[DEBUG createHandlerForRequest for request]", requestInfo.getBody());
        RequestExecutor handler = new ServerRequestTask(httpClient, requestInfo);
        AppLogger.debug("[DEBUG createHandlerForRequest class]", handler.getClass().getCanonicalName());
        return handler;
    }

    @Override
    public void send(final RequestInfo requestInfo, final ResponseListener listener) {
        // A blocked send returns without calling the listener; isBlocked shows its own dialog
        // instead.
        if (isBlocked()) {
            return;
        }
        final HttpPost request = createPostRequest(requestInfo, listener);
        if (request == null) {
            return;
        }

        // Starts with the full maxAttempts; each retry passes a count one lower.
        sendWithRetry(requestInfo, request, maxAttempts, listener);
    }

    @Override
    public void execute(RequestInfo requestInfo, String destinationDir, ResultHandler callback, DownloadListener listener, ResponseListener responseListener) {
        final HttpPost request = createPostRequest(requestInfo, responseListener);

        if (request == null) {
            return;
        }
        FileDownloadTask task = createTask(destinationDir, requestInfo, callback);
        task.setListener(listener);
        task.execute(request);
    }

    protected void sendWithRetry(final RequestInfo requestInfo, final HttpPost request, final int attempts,
                                 final ResponseListener listener) {
        logRequest(request, attempts);
        // A new executor for each attempt, all of them sending the same HttpPost.
        RequestExecutor handler = createHandler(requestInfo);
        handler.setCallback(new ResponseCallback() {
            @Override
            public void onResult(NetworkResponse nativeResponse, RequestInfo requestInfo) {
                // The response is stored before the listener is notified, so the listener can look
                // it up with fetch inside onResponse.
                saveResponse(nativeResponse, requestInfo.getToken());
                listener.onResponse(nativeResponse, requestInfo);
            }

            @Override
            public void onResult(ServiceError serverError, RequestInfo requestInfo) {
                retryOnFailure(serverError, requestInfo, attempts, listener, request);
            }

        });
        executeHandler(handler, request);
    }

    protected void retryOnFailure(final ServiceError error, final RequestInfo requestInfo, final int attemptsCount,
                                  final ResponseListener listener, final HttpPost request) {
        if (shouldStopRetrying(attemptsCount, error)) {
            listener.onError(error, requestInfo);
        } else {
            // new Handler() binds to the calling thread's Looper, so that thread needs a Looper,
            // and the retry runs on it after the delay.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendWithRetry(requestInfo, request, attemptsCount - 1, listener);

                }
            }, AppConfig.getInstance().getRetryDelay());
        }
    }

    @Override
    public void saveResponse(NetworkResponse newResponse, String requestToken) {
        responses.put(requestToken, newResponse);
    }

    protected void executeHandler(RequestExecutor<HttpUriRequest> handler, HttpUriRequest request) {
        if (!supportsMultithreading()) {
            handler.send(request);
        } else {
            handler.sendOn(executor, request);
        }
    }

    protected void addHeaders(HttpPost request) {
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Accept", "application/json");
    }

    protected void logRequest(HttpPost request, int attemptsCount) {
        try {
            // Reads the entity as text for the log. A StringEntity is repeatable, so the post can
            // still be sent afterwards.
            AppLogger.debug("Sending request:\n" + EntityUtils.toString(request.getEntity(), "UTF-8") +
                    "\nAttempts count: " + attemptsCount);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The error is ignored and only the count decides. With maxAttempts 3, failures at counts 3
     * and 2 are retried; a failure at count 1 stops and reports, giving three sends in total.
     */
    protected boolean shouldStopRetrying(int remainingAttempts, ServiceError error) {
        return remainingAttempts <= 1;
    }

    protected HttpEntity createEntity(String data) throws UnsupportedEncodingException {
        return new StringEntity(data, "UTF-8");
    }

    protected boolean isBlocked() {
        boolean isBlocked = false;
        String logMessage = null;

        // The proxy check applies only with isProxyCheckEnabled, and the VPN check only with
        // isVpnCheckEnabled. When both match, the proxy case wins. Each case shows its own
        // dialog.
        if (AppConfig.getInstance().isProxyCheckEnabled() && ProxyDetector.getInstance().usesProxy(AppConfig.getInstance().getServerUrl())) {
            logMessage = "Request blocked: running application on an insecure network. Proxy set.";
            ProxyDetector.getInstance().showProxyDialog();
            isBlocked = true;

        } else if (AppConfig.getInstance().isVpnCheckEnabled() && VpnDetector.getInstance().isVpnActive()) {
            logMessage = "Request blocked: running application on an insecure network. VPN active.";
            VpnDetector.getInstance().showDialog();
            isBlocked = true;
        }

        if (isBlocked)
            AppLogger.error(logMessage);
        return isBlocked;
    }

    public boolean supportsMultithreading() {
        // Needs both the config flag and an API level of GINGERBREAD or newer; the flag is read
        // again on every call.
        final int sdk = Build.VERSION.SDK_INT;
        return AppConfig.getInstance().isThreadSafeClient() && sdk >= Build.VERSION_CODES.GINGERBREAD;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }
}
