/*
 * Pairs each external login provider with a numeric id and a lowercase provider name, with lookup
 * by id over a cached array of the constants.
 */
package com.ralnerix.smart.heater.database.data;

public enum RemoteLoginType {

    Facebook(1, "facebook"),
    Google(2, "google"),
    Apple(7, "apple");

    private long id;
    private String oauthName;

    RemoteLoginType(long id, String oauthName) {
        this.id = id;
        this.oauthName = oauthName;
    }

    public long getId() {
        return id;
    }

    public String getOauthName() {
        return oauthName;
    }

    /**
     * Filled on first use by getAllValues. Later lookups reuse this one array instead of calling
     * values(), which returns a new copy on every call.
     */
    private static RemoteLoginType[] allValues;

    private static RemoteLoginType[] getAllValues() {
        if (allValues == null) {
            allValues = RemoteLoginType.values();
        }
        return allValues;
    }

    /**
     * Returns null for an unknown id such as 3, unlike RegistrationType.getType, which falls back
     * to a constant.
     */
    public static RemoteLoginType getById(long id) {
        for (RemoteLoginType t : getAllValues()) {
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }

}
