/*
 * Converts between byte arrays and uppercase hex text and between int arrays and little-endian
 * bytes, packs mixed boxed values into one buffer, and reads 32-bit big-endian integers. Packing
 * sizes the buffer in one pass over the values and fills it in a second, so both passes must treat
 * the same types alike. Bad ranges or empty input mostly yield an empty array, an empty string or
 * null instead of an exception.
 */
package com.ralnerix.smart.heater.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class DataEncoder {
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private DataEncoder() {
    }

    /**
     * Null or empty input gives null; a DecoderException from Commons Codec (odd length, colons,
     * other characters) falls back to hexToBytes, so "0A:FF" still decodes.
     */
    public static byte[] hexToBytesFast(String encoded) {
        if (encoded != null && !encoded.isEmpty()) {
            try {
                return Hex.decodeHex(encoded);
            } catch (DecoderException e) {
                return hexToBytes(encoded);
            }
        } else {
            return null;
        }
    }

    public static byte[] hexToBytes(String s) {
        // Colons are stripped, and null, empty or colon-only input returns null.
        s = s != null && !s.isEmpty() ? s.replace(":", "") : null;
        int len = s != null ? s.length() : 0;
        byte[] bytes = null;
        if (len > 0) {
            // An odd length gets a leading zero, so "ABC" becomes {0x0A, 0xBC}.
            if ((len & 1) != 0) {
                s = "0" + s;
                ++len;
            }

            bytes = new byte[len / 2];

            for (int i = 0; i < len; i += 2) {
                bytes[i >> 1] = (byte) ((Character.digit(s.charAt(i), 16) << 4) | Character.digit(s.charAt(i + 1), 16));
            }
        }

        return bytes;
    }

    /**
     * Null or empty input gives ""; otherwise each byte gives two digits, e.g. {0x0A, (byte) 0xFF}
     * gives "0AFF".
     */
    public static String bytesToHex(byte[] buff) {
        if (buff != null && buff.length != 0) {
            int len = buff.length;
            char[] chars = new char[len * 2];

            for (int j = 0; j < len; ++j) {
                // The mask maps the signed byte to 0..255; without it (byte) 0xFF is -1 and v >>>
                // 4 would index past the table.
                int v = buff[j] & 255;
                chars[j * 2] = HEX_ARRAY[v >>> 4];
                chars[j * 2 + 1] = HEX_ARRAY[v & 15];
            }

            return new String(chars);
        } else {
            return "";
        }
    }

    public static byte[] encodeIntsToLittleEndianBytes(int[] values, int startIndex, int endIndexExclusive) {
        // Only a non-empty range within the array is encoded; anything else returns an empty
        // array.
        if (values != null && startIndex >= 0 && endIndexExclusive >= 0 && startIndex < values.length && endIndexExclusive <= values.length && startIndex < endIndexExclusive) {
            ByteBuffer buffer = ByteBuffer.allocate(4 * (endIndexExclusive - startIndex));
            // The order is set before asIntBuffer because the view takes the order in force when
            // it is created, so {1, 256} gives 01 00 00 00 00 01 00 00.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.asIntBuffer().put(values, startIndex, endIndexExclusive - startIndex);
            return buffer.array();
        } else {
            return new byte[0];
        }
    }

    public static int[] decodeIntsFromLittleEndianBytes(byte[] data, int startIndex, int endIndexExclusive) {
        if (data != null && startIndex >= 0 && endIndexExclusive >= 0 && startIndex < data.length && endIndexExclusive <= data.length && startIndex < endIndexExclusive) {
            ByteBuffer buffer = ByteBuffer.allocate(endIndexExclusive - startIndex);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(data, startIndex, endIndexExclusive - startIndex);
            ((Buffer) buffer).rewind();
            IntBuffer intBuf = buffer.asIntBuffer();
            // The view holds remaining / 4 ints, so a 6-byte range yields one int and drops two
            // bytes.
            int[] array = new int[intBuf.limit()];
            intBuf.get(array);
            return array;
        } else {
            return new int[0];
        }
    }

    /**
     * Colons go only between bytes, so {0x0A, (byte) 0xFF} gives "0A:FF".
     */
    public static String bytesToHex(byte[] bytes, boolean includeColon) {
        if (bytes != null && bytes.length != 0) {
            StringBuilder ret = new StringBuilder();

            for (int i = 0; i < bytes.length; ++i) {
                int v = bytes[i] & 255;
                if (includeColon && i != 0) {
                    ret.append(":");
                }

                char hexChar1 = HEX_ARRAY[v >>> 4];
                char hexChar2 = HEX_ARRAY[v & 15];
                ret.append(hexChar1);
                ret.append(hexChar2);
            }

            return ret.toString();
        } else {
            return "";
        }
    }

    /**
     * Nulls add nothing, and an unsupported type throws UnsupportedTypeException before any buffer
     * is allocated.
     */
    private static int getByteSizeForEncoding(Object... objs) throws UnsupportedTypeException {
        if (objs != null && objs.length != 0) {
            int totalSize = 0;

            for (Object obj : objs) {
                if (obj != null) {
                    if (obj instanceof Long) {
                        totalSize += 8;
                    } else if (obj instanceof Integer) {
                        totalSize += 4;
                    } else if (obj instanceof Short) {
                        totalSize += 2;
                    } else if (obj instanceof String) {
                        // strings are written as UTF-16 chars, two bytes each
                        totalSize += 2 * ((String) obj).length();
                    } else if (obj instanceof Byte) {
                        ++totalSize;
                    } else {
                        if (!(obj instanceof byte[])) {
                            throw new UnsupportedTypeException(obj.getClass());
                        }

                        totalSize += ((byte[]) obj).length;
                    }
                }
            }

            return totalSize;
        } else {
            return 0;
        }
    }

    /**
     * These branches must mirror getByteSizeForEncoding, or the exact-size buffer overflows. The
     * byte order affects Long, Integer, Short and string chars, while Byte and byte[] are copied
     * as they are. A zero total, e.g. only nulls or empty strings, returns an empty array.
     */
    public static byte[] encodeToBytes(ByteOrder order, Object... objs) throws UnsupportedTypeException {
        int size = getByteSizeForEncoding(objs);
        if (size == 0) {
            return new byte[0];
        } else {
            ByteBuffer buffer = ByteBuffer.allocate(size);
            buffer.order(order);

            for (Object obj : objs) {
                if (obj != null) {
                    if (obj instanceof Long) {
                        buffer.putLong((Long) obj);
                    } else if (obj instanceof Integer) {
                        buffer.putInt((Integer) obj);
                    } else if (obj instanceof Short) {
                        buffer.putShort((Short) obj);
                    } else if (obj instanceof String) {
                        String s = (String) obj;

                        for (int i = 0; i < s.length(); ++i) {
                            buffer.putChar(s.charAt(i));
                        }
                    } else if (obj instanceof Byte) {
                        buffer.put((Byte) obj);
                    } else if (obj instanceof byte[]) {
                        buffer.put((byte[]) obj);
                    }
                }
            }

            return buffer.array();
        }
    }

    /**
     * Example: (1, (short) 2) boxes to Integer and Short and gives 00 00 00 01 00 02.
     */
    public static byte[] encodeToBigEndianBytes(Object... objs) throws UnsupportedTypeException {
        return encodeToBytes(ByteOrder.BIG_ENDIAN, objs);
    }

    /**
     * data[offset] is the most significant byte, so 12 34 56 78 gives 0x12345678 and FF FF FF FF
     * gives -1. Returns null when fewer than four bytes follow offset.
     */
    public static Integer unpackInt32BigEndian(byte[] data, int offset) {
        if (data.length >= 4 + offset) {
            byte b3 = data[3 + offset];
            byte b2 = data[2 + offset];
            byte b1 = data[1 + offset];
            byte b0 = data[offset];
            return toUnsignedInt(b0) << 24 | toUnsignedInt(b3) | toUnsignedInt(b2) << 8 | toUnsignedInt(b1) << 16;
        } else {
            return null;
        }
    }

    /**
     * There is no length check, so a short array throws ArrayIndexOutOfBoundsException.
     */
    public static Integer unpackInt32BigEndianUnchecked(byte[] data, int offset) {
        byte b3 = data[3 + offset];
        byte b2 = data[2 + offset];
        byte b1 = data[1 + offset];
        byte b0 = data[offset];
        return toUnsignedInt(b0) << 24 | toUnsignedInt(b3) | toUnsignedInt(b2) << 8 | toUnsignedInt(b1) << 16;
    }

    public static long toUnsignedLong(byte x) {
        // The mask makes (byte) 0x80 give 128, not -128.
        return ((long) x) & 0xffL;
    }

    /**
     * Reading into a long keeps the value unsigned, so FF FF FF FF gives 4294967295 rather than
     * -1.
     */
    public static long unpackUnsignedInt32BigEndianUnchecked(byte[] data) {
        byte b3 = data[3];
        byte b2 = data[2];
        byte b1 = data[1];
        byte b0 = data[0];
        return (toUnsignedLong(b0) << 24) | toUnsignedLong(b3) | (toUnsignedLong(b2) << 8) | (toUnsignedLong(b1) << 16);
    }

    private static int toUnsignedInt(byte x) {
        // Without the mask a byte like 0x80 sign-extends to 0xFFFFFF80 and sets the upper bits
        // when or-ed.
        return ((int) x) & 0xff;
    }
}
