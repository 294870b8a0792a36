package com.ralnerix.smart.heater.com.slabs.service.data;

import com.ralnerix.smart.heater.database.data.ExternalServiceClientLink;

/**
 * A link of the user to an outside service, as the service lists it. type is the link's
 * ExternalServiceClientLinkType id, the same value as typeId.
 */
public class RemoteUserServiceClientLink extends ExternalServiceClientLink {

    public int getType() {
        return getTypeId();
    }

    public void setType(int type) {
        setTypeId(type);
    }
}
