/*
 * Holds the outcome of one handshake: either an error with an optional server JSON response, built
 * through the static factories, or the session state filled in by the setters, which is the
 * conversation id, key pair identifier, server public key and the AES request and reply keys.
 * hasError treats any non-null error as failure. HandshakeCipher reads the keys held here: the
 * request key to encrypt outgoing bodies and the reply key to decrypt replies.
 */
package com.fenlenix.dynamicengine.handshake;

import java.security.PublicKey;

import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Value object that retains information about a handshake procedure.
 */
public class HandshakeResult
{
	/**
	 * Public and mutable, so a caller can set an error after construction; hasError and getError
	 * both read this same field.
	 */
	public HandshakeError error = null;
	private String conversationId = null;
	private String keypairIdentifier = null;
	private JSONObject response;

	private PublicKey publicKey;
	private SecretKey requestKey;
	private SecretKey replyKey;

	/**
	 * Leaves every field null, so hasError is false until an error is set; the setters then fill
	 * in the session state.
	 */
	public HandshakeResult()
	{
	}

	public HandshakeResult(HandshakeError err, JSONObject resp)
	{
		this.error = err;
		this.response = resp;
	}

	/**
	 * Builds a failed result with no server response, so getResponse returns null on it.
	 */
	public static HandshakeResult create(HandshakeError err)
	{
		return new HandshakeResult(err, null);
	}

	/**
	 * Like create, but keeps the server's JSON reply so the caller can inspect what the server
	 * sent back with the error.
	 */
	public static HandshakeResult createWithResponse(HandshakeError err, JSONObject resp)
	{
		return new HandshakeResult(err, resp);
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public void setConversationId(String conversationId)
	{
		this.conversationId = conversationId;
	}

	public void setPublicKey(PublicKey publicKey)
	{
		this.publicKey = publicKey;
	}

	/**
	 * Both keys are set together, and the argument order matters: HandshakeCipher encrypts with
	 * getRequestKey and decrypts with getReplyKey, so swapped keys would use the wrong key in each
	 * direction.
	 */
	public void setKeys(SecretKey requestKey, SecretKey replyKey)
	{
		this.requestKey = requestKey;
		this.replyKey = replyKey;
	}

	public void setKeypairIdentifier(String keyPairId)
	{
		this.keypairIdentifier = keyPairId;
	}

	public boolean hasError()
	{
		return this.error != null;
	}

	public HandshakeError getError()
	{
		return this.error;
	}

	public JSONObject getResponse()
	{
		return this.response;

	}

	public SecretKey getRequestKey()
	{
		return requestKey;
	}

	public SecretKey getReplyKey()
	{
		return replyKey;
	}

	public String getConversationId()
	{
		return conversationId;
	}

	public String getKeypairIdentifier()
	{
		return keypairIdentifier;
	}

	@Override
	public String toString()
	{
		return "HandshakeResult{" + "error=" + error + ", publicKey=" + publicKey + ", requestKey=" + requestKey + ", replyKey=" + replyKey + ", conversationId='" + conversationId + '\'' + ", keypairIdentifier='" + keypairIdentifier + '\'' + '}';
	}

	/**
	 * Represents an error that may occur during a handshake procedure.
	 */
	public enum HandshakeError
	{
		/**
		 * Each constant pairs a short code string with a readable message; only the message has a
		 * getter.
		 */
		UNABLE_TO_RETRIEVE_PUB_KEY("PUB_KEY_ERROR", "Unable to retrieve public key"), UNSUPPORTED_SERVER_ALG("UNSUPPORTED_KEY_ALG_ERROR", "Unsupported key algorithm"), UNSUPPORTED_SERVER_KEY_FORMAT("UNSUPPORTED_KEY_FORMAT", "Unsupported key format"), AES_KEY_CLIENT_ERROR("AES_KEY_CLIENT_ERROR", "An error has occurred when AES key is generated"), SEND_ENCODED_KEY_ERROR("SEND_ENCODED_KEY_ERROR", "An error has occurred"), INVALID_KEY_PAIR("INVALID_KEY_PAIR_ID", "invalid pub key"), NOT_CONNECTED_TO_INTERNET("NOT_CONNECTED_TO_INTERNET", "no connection available"), GENERIC_ERROR("GENERIC_ERROR", "An error has occurred");

		private String code;
		private String message;

		HandshakeError(String code, String message)
		{
			this.code = code;
			this.message = message;

		}

		public String getMessage()
		{
			return message;
		}
	}
}
