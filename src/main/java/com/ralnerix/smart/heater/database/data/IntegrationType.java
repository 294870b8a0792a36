/*
 * Assigns each external integration a fixed numeric id, read through getId. The ids are not in
 * declaration order, and there is no reverse lookup.
 */
package com.ralnerix.smart.heater.database.data;

public enum IntegrationType {
    Homey(15),
    GoogleHome(16),
    Fjordkraft(5),
    Tibber(6),
    FutureHome(9),
    Fortum(12),
    Alexa(14),
    Wattle(11);
    private long id;

    IntegrationType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
