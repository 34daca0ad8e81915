package com.fenlenix.dynamicengine.network;

/**
 * Describes one gateway request: its token, body, session id and whether it shows a spinner.
 */
public interface RequestInfo {

	boolean showsSpinner();

	String getToken();

	String getBodyWithRequestId(long requestId);

	String getSessionId();

	String getBody();

}
