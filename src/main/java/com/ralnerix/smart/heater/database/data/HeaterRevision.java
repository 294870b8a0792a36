/*
 * Lists the heater firmware revision strings that are accepted and checks a reported version
 * against them.
 */
package com.ralnerix.smart.heater.database.data;

/**
 * <p>Specifies the Heater software revision versions that are accepted as valid.</p>
 */
public enum HeaterRevision {
    FullPower("4.7"),
    LowPower("5.002A"),
    ;

    // ...................................................................................
    private String code;

    // ...................................................................................
    HeaterRevision(String code) {
        this.code = code;
    }

    // ...................................................................................
    public String getCode() {
        return code;
    }

    // ...................................................................................
    public static boolean isValidRevision(String version) {
        // The match is exact and case-sensitive, so "4.70" or " 4.7" is rejected. A null version
        // returns false because equals(null) is false. Each constant is tried in declaration
        // order.
        HeaterRevision[] revisions = HeaterRevision.values();
        for (HeaterRevision supportedVersion : revisions) {
            if (supportedVersion.getCode().equals(version)) {
                return true;
            }
        }
        return false;
    }
}
