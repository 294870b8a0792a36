/*
 * Lists the plug firmware revision strings that are accepted and checks a reported version against
 * them by exact string match.
 */
package com.ralnerix.smart.heater.database.data;

/**
 * <p>Specifies the IoT Plug revisions that are accepted as valid.</p>
 */
public enum PlugRevision {
    OlderSecretlyReleased("4.7"),
    NewNotYetDefined("1.0"),
    ;

    // ...................................................................................
    private String code;

    // ...................................................................................
    PlugRevision(String code) {
        this.code = code;
    }

    // ...................................................................................
    public String getCode() {
        return code;
    }

    // ...................................................................................
    public static boolean isValidRevision(String version) {
        // The comparison is case-sensitive with no trimming, and a null version yields false.
        // "4.7" appears in both this enum and HeaterRevision, so that string passes either check.
        PlugRevision[] revisions = PlugRevision.values();
        for (PlugRevision supportedVersion : revisions) {
            if (supportedVersion.getCode().equals(version)) {
                return true;
            }
        }
        return false;
    }
}
