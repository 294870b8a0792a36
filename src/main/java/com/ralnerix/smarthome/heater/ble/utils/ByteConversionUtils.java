package com.ralnerix.smarthome.heater.ble.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Utility class describing methods for conversion of common objects to {@link byte[]} and conversion from {@link byte[]} to common objects.
 */
public final class ByteConversionUtils
{
	private ByteConversionUtils()
	{
		// nothing to do
	}

	/**
	 * Parse 128-bit UUID.
	 * 
	 * @param rsp
	 *            The bytes.
	 * @param pos
	 *            The position in <code>rsp</code> where <code>uuid</code> starts.
	 * @return The parsed UUID.
	 */
	public static UUID parse128BitUUID(byte[] rsp, int pos)
	{
		// Little-endian, as in advertising data: the first eight bytes become the low half. The
		// printed UUID reads in the reverse byte order.
		long lsb = parseUInt64(rsp[pos], rsp[pos + 1], rsp[pos + 2], rsp[pos + 3], rsp[pos + 4], rsp[pos + 5], rsp[pos + 6], rsp[pos + 7]);
		long msb = parseUInt64(rsp[pos + 8], rsp[pos + 9], rsp[pos + 10], rsp[pos + 11], rsp[pos + 12], rsp[pos + 13], rsp[pos + 14], rsp[pos + 15]);
		return new UUID(msb, lsb);
	}

	/**
	 * Parse 16-bit UUID.
	 * 
	 * @param rsp
	 *            The bytes.
	 * @param pos
	 *            The position in <code>rsp</code> where <code>uuid</code> starts.
	 * @return The parsed UUID.
	 */
	public static UUID parse16BitUUID(byte[] rsp, int pos)
	{
		// Places the 16-bit value into the Bluetooth base UUID. Example: bytes 34 12 give
		// 00001234-0000-1000-8000-00805f9b34fb.
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", parseUInt16(rsp[pos], rsp[pos + 1])));
	}

	/**
	 * Parse signed int16 (2 bytes).
	 */
	public static int parseSInt16(byte b1, byte b0)
	{
		// b1 is the low byte and b0 the high byte. b0 is not masked, so it carries the sign.
		// Example: b1 0x00 and b0 0xFF give -256.
		return (b0 << 8) + toUnsignedInt(b1);
	}

	/**
	 * Parse unsigned int16 (2 bytes).
	 */
	public static int parseUInt16(byte b1, byte b0)
	{
		// Example: b1 0x34 and b0 0x12 give 0x1234, always in 0..65535.
		return (toUnsignedInt(b0) << 8) + toUnsignedInt(b1);
	}

	/**
	 * Parse unsigned int32 (4 bytes).
	 */
	public static int parseUInt32(byte b3, byte b2, byte b1, byte b0)
	{
		// b3 is the lowest byte. The result is an int, so a high byte of 0x80 or more gives a
		// negative value; parseUInt32ToLong keeps the full range.
		return (toUnsignedInt(b0) << 24) + (toUnsignedInt(b1) << 16) + (toUnsignedInt(b2) << 8) + toUnsignedInt(b3);
	}

	/**
	 * Parse unsigned int32 (4 bytes).
	 */
	public static long parseUInt32ToLong(byte b3, byte b2, byte b1, byte b0)
	{
		// Computed in long, so bytes FF FF FF FF give 4294967295 rather than -1.
		return (toUnsignedLong(b0) << 24) + (toUnsignedLong(b1) << 16) + (toUnsignedLong(b2) << 8) + toUnsignedLong(b3);
	}

	/**
	 * Parse unsigned int64 (8 bytes).
	 */
	public static long parseUInt64(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0)
	{
		// b7 is the lowest byte. A high byte of 0x80 or more gives a negative long, since 64 bits
		// leave no room for an unsigned value.
		return (toUnsignedLong(b0) << 56) + (toUnsignedLong(b1) << 48) + (toUnsignedLong(b2) << 40) + (toUnsignedLong(b3) << 32) + (toUnsignedLong(b4) << 24)
				+ (toUnsignedLong(b5) << 16) + (toUnsignedLong(b6) << 8) + toUnsignedLong(b7);
	}

