package com.fenlenix.dynamicengine.network;

import java.math.BigInteger;

/**
 * Pins for the server's leaf certificate: public key, issuer, subject and serial number. Each
 * non-null pin must match its field, verbatim or as a regular expression; null skips the field.
 */
public interface CertificatePins {

	public String getPublicKeyPin();
	
	public String getIssuerPin();
	
	public String getSubjectPin();
	
	public BigInteger getSerialNumberPin();
}
