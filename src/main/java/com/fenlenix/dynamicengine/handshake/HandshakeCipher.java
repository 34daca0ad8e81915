package com.fenlenix.dynamicengine.handshake;

import android.util.Base64;

import com.fenlenix.dynamicengine.network.RawResponse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Utility class that knows how to perform the AES encoding and decoding of messages given a specific {@link com.fenlenix.dynamicengine.handshake.HandshakeResult AES
 * keys}.
 */
public class HandshakeCipher
{

	/**
	 * Creates an {@link HttpEntity} request body by encrypting the given request argument with the request key of the
	 * given handshake result. The initialization vector is prepended to the encrypted data and the whole is Base64-encoded.
	 * 
	 * @param request
	 *            the JSON request, as a {@link String}
	 * @param handshakeResult
	 *            the {@link HandshakeResult} holding the AES keys to be used for request encryption.
	 * @return a new {@link StringEntity} containing the request to be send to the server.
	 * @throws IllegalArgumentException
	 *             if <code>handshakeResult</code> is <code>null</code>, meaning the session is closed.
	 */
	public static HttpEntity encryptRequest(String request, HandshakeResult handshakeResult)
	{
		HttpEntity requestData;

		if (handshakeResult == null)
			throw new IllegalArgumentException("Handshake result is null: your session is closed");

		try
		{
			final SecretKey key = handshakeResult.getRequestKey();
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Initialising without an IV makes the provider generate a random one. It must be read
			// back here, because the server needs it to decrypt.
			final byte[] iv = cipher.getIV();
			final byte[] encodedBytes = cipher.doFinal(request.getBytes("utf-8"));
			// The layout is the IV followed by the ciphertext. For example, a 16-byte IV and a
			// 20-byte request padded to 32 bytes give a 48-byte array.
			byte[] retArray = new byte[encodedBytes.length + iv.length];
			System.arraycopy(iv, 0, retArray, 0, iv.length);
			System.arraycopy(encodedBytes, 0, retArray, iv.length, encodedBytes.length);

			// Base64.DEFAULT wraps long output into lines; the server must accept that form.
			final String base64Request = Base64.encodeToString(retArray, Base64.DEFAULT);
			requestData = new StringEntity(base64Request, "UTF-8");
		}
		catch (Throwable t)
		{
			// Checked exceptions propagate unchanged through rethrow without being declared.
			throw rethrow(t);
		}
		return requestData;
	}

	public static RawResponse decryptReply(HandshakeResult handshakeResult, byte[] encryptedBytes)
	{
		byte[] decryptedBytes;

		if (handshakeResult == null)
			throw new IllegalArgumentException("Handshake result is null: your session is closed");

		decryptedBytes = decrypt(handshakeResult, encryptedBytes);

		return new RawResponse(decryptedBytes, null);
	}

	/**
	 * Expects Base64 of a 16-byte IV followed by ciphertext, the same layout encryptRequest
	 * produces. It uses the reply key, not the request key.
	 */
	public static byte[] decrypt(HandshakeResult handshakeResult, byte[] encryptedBytes)
	{
		byte[] decoded;

		if (handshakeResult == null)
			throw new IllegalArgumentException("Handshake result is null: your session is closed");

		try
		{
			final SecretKey key = handshakeResult.getReplyKey();
			final byte[] data64 = Base64.decode(encryptedBytes, Base64.DEFAULT);
			// AES-CBC uses a 16-byte IV, so the first block is the IV and the rest is ciphertext.
			final byte[] iv = Arrays.copyOfRange(data64, 0, 16);
			final IvParameterSpec ivSpec = new IvParameterSpec(iv);
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			decoded = cipher.doFinal(Arrays.copyOfRange(data64, 16, data64.length));

		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
		return decoded;
	}

	/**
	 * Rethrows the given throwable without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is erased, so the original throwable escapes as is. The RuntimeException return
		// type only lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}
}