	/**
	 * Get length to the termination symbol (byte with value 0) of length to maximum {@code maxLength}.
	 * 
	 * @param bytes
	 *            Array of bytes.
	 * @param offs
	 *            Start offset in {@code bytes}.
	 * @param maxLength
	 *            Maximal allowed length.
	 * @return If terminator was found the length from {@code offset} to found termination value, otherwise {@code maxLength}.
	 */
	public static int getLengthToTerminator(byte[] bytes, int offs, int maxLength)
	{
		// Only a zero byte stops the loop early, so the caller must ensure offs + maxLength stays
		// within bytes or an index exception follows.
		for (int i = 0; i < maxLength; i++)
		{
			if (bytes[offs + i] == 0x00)
				return i;
		}
		return maxLength;
	}

	/**
	 * Parse UTF8-decoded string from bytes of max length {@code maxLength} starting from <code>offs</code> to (excluded) first byte seen with value 0x00 (terminator).
	 * @param bytes
	 *            Array of bytes.
	 * @param offs
	 *            Start offset in {@code bytes}.
	 *            @param maxLength
	 *            Maximal allowed length.
	 * @return UTF8-decoded string or <code>null</code> if decoding failed.
	 */
	public static String parseUtf8(byte[] bytes, int offs, int maxLength)
	{
		int len = getLengthToTerminator(bytes, offs, maxLength);
		// A terminator at offs, or maxLength 0, yields null rather than an empty string.
		if (len > 0)
		{
			// The flip below is called through Buffer so the call links even on runtimes where
			// ByteBuffer has no flip override of its own.
			ByteBuffer byteBuffer = ByteBuffer.allocate(len);
			byteBuffer.put(bytes, offs, len);
			((Buffer) byteBuffer).flip();
			final Charset utf8 = Charset.forName("UTF-8");
			final CharsetDecoder dec = utf8.newDecoder();
			// With REPLACE, invalid sequences become U+FFFD instead of raising
			// CharacterCodingException.
			dec.onMalformedInput(CodingErrorAction.REPLACE);
			dec.onUnmappableCharacter(CodingErrorAction.REPLACE);
			try
			{

				return dec.decode(byteBuffer).toString();
			} catch (CharacterCodingException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Parse ASCII-decoded string from bytes of max length {@code maxLength} starting from <code>offs</code> to (excluded) first byte seen with value 0x00 (terminator).
	 * @param bytes
	 *            Array of bytes.
	 * @param offs
	 *            Start offset in {@code bytes}.
	 *            @param maxLength
	 *            Maximal allowed length.
	 * @return ASCII-decoded string or <code>null</code> if decoding failed.
	 */
	public static String parseASCII(byte[] bytes, int offs, int maxLength)
	{
		int len = getLengthToTerminator(bytes, offs, maxLength);
		if (len > 0)
		{
			ByteBuffer byteBuffer = ByteBuffer.allocate(len);
			byteBuffer.put(bytes, offs, len);
			((Buffer) byteBuffer).flip();
			final Charset asciiCs = StandardCharsets.US_ASCII;
			final CharsetDecoder dec = asciiCs.newDecoder();
			// Bytes 0x80 and above are not ASCII and are replaced rather than rejected.
			dec.onMalformedInput(CodingErrorAction.REPLACE);
			dec.onUnmappableCharacter(CodingErrorAction.REPLACE);
			try
			{

				return dec.decode(byteBuffer).toString();
			} catch (CharacterCodingException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * ISO-8859-1 maps each byte to exactly one char, so nothing is replaced and the length is
	 * kept.
	 */
	private static String parseISO88591(ByteBuffer byteBuffer)
	{
		if (byteBuffer != null)
		{
			final Charset iso88591Cs = StandardCharsets.ISO_8859_1;
			final CharsetDecoder dec = iso88591Cs.newDecoder();
			dec.onMalformedInput(CodingErrorAction.REPLACE);
			dec.onUnmappableCharacter(CodingErrorAction.REPLACE);
			try
			{

				return dec.decode(byteBuffer).toString();
			} catch (CharacterCodingException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		return null;

	}

	/**
	 * Decode ISO8859-1 (or Latin-1) encoded string from all given bytes.
	 * @param bytes
	 *            Array of bytes.
	 * @return ISO8859-1-decoded string or <code>null</code> if decoding failed.
	 */
	public static String decodeISO88591(byte[] bytes)
	{
		// null gives null, while an empty array gives an empty string.
		if (bytes != null)
		{
			ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
			byteBuffer.put(bytes);
			((Buffer) byteBuffer).flip();
			return parseISO88591(byteBuffer);
		}
		return null;
	}

	/**
	 * Parse ISO8859-1 (or Latin-1) encoded string from bytes of max length {@code maxLength} starting from <code>offs</code> to (excluded) first byte seen with value 0x00 (terminator).
	 * @param bytes
	 *            Array of bytes.
	 * @param offs
	 *            Start offset in {@code bytes}.
	 *            @param maxLength
	 *            Maximal allowed length.
	 * @return ISO8859-1-decoded string or <code>null</code> if decoding failed.
	 */
	public static String parseISO88591(byte[] bytes, int offs, int maxLength)
	{
		// Unlike decodeISO88591, an empty result here gives null.
		int len = getLengthToTerminator(bytes, offs, maxLength);
		if (len > 0)
		{
			ByteBuffer byteBuffer = ByteBuffer.allocate(len);
			byteBuffer.put(bytes, offs, len);
			((Buffer) byteBuffer).flip();
			return parseISO88591(byteBuffer);
		}
		return null;
	}

	/**
	 * Encode string to bytes using UTF-8 encoding and copy bytes to given byte array.
	 * 
	 * @param str
	 *            The string to encode.
	 * @param bytes
	 *            The byte array to copy the string bytes to.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @param allowPartial
	 *            If <code>true</code> allow partial copying if byte array is not big enough.
	 * @return The number of copied bytes or -1 if byte array is not big enough.
	 */
	public static int putUtf8(String str, byte[] bytes, int pos, boolean allowPartial)
	{
		int ret = -1;
		if (str != null && bytes != null)
		{
			byte[] strBytes = str.getBytes(StandardCharsets.UTF_8);
			if (strBytes != null)
				ret = putBytes(strBytes, bytes, pos, allowPartial);
		}
		return ret;
	}

	/**
	 * Copy bytes to given byte array.
	 * 
	 * @param srcBytes
	 *            The source byte array.
	 * @param dstBytes
	 *            The byte array to copy the source byte array to.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @param allowPartial
	 *            If <code>true</code> allow partial copying if byte array is not big enough.
	 * @return The number of copied bytes or -1 if byte array is not big enough.
	 */
	public static int putBytes(byte[] srcBytes, byte[] dstBytes, int pos, boolean allowPartial)
	{
		int ret = -1;
		if (srcBytes != null && dstBytes != null)
		{
			ret = srcBytes.length;
			// Example: dstBytes length 10, pos 8, 4 source bytes. Partial copying copies 2;
			// otherwise -1 is returned. A pos past the end makes the difference negative, which
			// also ends as -1.
			if (dstBytes.length < (pos + srcBytes.length))
				ret = allowPartial ? dstBytes.length - pos : -1;
			if (ret > -1)
			{
				for (int i = 0; i < ret; i++)
				{
					dstBytes[pos + i] = srcBytes[i];
				}
			} else
				ret = -1;
		}
		return ret;
	}

	/**
	 * Copy int64 to given byte array.
	 * 
	 * @param value
	 *            The int64 value to copy to given byte array.
	 * @param bytes
	 *            The byte array to copy the value to.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @return <code>true</code> on success, <code>false</code> if byte array is not big enough.
	 */
	public static boolean putLong(long value, byte[] bytes, int pos)
	{
		// Writes little-endian, lowest byte first. Example: 0x0102 gives 02 01 00 00 00 00 00 00.
		if (bytes != null && bytes.length >= pos + 8)
		{
			for (int i = 0; i < 8; i++)
			{
				// apply bit mask and cast to byte
				bytes[pos + i] = (byte) (0xFF & value);
				// The shift is arithmetic, but only the low byte is taken each round, so the sign
				// never reaches the output.
				value >>= 8;
			}
			return true;
		}
		return false;
	}

	/**
	 * Read int64 value from byte array.
	 * 
	 * @param bytes
	 *            The byte array to copy the value from.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @return The int64 value read from <code>bytes</code> or <code>null</code> if byte array is not big enough.
	 */
	public static Long parseLong(byte[] bytes, int pos)
	{
		// Reads from the highest index down so that bytes[pos] ends up lowest, mirroring putLong.
		if (bytes != null && bytes.length >= pos + 8)
		{
			long value = 0L;
			// read bytes in little-endian order
			for (int i = 8 - 1; i >= 0; i--)
			{
				// mask because all values in Java are signed values
				value = (value << 8) | (bytes[pos + i] & 0xFF);
			}
			return value;
		}
		return null;
	}

	/**
	 * Copy int32 to given byte array.
	 * 
	 * @param value
	 *            The int32 value to copy to given byte array.
	 * @param bytes
	 *            The byte array to copy the value to.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @return <code>true</code> on success, <code>false</code> if byte array is not big enough.
	 */
	public static boolean putInt(int value, byte[] bytes, int pos)
	{
		if (bytes != null && bytes.length >= pos + 4)
		{
			for (int i = 0; i < 4; i++)
			{
				// apply bit mask and cast to byte
				bytes[pos + i] = (byte) (0xFF & value);
				value >>= 8;
			}
			return true;
		}
		return false;
	}

	/**
	 * Read int32 value from byte array.
	 * 
	 * @param bytes
	 *            The byte array to copy the value from.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @return The int32 value read from <code>bytes</code> or <code>null</code> if byte array is not big enough.
	 */
	public static Integer parseInt(byte[] bytes, int pos)
	{
		// Example: bytes 78 56 34 12 give 0x12345678. A last byte of 0x80 or more gives a negative
		// int.
		if (bytes != null && bytes.length >= pos + 4)
		{
			int value = 0;
			// read bytes in little-endian order
			for (int i = 4 - 1; i >= 0; i--)
			{
				// mask because all values in Java are signed values
				value = (value << 8) | (bytes[pos + i] & 0xFF);
			}
			return value;
		}
		return null;
	}

	/**
	 * Copy int16 to given byte array.
	 * 
	 * @param value
	 *            The int16 value to copy to given byte array.
	 * @param bytes
	 *            The byte array to copy the value to.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @return <code>true</code> on success, <code>false</code> if byte array is not big enough.
	 */
	public static boolean putShort(short value, byte[] bytes, int pos)
	{
		if (bytes != null && bytes.length >= pos + 2)
		{
			for (int i = 0; i < 2; i++)
			{
				// apply bit mask and cast to byte
				bytes[pos + i] = (byte) (0xFF & value);
				value >>= 8;
			}
			return true;
		}
		return false;
	}

	/**
	 * Read int16 value from byte array.
	 * 
	 * @param bytes
	 *            The byte array to copy the value from.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @return The int16 value read from <code>bytes</code> or <code>null</code> if byte array is not big enough.
	 */
	public static Short parseShort(byte[] bytes, int pos)
	{
		if (bytes != null && bytes.length >= pos + 2)
		{
			short value = 0;
			// read bytes in little-endian order
			for (int i = 2 - 1; i >= 0; i--)
			{
				// mask because all values in Java are signed values
				value = (short) ((value << 8) | (bytes[pos + i] & 0xFF));
			}
			return value;
		}
		return null;
	}

	/**
	 * Copy boolean to given byte array.
	 * 
	 * @param value
	 *            The boolean value to copy to given byte array.
	 * @param bytes
	 *            The byte array to copy the value to.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @return <code>true</code> on success, <code>false</code> if byte array is not big enough.
	 */
	public static boolean putBoolean(boolean value, byte[] bytes, int pos)
	{
		if (bytes != null && bytes.length >= pos + 1)
		{
			bytes[pos] = value ? (byte) 0x01 : (byte) 0x00;
			return true;
		}
		return false;
	}

	/**
	 * Read boolean value from byte array.
	 * 
	 * @param bytes
	 *            The byte array to copy the value from.
	 * @param pos
	 *            The start offset in <code>bytes</code>.
	 * @return The boolean value read from <code>bytes</code> or <code>null</code> if byte array is not big enough.
	 */
	public static Boolean parseBoolean(byte[] bytes, int pos)
	{
		Boolean value = null;
		if (bytes != null && bytes.length >= pos + 1)
		{
			// Any non-zero byte reads as true, while putBoolean writes only 0x00 or 0x01.
			value = bytes[pos] != 0 ? Boolean.TRUE : Boolean.FALSE;
		}
		return value;
	}

	/**
	 * Masking drops sign extension: (byte) 0xFF becomes 255, not -1.
	 */
	private static int toUnsignedInt(byte b)
	{
		return b & 0xFF;
	}

	private static long toUnsignedLong(byte b)
	{
		// The mask is applied in int and then widened, so the result stays within 0..255.
		return b & 0xFF;
	}
}
