/*
 * Builds encrypted, checksummed UDP command packets for a heater identified by a numeric id, sends
 * each one to a configured address and, for most commands, waits for a single signed reply that it
 * verifies and decodes. Each read or write method runs on an AsyncTask. getUplinkBytes assembles
 * the packet, broadcastUplinkAndListen does one send and an optional receive on a fresh socket,
 * and interpretWriteResponse or interpretReadDeviceStatusResponse checks the echoed timestamp and
 * the signature before the callback runs. The device public key and the newCryptoSchema flag are
 * used both to encrypt and to verify, so both must match the target device.
 */
package com.ralnerix.smarthome.heater.connectors;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.ralnerix.smart.heater.database.data.DeviceType;
import com.ralnerix.smart.heater.heater.data.DeviceStatus;
import com.ralnerix.smart.heater.utils.Keys;
import com.ralnerix.smart.heater.utils.MathUtils;
import com.ralnerix.smart.heater.utils.UnsupportedTypeException;
import com.ralnerix.smarthome.heater.utils.AndroidUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AdaxUdpDeviceConnector {
    private static final String LOG_TAG = "AdaxUdpDeviceConnector";

    /**
     * Destination port for every uplink; replies are read back on the sending socket's own local
     * port.
     */
    private static final int UDP_SEND_PORT = 25698;
    private static final String UDP_SEND_ADDRESS = "255.255.255.255";

    /**
     * Set once BouncyCastleProvider has been registered by ensureOurBC, so later packets skip the
     * remove-and-add step. It is static, so every connector in the process shares it.
     */
    private static boolean addedOurBC = false;
    /**
     * Command codes, carried as one byte inside the encrypted plaintext.
     */
    private enum UDPCommandType {
        SET_TARGET      ((byte) 0x05),
        GET_STATUS      ((byte) 0x04),
        START_BLINK     ((byte) 0x01),
        STOP_BLINK      ((byte) 0x02),
        QUICK_REFRESH   ((byte) 0x03),
        MANAGE_EXTERNALLY((byte) 0x06);
        private final byte id;
        UDPCommandType(byte id) {
            this.id = id;
        }
    }
    private final Handler uiHandler;
    private final Keys keys;
    /**
     * Receive timeout handed to DatagramSocket.setSoTimeout; zero there means waiting without
     * limit.
     */
    private final int timeoutListenMs;
    /**
     * Used both to encrypt uplink blobs and to verify reply signatures, so it must be the key of
     * the addressed device.
     */
    private PublicKey devicePublicKey;
    /**
     * Resolved with InetAddress.getByName on every send, so it may be a hostname, a unicast IP or
     * a broadcast address, and a change takes effect on the next call.
     */
    private String ipAddressString;
    private String firmwareVersionStr;
    private long deviceId;
    /**
     * Selects EC instead of RSA for signature verification and is also passed to
     * encryptDeviceBlob, so it must match the kind of key in devicePublicKey.
     */
    private boolean newCryptoSchema;

    public AdaxUdpDeviceConnector(Handler uiHandler, int timeoutListenMs, long deviceId, String ipAddress, PublicKey publicKey, boolean newCryptoSchema) throws SocketException, NoSuchAlgorithmException, InvalidKeySpecException {
        this.uiHandler = uiHandler;
        this.timeoutListenMs = timeoutListenMs;
        this.keys = new Keys();
        this.deviceId = deviceId;
        this.setFirmwareVersionStr(null, DeviceType.UNKNOWN);
        this.setIpAddressString(ipAddress);
        this.setDevicePublicKey(publicKey);
        this.newCryptoSchema = newCryptoSchema;
    }

    /**
     * The deviceType argument is not stored; only the version string is kept, and it is written
     * under the instance lock.
     */
    public void setFirmwareVersionStr(String firmwareVersionStr, DeviceType deviceType) {
        synchronized (this) {
            this.firmwareVersionStr = firmwareVersionStr;
        }
    }

    public void setIpAddressString(String ipAddressString) {
        this.ipAddressString = ipAddressString;
    }
    public void setDevicePublicKey(PublicKey devicePublicKey) {
        this.devicePublicKey = devicePublicKey;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getFirmwareVersionStr() {
        return firmwareVersionStr;
    }

    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Nothing to release here, because each exchange opens and closes its own socket.
     */
    public void stop() {
    }

    /**
     * All command methods follow the same pattern. The timestamp is whole seconds since the epoch,
     * cut to int, and the device must echo it back. A packet that could not be built yields a
     * (null, null) pair, which onPostExecute reports as failure with a null status.
     */
    public void writeStartBlink(IWriteCallback callback) {
        AndroidUtils.executeAsyncTask(new AsyncTask<Void, Void, Pair<Integer, Boolean>>() {
            @Override
            protected Pair<Integer, Boolean> doInBackground(Void... voids) {
                int timestamp = (int) (System.currentTimeMillis() / 1000);
                byte[] bytes = AdaxUdpDeviceConnector.this.getUplinkBytes(UDPCommandType.START_BLINK, timestamp);
                if (bytes == null) return new Pair<>(null, null);
                byte[] recv = AdaxUdpDeviceConnector.this.broadcastUplinkAndListen(bytes, true);
                return AdaxUdpDeviceConnector.this.interpretWriteResponse(recv, timestamp);
            }

            @Override
            protected void onPostExecute(Pair<Integer, Boolean> result) {
                super.onPostExecute(result);
                // result.second is null when the packet could not be built, so it is tested before
                // unboxing.
                callback.onWrote(result.second != null && result.second, result.first);
            }
        });
    }

    public void writeStopBlink(IWriteCallback callback) {
        AndroidUtils.executeAsyncTask(new AsyncTask<Void, Void, Pair<Integer, Boolean>>() {
            @Override
            protected Pair<Integer, Boolean> doInBackground(Void... voids) {
                int timestamp = (int) (System.currentTimeMillis() / 1000);
                byte[] bytes = AdaxUdpDeviceConnector.this.getUplinkBytes(UDPCommandType.STOP_BLINK, timestamp);
                if (bytes == null) return new Pair<>(null, null);
                byte[] recv = AdaxUdpDeviceConnector.this.broadcastUplinkAndListen(bytes, true);
                return AdaxUdpDeviceConnector.this.interpretWriteResponse(recv, timestamp);
            }

            @Override
            protected void onPostExecute(Pair<Integer, Boolean> result) {
                super.onPostExecute(result);
                callback.onWrote(result.second != null && result.second, result.first);
            }
        });
    }

    /**
     * target is narrowed to a short before encoding, so values outside -32768..32767 wrap; for
     * example, 40000 becomes -25536.
     */
    public void writeTarget(int target, IWriteCallback callback) {
        AndroidUtils.executeAsyncTask(new AsyncTask<Void, Void, Pair<Integer, Boolean>>() {
            @Override
            protected Pair<Integer, Boolean> doInBackground(Void... voids) {
                int timestamp = (int) (System.currentTimeMillis() / 1000);
                byte[] bytes = AdaxUdpDeviceConnector.this.getUplinkBytes(UDPCommandType.SET_TARGET, timestamp, (short) target);
                if (bytes == null) return new Pair<>(null, null);
                byte[] recv = AdaxUdpDeviceConnector.this.broadcastUplinkAndListen(bytes, true);
                return AdaxUdpDeviceConnector.this.interpretWriteResponse(recv, timestamp);
            }

            @Override
            protected void onPostExecute(Pair<Integer, Boolean> result) {
                super.onPostExecute(result);
                callback.onWrote(result.second != null && result.second, result.first);
            }
        });
    }

    /**
     * Nothing is awaited here: status 1 and success are reported whenever the packet was built,
     * whatever the outcome of the send.
     */
    public void writeQuickUpdate(IWriteCallback callback) {
        AndroidUtils.executeAsyncTask(new AsyncTask<Void, Void, Pair<Integer, Boolean>>() {
            @Override
            protected Pair<Integer, Boolean> doInBackground(Void... voids) {
                int timestamp = (int) (System.currentTimeMillis() / 1000);
                byte[] bytes = AdaxUdpDeviceConnector.this.getUplinkBytes(UDPCommandType.QUICK_REFRESH, timestamp);
                if (bytes == null) return new Pair<>(null, null);
                AdaxUdpDeviceConnector.this.broadcastUplinkAndListen(bytes, false);
                return new Pair<>(1, true);
            }

            @Override
            protected void onPostExecute(Pair<Integer, Boolean> result) {
                super.onPostExecute(result);
                callback.onWrote(result.second != null && result.second, result.first);
            }
        });
    }

    /**
     * Sends one zero byte as its argument. The callback gets a DeviceStatus only when a verified
     * reply carries status 1, and null otherwise.
     */
    public void readStatus(IReadCallback callback) {
        AndroidUtils.executeAsyncTask(new AsyncTask<Void, Void, Pair<Integer, DeviceStatus>>() {
            @Override
            protected Pair<Integer, DeviceStatus> doInBackground(Void... voids) {
                int timestamp = (int) (System.currentTimeMillis() / 1000);
                byte[] bytes = AdaxUdpDeviceConnector.this.getUplinkBytes(UDPCommandType.GET_STATUS, timestamp, (byte) 0);
                if (bytes == null) return new Pair<>(null, null);
                byte[] recv = AdaxUdpDeviceConnector.this.broadcastUplinkAndListen(bytes, true);
                return AdaxUdpDeviceConnector.this.interpretReadDeviceStatusResponse(recv, timestamp);
            }

            @Override
            protected void onPostExecute(Pair<Integer, DeviceStatus> result) {
                super.onPostExecute(result);
                // operationStatus is the device's status byte, or null when no verified reply
                // arrived.
                callback.onRead(result.second, result.first);
            }
        });
    }

    /**
     * Expected reply: bytes fc fc 01, a signature-length byte, a fixed signature area of
     * DEVICE_SIGNATURE_MAX_SIZE bytes whose first signatureLenght bytes are the signature, then a
     * signed status byte and the 4-byte big-endian timestamp. A null or empty array, as returned
     * when no reply came or the send failed, gives (null, false).
     */
    private Pair<Integer, Boolean> interpretWriteResponse(byte[] data, int timestamp) {
        Integer commandResultStatus = null;
        boolean verified = false;
        if (data != null && data.length > Keys.DEVICE_SIGNATURE_MAX_SIZE + 9 && data[0] == (byte)0xfc && data[1] == (byte)0xfc && data[2] == (byte)0x01) {
            int signatureLenght = MathUtils.toUnsignedInt(data[3]);
            // Indexes past the end of data are zero-filled by copyOfRange rather than throwing.
            byte[] signature = Arrays.copyOfRange(data, 4, 4 + signatureLenght);
            byte[] signedData = Arrays.copyOfRange(data, 4 + Keys.DEVICE_SIGNATURE_MAX_SIZE, 4 + Keys.DEVICE_SIGNATURE_MAX_SIZE + 4 + 1);//1 byte result status + 4 bytes timestamp
            byte originalResultStatus = data[4 + Keys.DEVICE_SIGNATURE_MAX_SIZE];

            boolean doubleCheck = false;
            byte[] bytesTimestamp = null;
            try {
                bytesTimestamp = Keys.encodeToBigEndianBytes(timestamp);
            } catch (UnsupportedTypeException e) {
                //ignore
            }
            // The reply must echo exactly the timestamp this request sent, which ties it to this
            // request; any mismatch skips verification and leaves the result unverified.
            if (bytesTimestamp != null &&
                bytesTimestamp[0] == data[5 + Keys.DEVICE_SIGNATURE_MAX_SIZE] &&
                bytesTimestamp[1] == data[6 + Keys.DEVICE_SIGNATURE_MAX_SIZE] &&
                bytesTimestamp[2] == data[7 + Keys.DEVICE_SIGNATURE_MAX_SIZE] &&
                bytesTimestamp[3] == data[8 + Keys.DEVICE_SIGNATURE_MAX_SIZE]) {
                doubleCheck = true;
            } else {
                doubleCheck = false;
            }
            if (doubleCheck) {
                try {
                    // Any exception while getting, initialising or running the verifier is
                    // swallowed and counts as a failed verification.
                    Signature sig = !newCryptoSchema ? Keys.getSignatureRSA() : Keys.getSignatureEC();
                    sig.initVerify(this.devicePublicKey);
                    sig.update(signedData);
                    if (sig.verify(signature)) {verified = true;}
                } catch (Exception ex) {
                    //nothing
                }
                if (verified) {commandResultStatus = (int) originalResultStatus;}
            }

        }

        // Worked cases: a verified reply with status 1 gives (1, true), a verified reply with
        // status 0 gives (0, false), and an unverified reply gives (null, false).
        return new Pair<>(commandResultStatus, verified && Integer.valueOf(1).equals(commandResultStatus));
    }

    /**
     * Same framing and checks as interpretWriteResponse, but the signed block spans 21 bytes, so
     * the temperature fields are covered by the signature.
     */
    private Pair<Integer, DeviceStatus> interpretReadDeviceStatusResponse(byte[] data, int timestamp) {
        Integer commandResultStatus = null;
        DeviceStatus deviceStatus = null;
        boolean verified = false;
        if (data != null && data.length > Keys.DEVICE_SIGNATURE_MAX_SIZE + 25 && data[0] == (byte)0xfc && data[1] == (byte)0xfc && data[2] == (byte)0x01) {
            int signatureLenght = MathUtils.toUnsignedInt(data[3]);
            byte[] signature = Arrays.copyOfRange(data, 4, 4 + signatureLenght);
            byte[] signedData = Arrays.copyOfRange(data, 4 + Keys.DEVICE_SIGNATURE_MAX_SIZE, 4 + Keys.DEVICE_SIGNATURE_MAX_SIZE + 21);//1 byte result status + 4 bytes timestamp + 4 bytes currTemp + 4 bytes targTemp + 8 further bytes
            byte originalResultStatus = data[4 + Keys.DEVICE_SIGNATURE_MAX_SIZE];

            boolean doubleCheck = false;
            byte[] bytesTimestamp = null;
            try {
                bytesTimestamp = Keys.encodeToBigEndianBytes(timestamp);
            } catch (UnsupportedTypeException e) {
                //ignore
            }
            if (bytesTimestamp != null &&
                    bytesTimestamp[0] == data[5 + Keys.DEVICE_SIGNATURE_MAX_SIZE] &&
                    bytesTimestamp[1] == data[6 + Keys.DEVICE_SIGNATURE_MAX_SIZE] &&
                    bytesTimestamp[2] == data[7 + Keys.DEVICE_SIGNATURE_MAX_SIZE] &&
                    bytesTimestamp[3] == data[8 + Keys.DEVICE_SIGNATURE_MAX_SIZE]) {
                doubleCheck = true;
            } else {
                doubleCheck = false;
            }
            if (doubleCheck) {
                try {
                    Signature sig = !newCryptoSchema ? Keys.getSignatureRSA() : Keys.getSignatureEC();
                    sig.initVerify(this.devicePublicKey);
                    sig.update(signedData);
                    if (sig.verify(signature)) {verified = true;}
                } catch (Exception ex) {
                    //nothing
                }
                if (verified) {
                    commandResultStatus = (int) originalResultStatus;
                    if (Integer.valueOf(1).equals(commandResultStatus)) {
                        deviceStatus = new DeviceStatus();
                        // Both temperatures are signed big-endian ints that follow the timestamp,
                        // and they are stored without conversion.
                        int currTemp = parseInt32MSB(data[9 + Keys.DEVICE_SIGNATURE_MAX_SIZE], data[10 + Keys.DEVICE_SIGNATURE_MAX_SIZE], data[11 + Keys.DEVICE_SIGNATURE_MAX_SIZE], data[12 + Keys.DEVICE_SIGNATURE_MAX_SIZE]);
                        deviceStatus.setCurrTemp(currTemp);
                        int targTemp = parseInt32MSB(data[13 + Keys.DEVICE_SIGNATURE_MAX_SIZE], data[14 + Keys.DEVICE_SIGNATURE_MAX_SIZE], data[15 + Keys.DEVICE_SIGNATURE_MAX_SIZE], data[16 + Keys.DEVICE_SIGNATURE_MAX_SIZE]);
                        deviceStatus.setTargTemp(targTemp);
                    }
                }
            }

        }

        return new Pair<>(commandResultStatus, deviceStatus);
    }

    /**
     * Replaces any provider registered under the name "BC" with a BouncyCastleProvider instance.
     * addProvider returns -1 if that provider was already installed; the flag then stays false,
     * and the next call repeats the swap.
     */
    private static void ensureOurBC() {
        if (!addedOurBC) {
            Security.removeProvider("BC");
            addedOurBC = Security.addProvider(new BouncyCastleProvider()) > -1;
        }
    }

    /**
     * Packet layout: a 13-byte header (fe fe 01, the 8-byte big-endian device id, a 2-byte
     * ciphertext length), a 32-byte salt, a 16-byte nonce, then the ciphertext. The plaintext
     * block is DEVICE_ENCRYPTABLE_MAX_SIZE bytes long: a CRC-8 byte, the 4-byte timestamp, the
     * command id, the argument length, the encoded arguments and a random fill. Any size mismatch
     * or exception returns null, which callers treat as failure.
     */
    private byte[] getUplinkBytes(UDPCommandType command, int timestamp, Object... params) {
        try {
            ensureOurBC();
            int encryptedDataSize = Keys.DEVICE_ENCRYPTABLE_MAX_SIZE;
            byte[] bytesToSend = new byte[13/*3 magic bytes, 8 bytes for device id, 2 bytes for encrypted length*/];
            int cursor = 0;
            bytesToSend[cursor++] = (byte) 0xfe;
            bytesToSend[cursor++] = (byte) 0xfe;
            bytesToSend[cursor++] = (byte) 0x1;
            byte[] bytedeviceId = Keys.encodeToBigEndianBytes(deviceId);
            System.arraycopy(bytedeviceId, 0, bytesToSend, cursor, bytedeviceId.length);
            cursor += bytedeviceId.length;

            // header plus the two length bytes must fill exactly 13 bytes
            if (cursor + 2 != 13) {
                Log.e(LOG_TAG, "getUplinkBytes: unexpected header size");
                return null;
            }

            byte[] args = Keys.encodeToBigEndianBytes(params);
            byte[] encodedParams = new byte[encryptedDataSize];
            int encodedCursor = 0;
            // Byte 0 is reserved for now and receives the checksum once the rest of the block,
            // random fill included, is in place.
            encodedCursor += 1; //crc8 byte
            byte[] bytesTimestamp = Keys.encodeToBigEndianBytes(timestamp);
            System.arraycopy(bytesTimestamp, 0, encodedParams, encodedCursor, bytesTimestamp.length);
            encodedCursor += bytesTimestamp.length; //timestamp
            encodedParams[encodedCursor++] = command.id;
            // The length is stored as a single byte, so only its low 8 bits are kept.
            encodedParams[encodedCursor++] = (byte) args.length;
            System.arraycopy(args, 0, encodedParams, encodedCursor, args.length);
            encodedCursor += args.length;
            // The random fill pads the block to its fixed size, so every plaintext has the same
            // length whatever the command.
            byte[] randomBytes = getRandomBytes(encodedParams.length - encodedCursor);
            System.arraycopy(randomBytes, 0, encodedParams, encodedCursor, randomBytes.length);
            encodedCursor += randomBytes.length;
            if (encodedCursor != encryptedDataSize) {
                Log.e(LOG_TAG, "getUplinkBytes: unexpected data size");
                return null;
            }
            // The checksum covers byte 1 to the end and never includes byte 0 itself.
            byte crc8 = AdaxUdpDeviceConnector.getCRC8ForBuffer(encodedParams, 1, encodedParams.length - 1);
            encodedParams[0] = crc8;

            // A fresh salt and nonce are made for each packet and sent in clear right after the
            // header.
            byte[] salt = getRandomBytes(32);
            byte[] nonce = getRandomBytes(16);
            byte[] encryptedParams = keys.encryptDeviceBlob(newCryptoSchema, devicePublicKey, encodedParams, salt, nonce);
            if (encryptedParams == null || encryptedParams.length > Keys.DEVICE_ENCRYPTED_MAX_SIZE) {
                Log.e(LOG_TAG, "getUplinkBytes: unexpected encrypted size");
                return null;
            }

            // Length is written as 2 big-endian bytes; for example, 325 (0x0145) becomes 0x01,
            // 0x45.
            bytesToSend[cursor++] = (byte) ((encryptedParams.length >> 8) & 0xff);
            bytesToSend[cursor++] = (byte) (encryptedParams.length & 0xff);
            // 13 bytes header + 32 bytes salt + 16 bytes nonce + 325 bytes encrypted data
            byte[] newBytes = new byte[386];
            System.arraycopy(bytesToSend, 0, newBytes, 0, bytesToSend.length);
            bytesToSend = newBytes;
            // The salt starts at offset 13, the nonce at 45 and the ciphertext at 61.
            System.arraycopy(salt, 0, bytesToSend, cursor, salt.length);
            cursor += salt.length;
            System.arraycopy(nonce, 0, bytesToSend, cursor, nonce.length);
            cursor += nonce.length;
            System.arraycopy(encryptedParams, 0, bytesToSend, cursor, encryptedParams.length);
            cursor += encryptedParams.length;
            // A ciphertext shorter than encryptedDataSize is followed by random bytes up to that
            // size.
            if (encryptedParams.length < encryptedDataSize) {
                System.arraycopy(getRandomBytes(encryptedDataSize - encryptedParams.length), 0, bytesToSend, cursor, encryptedDataSize - encryptedParams.length);
            }
            return bytesToSend;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getUplinkBytes", ex);
            return null;
        }
    }


    /**
     * Returns the whole 512-byte receive buffer when a reply arrives. It returns an empty array
     * when the send went out but no reply was awaited, none came in time or the receive failed. It
     * returns null when the socket could not be created or the send failed.
     */
    private byte[] broadcastUplinkAndListen(byte[] data, boolean waitForResponse) {
        byte[] resultBytes = null;
        boolean tryBroadCast = false;
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            tryBroadCast = true;
            try {
                // Broadcast permission allows ipAddressString to be a broadcast address such as
                // 255.255.255.255.
                socket.setBroadcast(true);
                InetAddress address = InetAddress.getByName(ipAddressString);

                DatagramPacket send = new DatagramPacket(data, data.length, address, UDP_SEND_PORT);
                socket.send(send);
            } catch (Exception ex) {
                // a failed send counts as no broadcast
                tryBroadCast = false;
                throw ex;
            }
            if (waitForResponse) {
                byte buffer[] = new byte[512];
                DatagramPacket recv = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout(this.timeoutListenMs);
                socket.receive(recv);
                // getData returns the full buffer rather than only recv.getLength() bytes, and the
                // bytes after the reply stay zero.
                resultBytes = recv.getData();
            }
        } catch (SocketTimeoutException s) {
            // A timeout after a successful send is the normal no-reply case, so it is not logged.
            if (!tryBroadCast) Log.e(LOG_TAG, "broadcastUplinkAndListen", s);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "broadcastUplinkAndListen", ex);
        }
        if (socket != null) try {socket.close();} catch (Exception ex) {/*ignore*/}
        // Both the empty array and null fail the length checks in the interpret methods, so either
        // one is reported as an unverified result.
        return resultBytes != null ? resultBytes : tryBroadCast ? new byte[0]: null;
    }
    /**
     * 127 - nextInt(256) ranges from 127 down to -128, so every byte value is equally likely.
     */
    private static byte[] getRandomBytes(int count) {
        byte[] bytes = new byte[count];
        Random random = new SecureRandom();
        for (int x = 0; x < count; x++) {
            bytes[x] = (byte) (127 - random.nextInt(256));
        }
        return bytes;
    }
    /**
     * Folds getCRC8 over bytes[off, off + len) with an initial value of 0.
     */
    private static byte getCRC8ForBuffer(byte[] bytes, int off, int len) {
        byte crc = 0;
        int end = off + len;
        for (int x = off; x < end; x++) {
            byte b = bytes[x];
            crc = getCRC8(b, crc);
        }
        return crc;
    }
    /**
     * Only the high byte is sign-extended, so the result is a signed 32-bit value; for example, ff
     * ff ff 38 gives -200.
     */
    public static int parseInt32MSB(byte highByte, byte midHighByte, byte midLowByte, byte lowByte) {
        return highByte << 24 | toUnsignedInt(midHighByte) << 16 | toUnsignedInt(midLowByte) << 8 | toUnsignedInt(lowByte);
    }
    /**
     * Bitwise CRC-8 with polynomial 0x07, most significant bit first. Each round tests the top bit
     * of data XOR crc, shifts crc left and applies the polynomial if that bit was set. For
     * example, data 0x01 with crc 0 gives 0x07.
     */
    private static byte getCRC8(byte data, byte crc) {
        for (int i = 0; i < 8; i++) {
            byte b = (byte) (data ^ crc);
            crc = (byte) (crc << 1);
            if ((b & 0x80) != 0) {
                crc = (byte) (crc ^ 0x07);
            }
            data = (byte) (data << 1);
        }
        return crc;
    }
    private static int toUnsignedInt(byte b) {return b & 0xff;}

    /**
     * success is true for a verified reply with status 1, or for any quick-refresh packet that was
     * built; operationStatus is the device status byte or null.
     */
    public interface IWriteCallback {
        void onWrote(boolean success, Integer operationStatus);
    }

    /**
     * value is a DeviceStatus or null, and operationStatus means the same as in IWriteCallback.
     */
    public interface IReadCallback {
        void onRead(Object value, Integer operationStatus);
    }
}
