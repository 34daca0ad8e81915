package com.fenlenix.dynamicengine.network;

/**
 * Describes one gateway request: its token, payload, type and expiry.
 */
public interface RequestInfo {

	boolean isExpired();

	String getToken();

	String getTokenAt(long time);

	String getPayload();

	String getType();

}
