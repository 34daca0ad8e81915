package com.fenlenix.almasraf;

import com.fenlenix.dynamicengine.network.CertificatePins;

import java.math.BigInteger;

/**
 * Production overrides of the base configuration
 */
public class ReleaseConfig extends AppConfig {
    private static ReleaseConfig instance;

    /**
     * Singleton class
     *
     * @return the shared instance
     */
    public static ReleaseConfig getInstance() {
        // Created on first call and reused afterwards, so every getInstance call sees the same
        // overrides.
        if (instance == null) {
            instance = new ReleaseConfig();
        }

        return instance;
    }

    @Override
    public String getServerUrl() {
        // Same address as getAssetServerUrl, so both engine server settings point to one host.
        return "https://mobileapp.examplebankonline.example/json";
    }

    @Override
    public String getAssetServerUrl() {
        return "https://mobileapp.examplebankonline.example/json";
    }

    @Override
    public boolean isCertificatePinning() {
        return true;
    }

    @Override
    public CertificatePins getPinningConfig() {

        // The subject and issuer pins hold regular expressions over certificate names (CN=...).
        // The public key and serial number pins stay null.
        return new CertificatePins() {
            @Override
            public String getSubjectPin() {
                return ".*CN=mobileapp\\.examplebankonline\\.example.*";
            }

            @Override
            public String getIssuerPin() {
                return ".*CN=DigiCert SHA2 Secure Server CA.*";
            }

            @Override
            public String getPublicKeyPin() {
                return null;
            }

            @Override
            public BigInteger getSerialNumberPin() {
                return null;
            }
        };
    }

    @Override
    public boolean isLoggingEnabled() {
        return false;
    }
}
