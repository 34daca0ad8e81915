package com.fenlenix.dynamicengine.security;

import com.fenlenix.dynamicengine.splashimage.SplashImage;
import com.fenlenix.dynamicengine.assets.AssetDeployer;

import app.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class that performs AES decryption of encrypted assets.
 */
public class AesDecryptor
{

	/**
	 * Initialised once with a fixed key and IV. doFinal resets it to that state, so it is reused
	 * for every asset. decryptBytes is synchronized because a Cipher cannot be shared between
	 * concurrent calls.
	 */
	private Cipher cipher;
	private SecretKey key;

	private AesDecryptor(SecretKey key, IvParameterSpec iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException
	{
		this.key = key;
		this.initCipher(key, iv);
	}

	/**
	 * Creates an {@link AesDecryptor} given a {@link SecretKey key} and an initialization vector
	 *
	 * @param key the {@link SecretKey} to be used for decryption.
	 * @param iv  the initialization vector
	 * @return a reference to a {@link AesDecryptor} that may be used to issue decryption requests, or <code>null</code> if the cipher could not be initialized.
	 */
	public static AesDecryptor createWithKey(SecretKey key, IvParameterSpec iv)
	{
		AesDecryptor decryptor = null;
		try
		{
			decryptor = new AesDecryptor(key, iv);
		}
		catch (Exception x)
		{
			com.fenlenix.dynamicengine.utils.AppLogger.error("createAESEncrption", "createAESEncrption exception:", x);
		}
		return decryptor;
	}

	/**
	 * Creates an {@link AesDecryptor} instance from the key and initialization vector decoded by {@link SplashImage}.
	 *
	 * @return a reference to a {@link AesDecryptor} instance if creation was successful, <code>null</code> otherwise.
	 * @throws UnsupportedEncodingException if UTF-8 is not supported
	 */
	public static AesDecryptor create() throws UnsupportedEncodingException
	{
		// The decoded string has the form "key;iv". Without a ';', reading components[1] throws
		// ArrayIndexOutOfBoundsException from create. A key that is not 16, 24 or 32 bytes, or an
		// IV that is not 16 bytes, makes createWithKey return null.
		final String decoded = SplashImage.getDecodedSplash();
		final String[] components = decoded.split(";");
		final IvParameterSpec ivSpec = new IvParameterSpec(components[1].getBytes("UTF-8"));
		final SecretKey secretKey = new SecretKeySpec(components[0].getBytes("UTF-8"), "AES");
		return createWithKey(secretKey, ivSpec);
	}

	private synchronized ByteArrayInputStream decryptBytes(byte[] encryptedData) throws BadPaddingException, IllegalBlockSizeException
	{
		return new ByteArrayInputStream(cipher.doFinal(encryptedData));
	}

	private void initCipher(SecretKey key, IvParameterSpec iv)
			throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException
	{
		// For AES, PKCS5PADDING pads to 16-byte blocks. Input that is not a multiple of 16 bytes
		// fails with IllegalBlockSizeException.
		cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
	}

	/**
	 * Reads a packaged asset and returns a stream over the whole plaintext. It returns null if the
	 * asset is missing or any read or decryption step fails.
	 */
	public ByteArrayInputStream decryptAssetStream(String rundir)
	{
		final InputStream inputStream = AssetDeployer.getInstance().openAssetStream(rundir);

		if (inputStream == null)
		{
			com.fenlenix.dynamicengine.utils.AppLogger.error("File not exists or not available", "path" + rundir);
			return null;
		}

		try
		{
			byte[] encoded = StreamUtils.readAll(inputStream);
			inputStream.close();

			return decryptBytes(encoded);
		}
		catch (Exception ex)
		{
			com.fenlenix.dynamicengine.utils.AppLogger.error("getDecryptedInputStream exception", ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Same as decryptAssetStream, but reads through openEmbeddedAsset.
	 */
	public ByteArrayInputStream decryptResourceStream(String rundir)
	{
		final InputStream inputStream = AssetDeployer.getInstance().openEmbeddedAsset(rundir);

		if (inputStream == null)
		{
			com.fenlenix.dynamicengine.utils.AppLogger.error("File not exists or not available", "path" + rundir);
			return null;
		}

		try
		{
			byte[] encoded = StreamUtils.readAll(inputStream);
			inputStream.close();

			return decryptBytes(encoded);
		}
		catch (Exception ex)
		{
			com.fenlenix.dynamicengine.utils.AppLogger.error("getDecryptedInputStream exception", ex.getMessage(), ex);
		}
		return null;
	}
}
