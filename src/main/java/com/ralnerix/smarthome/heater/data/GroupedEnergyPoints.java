package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.com.slabs.service.data.EnergyPoint;

import java.util.List;

/**
 * The cached energy points of one zone or home, keyed by its id, as stored between app starts.
 */
public class GroupedEnergyPoints
{
    private Long id;
    private List<EnergyPoint> points;

    public GroupedEnergyPoints() {
    }

    public GroupedEnergyPoints(Long id, List<EnergyPoint> points) {
        this.id = id;
        this.points = points;
    }

    public Long getId() {
        return id;
    }

    public List<EnergyPoint> getPoints() {
        return points;
    }
}
