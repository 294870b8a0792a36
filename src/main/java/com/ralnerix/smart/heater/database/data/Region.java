package com.ralnerix.smart.heater.database.data;

/**
 * A region a home can be placed in (for prices and weather). isAutoRegion marks the one the service
 * found from the home's position.
 */
public record Region(Long id, String name, String country, Double lat, Double lon, boolean isAutoRegion) implements Entity {

    @Override
    public Long getId() {
        return id;
    }
}
