package com.fenlenix.dynamicengine.network;

import java.math.BigInteger;

/**
 * Describes a public key: algorithm, key id, key text and exponent.
 */
public interface EncryptionKey {

	public String getAlgorithm();
	
	public String getPublicKey();
	
	public String getKeyId();
	
	public BigInteger getExponent();
}
