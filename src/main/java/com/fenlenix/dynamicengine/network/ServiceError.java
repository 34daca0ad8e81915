/*
 * Describes a failed gateway request by error code, details and message; each ErrorCode's toString
 * returns a string identical to its constant name.
 */
package com.fenlenix.dynamicengine.network;

public interface ServiceError {

	public enum ErrorCode {

		GENERIC_ERROR("GENERIC_ERROR"),
		TIMED_OUT("TIMED_OUT"),
		NOT_CONNECTED_TO_INTERNET("NOT_CONNECTED_TO_INTERNET"),
		SSL_ERROR("SSL_ERROR"),
		SECURITY_EXCEPTION("SECURITY_EXCEPTION"),
		CUSTOM_CODE("CUSTOM_CODE");


		private final String code;

		private ErrorCode(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return code;
		}

	}

	public ErrorCode getErrorCode();

	public String getDetails();
	
	public String getMessage();

}
