/*
 * Mutable holder for a single client error type id, defaulting to 0; set copies another holder's
 * id into this instance in place.
 */
package com.ralnerix.smart.heater.com.slabs.service.data;

import com.ralnerix.smart.heater.utils.ClientErrorType;

public class ClientErrorHolder {

    public ClientErrorHolder(long errorTypeId) { this.errorTypeId = errorTypeId; }

    public ClientErrorHolder(ClientErrorType clientErrorType) { this.errorTypeId = clientErrorType.getId(); }

    public ClientErrorHolder() { this(0L); }

    public void set(ClientErrorHolder other) {
        // A null source resets the id to 0, matching the no-argument constructor.
        this.setErrorTypeId(other != null ? other.getErrorTypeId() : 0L);
    }

    private long errorTypeId;

    public void setErrorTypeId(long errorTypeId) { this.errorTypeId = errorTypeId; }

    public long getErrorTypeId() { return errorTypeId; }
}
