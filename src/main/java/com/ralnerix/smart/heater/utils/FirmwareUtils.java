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
                byte[] firmwareVersionPrefix = "hardwareVersion=".getBytes("US-ASCII");
                byte[] keyCustomer = "&firmwareVersion=".getBytes("US-ASCII");
                // These bytes are matched literally, including the "%d" characters; nothing is
                // formatted.
                byte[] keyDate = "&ip=%d.%d.%d.%d".getBytes("US-ASCII");

                int cur;
                int newLineIdx;
                // Scanning resumes after each prefix hit until a pair passes validation, and the
                // first valid pair wins.
                for (cur = 0; version == null && (newLineIdx = MathUtils.indexOf(bin, firmwareVersionPrefix, cur, -1)) != -1; cur = newLineIdx + firmwareVersionPrefix.length) {
                    int customerIdx = MathUtils.indexOf(bin, keyCustomer, newLineIdx + firmwareVersionPrefix.length, 20);
                    if (customerIdx != -1) {
                        int dateIdx = MathUtils.indexOf(bin, keyDate, customerIdx + keyCustomer.length, 20);
                        if (dateIdx != -1) {
                            String hardwareVerTmp = new String(bin, newLineIdx + firmwareVersionPrefix.length, customerIdx - (newLineIdx + firmwareVersionPrefix.length), "US-ASCII");
                            String firmwareVerTmp = new String(bin, customerIdx + keyCustomer.length, dateIdx - (customerIdx + keyCustomer.length), "US-ASCII");
                            // Both values must pass, otherwise this hit is ignored and the search
                            // continues.
                            if (isDigitsAndPoints(firmwareVerTmp) && isDigitsAndPoints(hardwareVerTmp)) {
                                hardwareVersion = hardwareVerTmp;
                                version = firmwareVerTmp;
                            }
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // After logging, the method still returns an empty Version.
            logger.info("Encoding problem", e);
        }

        // The result is never null: no match or null input gives Version("", "").
        if (version != null && hardwareVersion != null) {
            return new Version(version, hardwareVersion);
        } else {
            return new Version("", "");
        }
    }

    /**
     * Accepts dots, digits and letters, so "1.2b" passes and "1-2" fails. Null or empty input
     * fails.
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
