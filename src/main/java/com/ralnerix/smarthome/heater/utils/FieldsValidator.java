package com.ralnerix.smarthome.heater.utils;

import android.util.Patterns;
import android.widget.EditText;

import java.util.Set;

/**
 * Static checks for user input. The EditText variants read and trim the field text before
 * checking.
 */
public class FieldsValidator {

    /**
     * Check if an email string is valid.
     * @param email String to check, not null
     * @return Returns true if it matches the email pattern, otherwise false
     */
    public static boolean isValidEmail(String email) {
        // email must not be null, since the matcher is built from it directly.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Check if a number string is valid
     * @param number String to check
     * @return Returns true if not null and within allowed length
     */
    public static boolean isValidNumber(String number) {
        // The upper bound is exclusive, so at most 63 characters. An empty string is accepted.
        return number != null && number.length() >= 0 && number.length() < 64;
    }

    /**
     * Check if name string is valid
     * @param name String to check
     * @return Returns true if not null and within allowed length
     */
    public static boolean isValidName(String name) {
        return name != null && name.length() >= 0 && name.length() < 64;
    }

    /**
     * Check if password string is valid
     * @param password String to check
     * @return Returns true if not null and has minimum matching length
     */
    public static boolean isValidPassword(String password) {
        // Length 6 to 63 inclusive. There is no trim, so spaces count.
        return password != null && password.length() >= 6 && password.length() < 64;
    }

    /**
     * Checks if a string contains only ASCII characters
     * @param s To check
     * @return Does it have only ASCII characters
     */
    private static boolean isASCIIOnly(String s) {
        if (s != null) {
            for (char c : s.toCharArray()) {
                // Only printable ASCII 0x20 to 0x7E passes, so tab and newline fail as well. A
                // null string gives false.
                if (c < 0x20 || c > 0x7E)
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Entries are lower case because the input is lowercased before the lookup. The set is
     * immutable.
     */
    public static final Set<String> WEAK_PASSWORDS = Set.of(
            "password",
            "password123",
            "123password",
            "passwordabc",
            "abcpassword"
    );

    /**
     * Check if a Wi-Fi password is weak
     * @param password String to check
     * @return Is String on input consider weak
     */
    public static boolean isWiFiPasswordWeak(EditText password) {

        if (password == null)
            return false;
        // Trimmed first, so leading and trailing spaces do not count toward the length.
        String passwordString = password.getText().toString().trim();

        // < 8 characters → weak
        if (passwordString.length() < 8) {
            return true;
        }

        // equal to common weak password → weak
        if (WEAK_PASSWORDS.contains(passwordString.toLowerCase())) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Wi-Fi password string is valid ASCII or not too long
     * @param password String to check
     * @param isWPA3 Is this a WPA3 security structure
     * @param mandatoryASCII Mandatory means that only ASCII characters and rules are applied
     * @return True if within range and ASCII if mandatory
     */
    public static boolean isWiFiPasswordValid(EditText password, boolean isWPA3, boolean mandatoryASCII) {
        if (password == null)
            return false;
        String passwordString = password.getText().toString().trim();
        // ASCII is enforced only for non-WPA3 with mandatoryASCII set. WPA3 skips it.
        if (!isWPA3 && mandatoryASCII && !isASCIIOnly(passwordString))
            return false;
        // Maximum length after trimming: 63 without WPA3, 64 with it. An empty password passes.
        int maxLengthWiFiPass = isWPA3 ? 64 : 63;
        return password == null || passwordString.length() <= maxLengthWiFiPass;
    }

    /**
     * Check if Wi-Fi SSID string is valid
     * @param ssid String to check
     * @param isWPA3 Is this a WPA3 security structure
     * @param mandatoryASCII Mandatory means that only ASCII characters and rules are applied
     * @return True if within range and ASCII if mandatory
     */
    public static boolean isSsidValid(EditText ssid, boolean isWPA3, boolean mandatoryASCII) {
        if (ssid == null)
            return false;
        String ssidString = ssid.getText().toString().trim();
        // After trimming, 1 to 31 characters without WPA3, or 1 to 32 with it.
        int maxLengthWiFiSSID = isWPA3 ? 32 : 31;
        return ssidString.length() >= 1 && ssidString.length() <= maxLengthWiFiSSID && (isWPA3 || !mandatoryASCII || isASCIIOnly(ssidString));
    }

    /**
     * Check if Sigfox ID is valid: 1 to 8 hexadecimal characters
     * @param sigfoxId String to check
     * @return True if passes Sigfox rules
     */
    public static boolean isSigfoxIdValid(EditText sigfoxId) {
        if (sigfoxId == null)
            return false;

        // Uppercased first, so lowercase hex digits pass. Example: " 1a2b " becomes "1A2B" and is
        // valid.
        String sigfoxIdString = sigfoxId.getText().toString().trim().toUpperCase();
        if (sigfoxIdString.length() < 1 || sigfoxIdString.length() > 8)
            return false;
        if (!sigfoxIdString.matches("[0-9A-F]+"))
            return false;

        return true;
    }

}
