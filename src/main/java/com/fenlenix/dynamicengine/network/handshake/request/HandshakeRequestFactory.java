/*
 * Builds the JSON bodies for two handshake steps and wraps each in a ServerRequest. The first step
 * fetches the server's public key, and the second sends an encoded key to obtain the encryption
 * keys. It also turns a RequestInfo into a JSON HttpPost. Both bodies share one envelope: a req
 * object with fixed app, dom and srv values, an op naming the step, and a header object. The
 * builders return null if building the JSON throws, so a caller must check the result before
 * handing it to createHttpPost, which dereferences it.
 */
package com.fenlenix.dynamicengine.network.handshake.request;

import com.fenlenix.dynamicengine.network.HttpClientFactory;
import com.fenlenix.dynamicengine.network.RequestInfo;
import com.fenlenix.dynamicengine.network.ServerRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class HandshakeRequestFactory {



    public static RequestInfo createGetPublicKeyRequest() {

        ServerRequest serverRequest = null;

        try {

            JSONObject header = new JSONObject();


            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("app", "fenlenix");
            jsonRequest.put("dom", "Default");
            jsonRequest.put("srv", "fenlenix");
            jsonRequest.put("op", "getpubcert");
            // The header stays empty for this step but is still sent, which keeps the envelope the
            // same shape as the encryption keys request.
            jsonRequest.put("header", header);

            JSONObject requestBody = new JSONObject();
            requestBody.put("req", jsonRequest);

            final String data = requestBody.toString();

            serverRequest = new ServerRequest(null,
                    data,
                    false
            );


        } catch (Exception ex) {
            com.fenlenix.dynamicengine.utils.AppLogger.error("Exception in createGetPublicRequest", ex);
        }

        return serverRequest;
    }


     /**
      * id, key and transformation go into the header as kpid, ehkencoded and ehktransformation,
      * while ehkalgo and e2eversion are both fixed to AES.
      */
     public static RequestInfo createGetEncryptionKeysRequest(String id, String key, String transformation) {

         ServerRequest serverRequest = null;

         try {

             JSONObject jsonRequest = new JSONObject();
             jsonRequest.put("app", "fenlenix");
             jsonRequest.put("dom", "Default");
             jsonRequest.put("srv", "fenlenix");
             jsonRequest.put("op", "getenckeys");

             JSONObject requestBody = new JSONObject();

             JSONObject header = new JSONObject();
             header.put("kpid", id);
             header.put("ehkalgo", "AES");
             header.put("e2eversion", "AES");
             header.put("ehkencoded", key);
             header.put("ehktransformation", transformation);

             jsonRequest.put("header", header);
             requestBody.put("req", jsonRequest);

             final String data = requestBody.toString();

             serverRequest = new ServerRequest(null,
                     data,
                     false);


         } catch (Exception ex) {
             com.fenlenix.dynamicengine.utils.AppLogger.error("Exception in createGetPublicRequest", ex);
         }

         return serverRequest;
     }


    public static HttpPost createHttpPost(RequestInfo request, String requestUrl) {

        String requestBody = null;
        // The body sent is the one from getBodyWithRequestId, using an id drawn from
        // HttpClientFactory.nextRequestId at this call; getBody, without that id, only appears in
        // the log message below.
        requestBody = request.getBodyWithRequestId(HttpClientFactory.nextRequestId());

        HttpPost httppost = new HttpPost(requestUrl);

        httppost.setHeader("Content-Type", "application/json");
        httppost.setHeader("Accept", "application/json");

        StringEntity stringEntity = null;
        try {
            stringEntity = new StringEntity(requestBody, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            com.fenlenix.dynamicengine.utils.AppLogger.error("A server request was made with an unsupported encoding and was dropped. The request was:\n" + request.getBody(), e);
            // On an encoding failure the request is logged and null is returned rather than a post
            // with no entity, so callers must handle null.
            return null;
        }
        httppost.setEntity(stringEntity);
        return httppost;
    }

}
