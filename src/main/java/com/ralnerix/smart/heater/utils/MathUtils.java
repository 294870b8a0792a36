/*
 * Small static numeric helpers used across the utilities: parsing with fallbacks, comparing floats
 * within a tolerance, rounding, converting between hours and milliseconds, working on bits and
 * unsigned values, and searching for a byte sequence inside a byte array. The constructor is
 * private and each method depends only on its arguments.
 */
package com.ralnerix.smart.heater.utils;

public final class MathUtils {

    /**
     * 10e-11 equals 1e-10, not 1e-11.
     */
    public static final double EPSILON = 10e-11;
    public static final float EPSILON_FLOAT = 10e-11f;

    public final static String DEGREE_SYMBOL = String.valueOf(Character.toChars(176));
    /**
     * Number of milliseconds in one hour.
     */
    private static final long HOUR_MS = 3600000;

    private MathUtils() {
    }

    /**
     * Returns amount of hours for given ms value.
     * Value can be negative or positive. For negative return value is rounded upwards (-0.5 > 0).
     *
     * @param longMs - number of milliseconds
     * @return hours
     */
    public static long getHour(long longMs) {
        // Long division truncates toward zero, so 5_400_000 ms (1.5 h) gives 1 and -5_400_000 ms
        // gives -1.
        return longMs / HOUR_MS;
    }

    public static boolean equals(final float float1, final float float2) {
        return equals(float1, float2, EPSILON_FLOAT);
    }

    /**
     * The difference must be strictly below epsilon. The default 1e-10 is far smaller than the
     * float spacing near 1.0 (about 1.2e-7), so for values of that size the check acts like exact
     * equality.
     */
    public static boolean equals(final float float1, final float float2, final float epsilon) {
        return Math.abs(float1 - float2) < epsilon;
    }

    public static long getLongOrDefault(final String stringLongValue, final long defaultValue) {
        try {
            return Long.parseLong(stringLongValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float getFloatOrDefault(final String stringFloatValue, final float defaultValue) {
        try {
            return Float.parseFloat(stringFloatValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float roundToHundredths(float floatValue) {
        // Scales by 100, rounds half up, and divides back: 3.14159f gives 314.159, which rounds to
        // 314 and returns 3.14. NaN is returned unchanged.
        return Float.isNaN(floatValue) ? floatValue : (float) ((long) Math.round(floatValue * 100)) / 100;
    }

    /**
     * Returns the first start position at or after fromIndex where target matches source, or -1. A
     * maxLength of -1 means no limit; otherwise only start positions below fromIndex + maxLength
     * are tried. Example: source length 10, target length 3 gives max = 8; with fromIndex 2 and
     * maxLength 4, max becomes 6, so starts 2 to 5 are tried.
     */
    public static int indexOf(byte[] source, byte[] target, int fromIndex, int maxLength) {
        if (source == null || target == null || source.length == 0 || target.length == 0) {
            return -1;
        }

        int max = (source.length - target.length) + 1;
        if (maxLength != -1 && ((maxLength + fromIndex) < max)) {
            max = maxLength + fromIndex;
        }

        final int targetCount = target.length;
        final byte first  = target[0];
        outer:
        for (int i = fromIndex; i < max; i++) {
            if (first != source[i]) {
                continue;
            }
            for (int j = 1; j < targetCount; j++) {
                if (source[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }


    public static int clamp(int value, int min, int max) {
        // If min is greater than max, the second check wins and max is returned.
        if (value < min) value = min;
        if (value > max) value = max;
        return value;
    }

    public static long getMillis(long hour) {
        return hour * HOUR_MS;
    }

    public static boolean isBitSet(long bits, long bit) {
        // Bit 0 is the least significant bit; as with any long shift, only the low 6 bits of bit
        // are used.
        return ((bits >>> bit) & 1L) != 0L;
    }

    public static int toUnsignedInt(byte value) {
        // Masking drops sign extension: (byte) -1 becomes 255. Likewise toUnsignedLong(-1) below
        // gives 4294967295.
        return ((int) value) & 0xFF;
    }

    public static long toUnsignedLong(int value) {
        return ((long) value) & 0xFFFFFFFFL;
    }

    public static long toggleBit(long bits, long bit) {
        return bits ^ (1L << bit);
    }
}
