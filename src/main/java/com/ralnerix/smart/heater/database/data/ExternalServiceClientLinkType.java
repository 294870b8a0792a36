/*
 * Names the external services that a client link can belong to, each with the fixed integer id
 * that ExternalServiceClientLink keeps in typeId.
 */
package com.ralnerix.smart.heater.database.data;

public enum ExternalServiceClientLinkType
{
    NONE(0),
    HOMEY(1),
    GOOGLEHOME(2),
    ALEXA(3),
    REMOTE_API(4),
    REMOTE_USER_API(5);

    private int id;

    ExternalServiceClientLinkType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }


    /**
     * Never returns null: a null or unmatched id, such as 9, yields NONE, so NONE is both a real
     * type and the fallback.
     */
    public static ExternalServiceClientLinkType getType(Integer id) {
        if (id == null) {
            return NONE;
        }

        int wantedId = id;
        for (ExternalServiceClientLinkType type : ExternalServiceClientLinkType.values()) {
            if (type.id == wantedId) {
                return type;
            }
        }
        return NONE;
    }
}
