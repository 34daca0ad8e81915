package com.fenlenix.dynamicengine.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.fenlenix.dynamicengine.bridge.AppConfig;

/**
 * Password-based AES/CBC encryption. The key length and iteration count come from AppConfig, so
 * encrypt and decrypt must see the same config values, or decryption fails.
 */
public class CryptoUtils {

    /**
     * Encryption using AES - CBC / PKCS5 padding with a random initialization vector
     *
     * @param passw the master password of the ciphering key
     * @param clear text to cipher
     * @return Base64 cipher text, salt and IV joined by "|"
     */
    public static String encrypt(String passw, String clear) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The iteration count is read from getPbkdf2Iterations and the key length in bits from
        // getAesKeyLength. The salt is key bits / 8 bytes, e.g. 256 bits gives a 32-byte salt. AES
        // accepts only 128, 192 or 256-bit keys.
        int pbkdf2Iterations = AppConfig.getInstance().getPbkdf2Iterations();
        int keyLen = AppConfig.getInstance().getAesKeyLength();
        int saltLen = keyLen / Byte.SIZE;
        // salt
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[saltLen];
        // generate random salt
        random.nextBytes(salt);
        // get key to cipher from password + salt
        SecretKey secretKey = deriveKey(passw, pbkdf2Iterations, keyLen, salt);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is one cipher block, 16 bytes for AES.
        byte[] iv = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
        byte[] encrypted = cipher.doFinal(clear.getBytes("UTF-8"));
        // Base64.DEFAULT output may contain line breaks but never "|", so the separator stays
        // unambiguous.
        String cipherB64 = Base64.encodeToString(encrypted, Base64.DEFAULT);
        // append the encoded salt as second item
        String saltB64 = Base64.encodeToString(salt, Base64.DEFAULT);
        cipherB64 += "|" + saltB64;
        // append the encoded IV as third and last item
        String ivB64 = Base64.encodeToString(iv, Base64.DEFAULT);
        cipherB64 += "|" + ivB64;
        return cipherB64;
    }

    /**
     * Key derivation from PBKDF2(HMAC SHA1) algorithm
     *
     * @param keyLen in bits
     * @return the secret key
     */
    private static SecretKey deriveKey(String passw, int pbkdf2Iterations, int keyLen, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // keyLen is in bits. The PBKDF2 output bytes are used directly as the AES key.
        PBEKeySpec keySpec = new PBEKeySpec(passw.toCharArray(), salt, pbkdf2Iterations, keyLen);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey pbkdf2Key = keyFactory.generateSecret(keySpec);
        byte[] encoded = pbkdf2Key.getEncoded();
        return new SecretKeySpec(encoded, "AES");
    }

    /**
     * Decryption complementary to encrypt() - see description of this
     *
     * @return clear
     */
    public static String decrypt(String passw, String cipher) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Expects "cipher|salt|iv". Fewer than three parts throws ArrayIndexOutOfBoundsException.
        // A wrong password or wrong config values usually surface as BadPaddingException.
        String [] cipherComps = cipher.split("\\|");
        byte [] data = Base64.decode(cipherComps[0], Base64.DEFAULT);
        byte [] salt = Base64.decode(cipherComps[1], Base64.DEFAULT);
        byte [] iv  = Base64.decode(cipherComps[2], Base64.DEFAULT);
        SecretKey secretKey = deriveKey(passw, AppConfig.getInstance().getPbkdf2Iterations(), AppConfig.getInstance().getAesKeyLength(), salt);
        Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        dcipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
        byte[] clear = dcipher.doFinal(data);
        return new String(clear, "UTF-8");
    }

}
