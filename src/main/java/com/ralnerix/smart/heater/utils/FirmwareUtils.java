/*
 * Extracts hardware and firmware version strings from a firmware binary by finding the ASCII text
 * "hardwareVersion=<hw>&firmwareVersion=<fw>&ip=%d.%d.%d.%d" and taking the text between the keys.
 * A candidate is accepted only when both values pass isDigitsAndPoints. The result is a Version
 * record, holding empty strings when nothing matches.
 */
package com.ralnerix.smart.heater.utils;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUtils {
    private static final String DEFAULT_CHARSET_NAME = "US-ASCII";
    private static final Logger logger = LoggerFactory.getLogger(FirmwareUtils.class);

    private FirmwareUtils() {
    }

    // Searches the binary for "hardwareVersion=...&firmwareVersion=...&ip=" and returns both values.
    public static Version parseFirmwareAndHardwareVersionsFromBinary(byte[] bin) {
        String version = null;
        String hardwareVersion = null;

        try {
            if (bin != null) {
                byte[] hardwareVersionKey = "hardwareVersion=".getBytes(DEFAULT_CHARSET_NAME);
                byte[] firmwareVersionKey = "&firmwareVersion=".getBytes(DEFAULT_CHARSET_NAME);
                // The %d placeholders are matched literally, so this finds the format template
                // stored in the binary, not a printed address.
                byte[] ipKey = "&ip=%d.%d.%d.%d".getBytes(DEFAULT_CHARSET_NAME);

                int cur;
                int hardwareVersionIdx;
                // Each pass moves cur past the last hardware key found, so later occurrences are
                // tried until one yields a valid pair or no key remains.
                for (cur = 0; version == null && (hardwareVersionIdx = MathUtils.indexOf(bin, hardwareVersionKey, cur, -1)) != -1; cur = hardwareVersionIdx + hardwareVersionKey.length) {
                    int firmwareVersionIdx = MathUtils.indexOf(bin, firmwareVersionKey, hardwareVersionIdx + hardwareVersionKey.length, 20);
                    if (firmwareVersionIdx != -1) {
                        int ipIdx = MathUtils.indexOf(bin, ipKey, firmwareVersionIdx + firmwareVersionKey.length, 20);
                        if (ipIdx != -1) {
                            // Values are the bytes between the end of one key and the start of the
                            // next, so "hardwareVersion=2.1&firmwareVersion=1.0.5&ip=..." gives
                            // "2.1" and "1.0.5".
                            String hardwareVerTmp = new String(bin, hardwareVersionIdx + hardwareVersionKey.length, firmwareVersionIdx - (hardwareVersionIdx + hardwareVersionKey.length), DEFAULT_CHARSET_NAME);
                            String firmwareVerTmp = new String(bin, firmwareVersionIdx + firmwareVersionKey.length, ipIdx - (firmwareVersionIdx + firmwareVersionKey.length), DEFAULT_CHARSET_NAME);
                            if (isDigitsAndPoints(firmwareVerTmp) && isDigitsAndPoints(hardwareVerTmp)) {
                                hardwareVersion = hardwareVerTmp;
                                version = firmwareVerTmp;
                            }
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.info("Encoding problem", e);
        }

        if (version != null && hardwareVersion != null) {
            return new Version(version, hardwareVersion);
        } else {
            return new Version("", "");
        }
    }

    /**
     * Letters are accepted as well as digits and dots, so "1.0b" passes, while "1.0-rc", "" and
     * null fail.
     */
    public static boolean isDigitsAndPoints(String str) {
        int len = str != null ? str.length() : 0;
        boolean result = len > 0;

        for (int i = 0; i < len; ++i) {
            char ch = str.charAt(i);
            if (ch != '.' && !Character.isDigit(ch) && !Character.isLetter(ch)) {
                result = false;
            }
        }

        return result;
    }

    public static final record Version(String parsedFirmwareVersionString,
                                       String parsedHardwareVersionString) {
    }

}
