/*
 * Holds a nullable id and byte blob, both fixed at construction.
 */
package com.ralnerix.smarthome.heater.bleheater;

import androidx.annotation.Nullable;

class AdaxBLEAdvertisementDataControl extends AdaxBLEAdvertisementData {
    private final Long dbId;
    /**
     * The array reference is kept and returned as given, so later changes to it show through.
     */
    private final byte[] blob;

    public AdaxBLEAdvertisementDataControl(@Nullable Long dbId, @Nullable byte[] blob) {
        this.dbId = dbId;
        this.blob = blob;
    }

    @Nullable
    public Long getDbId() {
        return dbId;
    }

    @Nullable
    public byte[] getBlob() {
        return blob;
    }
}
