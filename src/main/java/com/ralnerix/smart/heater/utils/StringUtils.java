/*
 * String helpers for cleaning names, checking for blank values, joining values, extracting parts
 * with regular expressions and reading a stream into a string. normalizeName runs trimming, quote
 * removal, accent removal and removal of URL-unsafe characters, in that order, each step
 * controlled by a flag. Most helpers treat null as empty instead of throwing. The compiled
 * patterns are shared static constants and the constructor is private.
 */
package com.ralnerix.smart.heater.utils;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StringUtils {

    /**
     * Alternation of single characters to strip, including the tab; PATTERN_UNSAFE_URL_CHARS adds
     * \s so that spaces and other whitespace are removed as well.
     */
    private static final String REGEXP_UNSAFE_URL_WITHOUT_SPACE = "\\t|;|/|\\?|:|@|=|&|<|>|#|%|\\{|\\}|\\||\\\\|\\^|~|\\[|\\]|`";
    private static final Pattern PATTERN_ACCENTED = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    private static final Pattern PATTERN_UNSAFE_URL_CHARS = Pattern
            .compile("\\s|" + REGEXP_UNSAFE_URL_WITHOUT_SPACE);

    private static final Pattern PATTERN_UNSAFE_URL_CHARS_WITHOUT_SPACE = Pattern
            .compile(REGEXP_UNSAFE_URL_WITHOUT_SPACE);

    private StringUtils() {
    }

    /**
     * A null text is returned as null, and a text that is blank after trimming comes back as an
     * empty string. NFD decomposition splits an accented letter into its base letter plus a
     * combining mark, and the mark is then removed, so "é" becomes "e". removeSpaces only has an
     * effect when removeUnsafeChars is true; without it, tabs are the only whitespace removed.
     */
    public static String normalizeName(String text, boolean removeAccented, boolean removeUnsafeChars, boolean removeSpaces) {

        if (text != null) {
            text = text.trim();//remove whitespaces;
        }

        if (text != null && !text.isEmpty()) {
            text = text.replace("\"", "");//Remove double quote characters

            if (removeAccented) {
                // remove accent; diacritics;
                final String normalizedText = Normalizer.normalize(text, Normalizer.Form.NFD);
                text = PATTERN_ACCENTED.matcher(normalizedText).replaceAll("");
            }

            if (removeUnsafeChars) {
                if (removeSpaces) {
                    text = PATTERN_UNSAFE_URL_CHARS.matcher(text).replaceAll("");
                } else {
                    text = PATTERN_UNSAFE_URL_CHARS_WITHOUT_SPACE.matcher(text).replaceAll("");
                }
            }
        }
        return text;
    }

    public static String getValue(String[] array, int index) {
        // A null array or an index past the end gives an empty string rather than null.
        return array != null && array.length > index ? array[index] : "";
    }

    public static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static boolean hasValueValid(String value, int maxLength) {
        // The trimmed length must be strictly less than maxLength, so with maxLength 5 the value
        // "abcde" is rejected.
        return value != null && !value.trim().isEmpty() && value.trim().length() < maxLength;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * A non-null value is returned trimmed, while the default is returned as given, without
     * trimming.
     */
    public static String getStringOrEmpty(String value, String defaultValue) {
        return value == null ? defaultValue : value.trim();
    }

    public static String getStringOrEmpty(String value) {
        return getStringOrEmpty(value, "");
    }

    public static String getStringOrEmpty(Object value, String defaultValue) {
        return getStringOrEmpty(value != null ? value.toString() : null, defaultValue);
    }

    /**
     * Safe for either argument being null: two nulls are equal, and one null is never equal to a
     * non-null value.
     */
    public static boolean isEqual(String value1, String value2) {
        if (value1 == null && value2 == null) {
            return true;
        }

        if (value1 != null) {
            return value1.equals(value2);
        }

        return value2.equals(value1);
    }

    /**
     * Null and blank entries are dropped, so join(",", "a", null, " ", "b") gives "a,b". Calls
     * with only String arguments bind to this overload.
     */
    public static String join(CharSequence separator, String... params) {
        return Arrays.asList(params).stream()
                .filter(v -> v != null && !v.trim().isEmpty())
                .collect(Collectors.joining(separator));
    }

    /**
     * Unlike the String overload, nothing is filtered: a null element is mapped to null, which the
     * joiner writes as the text "null".
     */
    public static String join(CharSequence separator, Object... params) {
        return Arrays.asList(params).stream()
                .map(v -> v != null ? v.toString() : null)
                .collect(Collectors.joining(separator));
    }

    public static String extractByRegex(final String source, final String regex) {
        return extractByRegex(source, Pattern.compile(regex));
    }

    public static long extractByRegex(final String source, final Pattern pattern, final long defaultValue) {
        String stringValue = extractByRegex(source, pattern);
        if (stringValue != null) {
            try {
                return Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Uses only the first match and returns its first capturing group, so the pattern must define
     * at least one group. The result is null when nothing matches or when group 1 did not take
     * part in the match.
     */
    public static String extractByRegex(final String source, final Pattern pattern) {
        final Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Replace single quotes (&apos;) with quotes (&quot;).
     *
     * @param source string with single quotes
     * @return string without single quotes
     */
    public static final String replaceSingleQuotes(final String source) {
        return (source != null) ? source.replace("'", "\"") : "";
    }


    /**
     * Remove "--" characters from source string
     *
     * @param source string with comment line
     * @return string without comment characters
     */
    public static final String removeComments(final String source) {
        return (source != null) ? source.replace("--", "") : "";
    }

    /**
     * Converts null string objects to empty string
     *
     * @param source string to convert. May be {@code null} .
     * @return string representation of param source. Cannot be {@code null} .
     */
    public static String toString(final String source) {
        return source == null ? "" : source;
    }

    /**
     * Lines are appended without line separators, so "a\nb" gives "ab". Closing the Scanner also
     * closes the given stream. A null stream gives an empty string.
     */
    public static String readString(final InputStream inputStream) {
        final StringBuilder sb = new StringBuilder(4_096);
        if (inputStream != null) {
            try (final Scanner scanner = new Scanner(inputStream)) {
                while (scanner.hasNextLine()) {
                    sb.append(scanner.nextLine());
                }
            }
        }
        return sb.toString();
    }
}
