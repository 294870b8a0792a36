/*
 * A record that holds an ordered list of request parameters, built up by calling add.
 */
package com.ralnerix.smarthome.heater.utils;

import java.util.ArrayList;
import java.util.List;

public record RequestParameters(List<RequestParameter> parameters) {
    /**
     * Starts from a new, modifiable ArrayList, so add works.
     */
    public RequestParameters() {
        this(new ArrayList<RequestParameter>());
    }

    /**
     * Appends in call order and keeps duplicate keys. A list passed to the canonical constructor
     * must be modifiable, or this call throws.
     */
    public void add(String key, String value) {
        parameters.add(new RequestParameter(key, value));
    }
}
