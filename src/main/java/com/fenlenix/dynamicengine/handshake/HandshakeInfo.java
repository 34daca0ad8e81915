package com.fenlenix.dynamicengine.handshake;

import java.security.PublicKey;

/**
 * Holds the public key, its identifier and the protocol version from one handshake step. The
 * no-argument constructor leaves all three null.
 */
public class HandshakeInfo
{
	private PublicKey publicKey;
	private String identifier;
	private ProtocolVersion protocolVersion;

	public HandshakeInfo()
	{
		this.publicKey = null;
	}

	public HandshakeInfo(PublicKey publicKey, String identifier, ProtocolVersion protocolVersion)
	{
		this.publicKey = publicKey;
		this.identifier = identifier;
		this.protocolVersion = protocolVersion;
	}

	public PublicKey getPublicKey()
	{
		return this.publicKey;
	}

	public String getIdentifier()
	{
		return this.identifier;
	}

	public ProtocolVersion getProtocolVersion()
	{
		return this.protocolVersion;
	}
}
