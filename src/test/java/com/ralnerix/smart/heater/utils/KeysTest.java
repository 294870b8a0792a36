/*
 * Checks Keys' signing and device-blob encryption against the JDK's own verifiers and ciphers.
 * Keys is given keys as hex from DataEncoder and returns hex signatures or raw blobs. A signature
 * must verify with SHA1withDSA over the same big-endian encoding, and must fail once a signed
 * value changes. Blobs are encrypted with a public key that getPublicKey rebuilds from hex, then
 * decrypted with the matching private key: RSA through PKCS1 padding, EC through Keys' own cipher
 * and the spec it builds from a derivation and a nonce. An unreadable key or empty data is
 * expected to give null, not an exception.
 */
package com.ralnerix.smart.heater.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.junit.Test;

/** Request signatures and device blobs made by Keys, checked with the matching other key. */
public class KeysTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Keys.
     */
    private final Keys keys = new Keys();

    @Test
    public void clientDataSignatureVerifiesWithThePublicKey() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("DSA").generateKeyPair();
        // getEncoded on a private key gives its standard encoded form, which Keys has to read back
        // from the hex.
        String privateHex = DataEncoder.bytesToHex(pair.getPrivate().getEncoded());
        String signatureHex = keys.signClientData(privateHex, 42L, "anna@example.com", 1700000000000L);

        Signature verifier = Signature.getInstance("SHA1withDSA");
        verifier.initVerify(pair.getPublic());
        // The verifier must be fed the same encoding signClientData signed: id, name, then time,
        // in that order.
        verifier.update(DataEncoder.encodeToBigEndianBytes(42L, "anna@example.com", 1700000000000L));
        assertTrue(verifier.verify(DataEncoder.hexToBytes(signatureHex)));

        // data signed is bound to its values
        verifier.initVerify(pair.getPublic());
        // Only the first value changes, 42 to 43, so a passing check shows that the signature
        // covers the values themselves.
        verifier.update(DataEncoder.encodeToBigEndianBytes(43L, "anna@example.com", 1700000000000L));
        assertTrue(!verifier.verify(DataEncoder.hexToBytes(signatureHex)));
    }

    @Test
    public void badPrivateKeyGivesNoSignature() {
        // The string is valid hex but not an encoded key, so signing is expected to give null.
        assertNull(keys.signClientData("00ff", 1L));
    }

    @Test
    public void rsaDeviceBlobDecryptsWithThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // With a 1024-bit key, PKCS1 padding can encrypt at most 128 - 11 = 117 bytes, and the
        // 21-byte data fits.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] data = "ssid=home;pass=secret".getBytes(StandardCharsets.US_ASCII);
        String publicHex = DataEncoder.bytesToHex(pair.getPublic().getEncoded());

        // false selects the RSA path, and derivation and nonce are passed as null.
        byte[] blob = keys.encryptDeviceBlob(false, keys.getPublicKey(false, publicHex), data, null, null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(data, cipher.doFinal(blob));
        // Empty data is expected to give null rather than an empty blob.
        assertNull(keys.encryptDeviceBlob(false, pair.getPublic(), new byte[0], null, null));
    }

    @Test
    public void ecDeviceBlobDecryptsWithThePrivateKey() throws Exception {
        // Sizes come from Keys' constants so the arrays match what getCypherECSpec expects; the
        // fills give fixed, distinct values.
        byte[] derivation = new byte[Keys.DEVICE_AES_KEY_SIZE_BYTES];
        byte[] nonce = new byte[Keys.DEVICE_AES_BLOCK_SIZE];
        for (int i = 0; i < derivation.length; i++) derivation[i] = (byte) i;
        for (int i = 0; i < nonce.length; i++) nonce[i] = (byte) (100 + i);
        byte[] data = "ssid=home;pass=secret".getBytes(StandardCharsets.US_ASCII);
        Keys.getCipherEC(); // registers Bouncy Castle for the key generator below
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        // The key pair is made on curve secp521r1.
        generator.initialize(new ECGenParameterSpec("secp521r1"));
        KeyPair pair = generator.generateKeyPair();
        String publicHex = DataEncoder.bytesToHex(pair.getPublic().getEncoded());

        byte[] blob = keys.encryptDeviceBlob(true, keys.getPublicKey(true, publicHex), data, derivation, nonce);
        assertNotNull(blob);
        Cipher cipher = Keys.getCipherEC();
        // Decryption works only with the same derivation and nonce the blob was encrypted with.
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate(), keys.getCypherECSpec(derivation, nonce));
        assertArrayEquals(data, cipher.doFinal(blob));
    }
}
