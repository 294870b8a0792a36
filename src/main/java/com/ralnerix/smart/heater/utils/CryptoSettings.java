/*
 * Holds JCA signature algorithm names for RSA (SHA-1) and elliptic-curve (SHA-256) signatures; it
 * cannot be instantiated.
 */
package com.ralnerix.smart.heater.utils;

public class CryptoSettings {
    public static final String RSA_SIGNATURE_TYPE = "SHA1withRSA";
    public static final String EC_SIGNATURE_TYPE = "SHA256withECDSA";

    private CryptoSettings() {
    }
}
