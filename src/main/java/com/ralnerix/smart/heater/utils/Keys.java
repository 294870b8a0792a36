/*
 * Collects the cryptographic helpers used for device data: hex-encoded keys are parsed into JCA
 * keys, client data is signed with SHA1withDSA, and device blobs are encrypted with either RSA or
 * an elliptic-curve IES cipher from Bouncy Castle. A boolean named eck runs through the encryption
 * and key-parsing methods and picks the EC path when true and the RSA path when false. Instances
 * cache one KeyFactory per algorithm, so parsing many keys through one Keys object reuses the
 * factories. The static helpers hash data with SHA-1, and the deprecated members forward to
 * DataEncoder. Public entry points catch every Throwable, log it and return null instead of
 * throwing.
 */
package com.ralnerix.smart.heater.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.IESParameterSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Keys {
    /*
     * Device encryption sizes.
     */
    public static int DEVICE_RSA_ENCRYPTABLE_MAX_SIZE = 117;
    public static int DEVICE_RSA_SIGNATURE_SIZE = 128;
    public static int DEVICE_RSA_ENCRYPTED_SIZE = 128;
    public static int DEVICE_RSA_REVERSE_SIGNATURE_SIZE = 128;
    public static int DEVICE_RSA_REVERSE_ENCRYPTED_SIZE = 128;
    /**
     * Final, but copied once at class initialisation from a non-final field, so later assignments
     * to DEVICE_RSA_REVERSE_ENCRYPTED_SIZE do not change it.
     */
    public static final int DEVICE_REVERSE_ENCRYPTED_MAX_SIZE = DEVICE_RSA_REVERSE_ENCRYPTED_SIZE;
    public static final int DEVICE_ENCRYPTED_MAX_SIZE = 325;
    public static int DEVICE_SIGNATURE_MAX_SIZE = 157;
    public static int DEVICE_REVERSE_SIGNATURE_MAX_SIZE = 157;
    /**
     * Not final and copied from DEVICE_RSA_ENCRYPTABLE_MAX_SIZE when the class is initialised;
     * reassigning either field later leaves the other unchanged.
     */
    public static int DEVICE_ENCRYPTABLE_MAX_SIZE = DEVICE_RSA_ENCRYPTABLE_MAX_SIZE;
    public static int DEVICE_REVERSE_ENCRYPTABLE_MAX_SIZE = 117;
    public static final int DEVICE_AES_KEY_SIZE_BYTES = 32;
    public static final int DEVICE_AES_BLOCK_SIZE = 16;
    public static final int DEVICE_EC_SPECP512R1_ENCRYPTED_MAX_SIZE = 325;
    public static final int DEVICE_EC_SPECP512R1_SIGNATURE_MAX_SIZE = 157;
    public static final int DEVICE_EC_SPECP512R1_REVERSE_SIGNATURE_MAX_SIZE = 157;

    private static final Logger logger = LoggerFactory.getLogger(Keys.class);
    /**
     * Digest lengths in bytes: 160 / 8 = 20 for SHA-1 and 256 / 8 = 32 for SHA-256.
     */
    public static final int SHA1_HASH_LENGTH = 160 / 8;
    public static final int SHA256_HASH_LENGTH = 256 / 8;
    /**
     * Created lazily by the getters below on first use and then reused for the lifetime of this
     * instance; null until that first call.
     */
    private KeyFactory cachedDSAKeyFactory;
    private KeyFactory cachedRSAKeyFactory;
    private KeyFactory cachedECKeyFactory;

    public KeyFactory getKeyFactoryDSA() throws NoSuchAlgorithmException {
        if (cachedDSAKeyFactory == null) {
            cachedDSAKeyFactory = KeyFactory.getInstance("DSA");
        }

        return cachedDSAKeyFactory;
    }

    public KeyFactory getKeyFactoryRSA() throws NoSuchAlgorithmException {
        if (cachedRSAKeyFactory == null) {
            cachedRSAKeyFactory = KeyFactory.getInstance("RSA");
        }

        return cachedRSAKeyFactory;
    }

    public KeyFactory getKeyFactoryEC() throws NoSuchAlgorithmException {
        if (cachedECKeyFactory == null) {
            cachedECKeyFactory = KeyFactory.getInstance("EC");
        }

        return cachedECKeyFactory;
    }

    /**
     * Each digest getter returns a new MessageDigest, so callers never share digest state between
     * calls.
     */
    protected static MessageDigest getMessageDigestSha1() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1");
    }

    protected static MessageDigest getMessageDigestSha256() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256");
    }

    private MessageDigest getMessageDigestSha512() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-512");
    }

    /**
     * All key parsers take the key as hex, turn it into bytes with DataEncoder, and expect X.509
     * encoding for public keys and PKCS#8 encoding for private keys.
     */
    public PublicKey getDSAPublicKey(String keyHex) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = DataEncoder.hexToBytes(keyHex);
        return getKeyFactoryDSA().generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public PublicKey getRSAPublicKey(String keyHex) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = DataEncoder.hexToBytes(keyHex);
        return getKeyFactoryRSA().generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public PublicKey getECPublicKey(String keyHex) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = DataEncoder.hexToBytes(keyHex);
        return getKeyFactoryEC().generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    public PrivateKey getDSAPrivateKey(String keyHex) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = DataEncoder.hexToBytes(keyHex);
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(keyBytes);
        return getKeyFactoryDSA().generatePrivate(pkcs8EncodedKeySpec);
    }

    /**
     * Passing true pins the "SUN" provider, which throws NoSuchProviderException if it is not
     * installed; false lets the JCA choose the first provider that supports SHA1withDSA.
     */
    public Signature getSignatureDSA(boolean sun) throws NoSuchAlgorithmException, NoSuchProviderException {
        return sun ?
                Signature.getInstance("SHA1withDSA", "SUN") :
                Signature.getInstance("SHA1withDSA");

    }

    public static Signature getSignatureRSA() throws NoSuchAlgorithmException {
        return Signature.getInstance(CryptoSettings.RSA_SIGNATURE_TYPE);
    }

    public static Signature getSignatureEC() throws NoSuchAlgorithmException {
        return Signature.getInstance(CryptoSettings.EC_SIGNATURE_TYPE);
    }

    protected static Cipher getCipherRSA() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("RSA/ECB/PKCS1Padding");
    }

    /**
     * Registers Bouncy Castle in the JVM-wide Security provider list only if no provider named
     * "BC" is present yet, so repeated calls add it just once.
     */
    private static void ensureBouncyCastleProvider() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * The provider must be registered before this lookup, otherwise asking for the "BC" provider
     * by name fails with NoSuchProviderException.
     */
    protected static Cipher getCipherEC() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
        ensureBouncyCastleProvider();
        return Cipher.getInstance("ECIESWITHSHA512ANDAES-CBC", "BC");
    }

    /**
     * Builds IES parameters only when derivation is exactly 32 bytes and nonce exactly 16 bytes;
     * any other length or null gives null. The values passed are a 512-bit MAC key, a 16 * 8 =
     * 128-bit cipher key, the nonce as the IV, no encoding vector and no point compression.
     */
    protected AlgorithmParameterSpec getCypherECSpec(byte[] derivation, byte[] nonce) {
        return derivation != null && derivation.length == DEVICE_AES_KEY_SIZE_BYTES && nonce != null && nonce.length == DEVICE_AES_BLOCK_SIZE
                ? new IESParameterSpec(derivation, null, 512, DEVICE_AES_BLOCK_SIZE * 8, nonce, false)
                : null;
    }

    @Deprecated
    public static byte[] encodeToBytes(ByteOrder byteOrder, Object... objs) throws UnsupportedTypeException {
        return DataEncoder.encodeToBytes(byteOrder, objs);
    }

    @Deprecated
    public static byte[] encodeToBigEndianBytes(Object... objs) throws UnsupportedTypeException {
        return DataEncoder.encodeToBigEndianBytes(objs);
    }

    @Deprecated
    public static byte[] encodeIntsToLittleEndianBytes(int[] values, int startIndex, int endIndexExclusive) {
        return DataEncoder.encodeIntsToLittleEndianBytes(values, startIndex, endIndexExclusive);
    }

    @Deprecated
    public static int[] decodeIntsFromLittleEndianBytes(byte[] data, int startIndex, int endIndexExclusive) {
        return DataEncoder.decodeIntsFromLittleEndianBytes(data, startIndex, endIndexExclusive);
    }

    @Deprecated
    public static String bytesToHex(byte[] bytes) {
        return DataEncoder.bytesToHex(bytes);
    }

    @Deprecated
    public static String bytesToHex(byte[] bytes, boolean includeColon) {
        return DataEncoder.bytesToHex(bytes, includeColon);
    }

    /**
     * ByteBuffer defaults to big-endian order, so the 8 returned bytes put the most significant
     * byte first: 1 becomes 00 00 00 00 00 00 00 01.
     */
    @Deprecated
    public static byte[] longToBytesBigEndian(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buffer.putLong(value);
        return buffer.array();
    }

    @Deprecated
    protected static long toUnsignedLong(byte byteValue) {
        return DataEncoder.toUnsignedLong(byteValue);
    }

    /**
     * Parses privateKey as a hex PKCS#8 DSA key and hands it to the overload below. A parse
     * failure is logged and gives null, just like a signing failure.
     */
    public String signClientData(String privateKey, Object... data) {
        try {
            return signClientData(getDSAPrivateKey(privateKey), data);
        } catch (Throwable e) {
            logger.error("Sign client data problem", e);
            return null;
        }
    }


    /**
     * Encodes the data objects big-endian through DataEncoder, signs them with SHA1withDSA from
     * the default provider, and returns the signature as hex with the colon option enabled.
     */
    private String signClientData(PrivateKey privateKey, Object... data) {
        try {
            Signature signature = getSignatureDSA(false);
            signature.initSign(privateKey);
            signature.update(DataEncoder.encodeToBigEndianBytes(data));
            return DataEncoder.bytesToHex(signature.sign(), true);
        } catch (Throwable e) {
            logger.error("Sing slient data problem", e);
            return null;
        }
    }

    /**
     * true selects the algorithm named by CryptoSettings.EC_SIGNATURE_TYPE; false selects
     * CryptoSettings.RSA_SIGNATURE_TYPE.
     */
    protected static Signature getSignature(boolean eck) throws NoSuchAlgorithmException {
        return eck ? getSignatureEC() : getSignatureRSA();
    }

    /**
     * Returns null, without logging, for a null key or null/empty data. Any exception thrown
     * during encryption is logged and also turned into null, so callers cannot tell a bad input
     * from a cipher failure.
     */
    public byte[] encryptDeviceBlob(boolean eck, PublicKey key, byte[] data, byte[] derivation, byte[] nonce) {

        if (key == null) {
            return null;
        }

        if (data == null || data.length == 0) {
            return null;
        }

        try {
            return encryptDeviceBlobThrows(eck, key, data, derivation, nonce);

        } catch (Throwable e) {
            logger.error("Encrypt RSA blob problem", e);
            return null;
        }
    }

    /**
     * Repeats the null and empty checks so it can be called directly, but lets cipher exceptions
     * reach the caller. With eck the EC IES cipher is initialised with the spec from
     * getCypherECSpec, which is null unless derivation and nonce have the exact required lengths.
     * Otherwise RSA/ECB/PKCS1Padding is used, and derivation and nonce are ignored.
     */
    public byte[] encryptDeviceBlobThrows(boolean eck, PublicKey key, byte[] data, byte[] derivation, byte[] nonce)
            throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        if (key == null) {
            return null;
        }

        if (data == null || data.length == 0) {
            return null;
        }

        byte[] encrypted;
        if (eck) {
            Cipher cypher = getCipherEC();
            cypher.init(Cipher.ENCRYPT_MODE, key, getCypherECSpec(derivation, nonce));
            encrypted = cypher.doFinal(data);
        } else {
            Cipher cypher = getCipherRSA();
            cypher.init(Cipher.ENCRYPT_MODE, key);
            encrypted = cypher.doFinal(data);
        }

        return encrypted;
    }

    @Deprecated
    public byte[] encryptDeviceBlob(boolean eck, String key, byte[] data, byte[] derivation, byte[] nonce) {
        try {
            return encryptDeviceBlob(eck, getPublicKey(eck, key), data, derivation, nonce);
        } catch (Throwable e) {
            logger.error("encryptDeviceBlob blob problem", e);
            return null;
        }
    }

    public PublicKey getPublicKey(boolean eck, String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return eck ? getECPublicKey(key) : getRSAPublicKey(key);
    }

    /**
     * Any exception raised while hashing is caught and logged, and the method returns null in that
     * case.
     */
    public static byte[] getSha1(byte[] data) {
        try {
            MessageDigest md = getMessageDigestSha1();
            if (md != null) {
                md.reset();
                md.update(data);
                return md.digest();
            }
        } catch (Throwable e) {
            logger.error("SHA1 problem", e);
        }
        return null;
    }

    /**
     * No arguments give an empty array, and one argument is encoded directly. Several arguments
     * are concatenated with no separator before encoding, so ("ab", "c") gives the same bytes as
     * ("abc").
     */
    protected static byte[] getUSASCIIBytes(String... args) throws UnsupportedEncodingException {
        if (args.length == 0) {
            return new byte[0];
        } else if (args.length == 1) {
            return args[0].getBytes("US-ASCII");
        } else {
            StringBuilder buffer = new StringBuilder();
            for (String s : args) {
                buffer.append(s);
            }
            return buffer.toString().getBytes("US-ASCII");
        }
    }

    /**
     * @param args strings to hash
     * @return SHA1 hash of ASCII based strings.
     */
    public static byte[] getSha1AsciiOnly(String... args) {
        try {
            // Because the arguments are joined without separators, getSha1AsciiOnly("ab", "c") and
            // getSha1AsciiOnly("abc") return the same hash.
            return getSha1(getUSASCIIBytes(args));
        } catch (Throwable e) {
            logger.error("SHA1 ASCII read problem problem", e);
        }
        return null;
    }

    @Deprecated
    public static long unpackUnsignedInt32BigEndianUnchecked(byte[] data) {
        return DataEncoder.unpackUnsignedInt32BigEndianUnchecked(data);
    }
}
