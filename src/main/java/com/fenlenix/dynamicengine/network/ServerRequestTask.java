package com.fenlenix.dynamicengine.network;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import app.io.StreamUtils;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.security.InjectionDetector;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.UserAgent;

/**
 * Generic AsyncTask used for server requests.
 * <p/>
 * The callback needs to be set using the {@link #setCallback(ResponseCallback)} method. Note that the
 * same task cannot be reused. However it is possible to create an instance and then
 * pass it the callback later.
 * <p/>
 * Requests are started with the {@link #send(HttpUriRequest)} and
 * {@link #sendOn(Executor, HttpUriRequest)} methods.
 */
public class ServerRequestTask extends AsyncTask<HttpUriRequest,Void,RawResponse>
        implements RequestExecutor<HttpUriRequest> {

    /**
     * Set through setCallback, before or after sending. While null, handleResult still runs and
     * releases the entity, but nothing is reported.
     */
    private ResponseCallback callback;
    private HttpClient client;
    /**
     * Written in doInBackground and read in handleResult on the UI thread. It stays null when the
     * connectivity check fails or execute throws.
     */
    private HttpResponse response;
    private RequestInfo requestInfo;

    public ServerRequestTask(HttpClient client, RequestInfo requestInfo) {
        this.client = client;
        this.requestInfo = requestInfo;
    }


    /**
     * A null response counts as valid. Only a stored response whose status is not 200 is rejected;
     * for example, 204 and 404 fail.
     */
    private boolean isValidResponse(HttpResponse response) {
        return response == null || response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
    }

    /**
     * Replaces any User-Agent already on the request. A null value leaves the request unchanged,
     * and failures are only logged, so the request is still sent.
     */
    private void addUserAgent(HttpUriRequest request) {
        try {
            String newUserAgent = UserAgent.getUserAgent();
            if(null != newUserAgent) {
                request.setHeader("User-Agent", newUserAgent);
            }
        } catch(Exception e) {
            AppLogger.error("Unable to get User-Agent header value: "+e.getMessage());
        }
    }

    /**
     * Accessor for the request this task sends.
     */
    public RequestInfo getRequestInfo() {
        return this.requestInfo;
    }

    /**
     * Constructs the result object.
     * Can be overriden by subclasses to inject element in the result object.
     */
    protected RawResponse buildResult(byte[] data, Exception error, Header[] headers) {
        return new RawResponse(data, error);
    }

    @Override
    protected RawResponse doInBackground(HttpUriRequest... requests) {
        // Checked first, so an offline attempt returns an error result without adding a User-Agent
        // or calling the client.
        if (!ConnectivityChecker.getInstance().isConnected()) {
            return buildResult(null, new NoDataConnectionException("No data connection available."), null);
        }

        // Only the first request is sent; any further arguments are ignored.
        HttpUriRequest request = requests[0];
        addUserAgent(request);

        byte[] buf = null;
        Header[] headers = null;
        Exception error = null;
        InputStream in = null;
        try {
            this.response = client.execute(request);
            HttpEntity entity = response.getEntity();

            // Headers and body are captured only when there is an entity, so a response without
            // one gives null data and null headers.
            if (entity != null) {
                headers = response.getAllHeaders();
                in = entity.getContent();

                buf = StreamUtils.readAll(in);
            }

        } catch (IOException e) {
            // Only IOException is caught; it is carried in the result rather than thrown.
            AppLogger.error("Something went wrong during a server request, request dropped.", e);
            error = e;
        } finally {
            StreamUtils.closeQuietly(in);
        }

        // Scanning runs only while isInjectionScanSkipped is off. A flagged body is dropped, and the
        // detector's error replaces any earlier one.
        if(!AppConfig.getInstance().isInjectionScanSkipped()) {
            boolean isSafe = true;
            if (InjectionDetector.containsDeProtocol(buf)) {
                AppLogger.error("Security exception: detect DE protocol injection");
                isSafe = false;
                error = InjectionDetector.protocolInjectionError();
            } else if (InjectionDetector.containsScriptTag(buf)) {
                AppLogger.error("Security exception: detect script tag injection");
                isSafe = false;
                error = InjectionDetector.scriptInjectionError();
            }
            buf = isSafe ? buf : null;
        }

        return buildResult(buf, error, headers);
    }

    @Override
    protected void onPostExecute(RawResponse response) {
        handleResult(response);
    }

    /**
     * Called after the response data is fetched.
     * Intended to be called from onPostExecute().
     * Must be called from the UI thread.
     */
    protected void handleResult(RawResponse result) {
        ServerError serverError;

        //test the validity of the response
        if (result.getData() != null && isValidResponse(response)) {

            AppLogger.info("Server request successful");

            //avoid leaking the data stream
            ServerResponse serverResponse = new ServerResponse(result.getData());

            try {
                // The body is already in memory; this only releases the entity's resources.
                response.getEntity().consumeContent();
            } catch (IOException e) {
                AppLogger.error("Error consuming server response.");
                e.printStackTrace();
            }

            if (callback != null) {
                callback.onResult(serverResponse, requestInfo);
            }
        } else {
            // An error from doInBackground wins over the HTTP status, so a connectivity or
            // injection error is reported even when a response exists.
            if (result.getError() != null) {
                serverError = new ServerError(result.getError());
            } else if(response != null){
                StatusLine statusLine = response.getStatusLine();
                // The message combines phrase and code, e.g. "Not Found (404)".
                serverError = new ServerError(ServiceError.ErrorCode.GENERIC_ERROR, statusLine.getReasonPhrase()+" ("+statusLine.getStatusCode()+")");

                // responses such as 204 carry no entity
                if (response.getEntity() != null) {
                    try {
                        response.getEntity().consumeContent();
                    } catch (IOException e) {
                        AppLogger.error("Error consuming error response.");
                        e.printStackTrace();
                    }
                }
            } else {
                // Reached when there is no error and no stored response.
                serverError = new ServerError(ServiceError.ErrorCode.GENERIC_ERROR, "The client failed to retrieve a response from the server");
            }

            if (callback != null)
                callback.onResult(serverError, requestInfo);
        }
    }

    @Override
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void sendOn(Executor executor, HttpUriRequest request) {
        // Runs on the given executor instead of the default one. Like send, it may be called only
        // once per instance.
        super.executeOnExecutor(executor, request);
    }

    @Override
    public void send(HttpUriRequest request) {
        super.execute(request);
    }

}
