package com.ralnerix.smart.heater.com.slabs.service.data;

import java.util.List;

/**
 * Energy points of one period (year, month or week) of a zone or home. firstPointWeekDay is the
 * week day of the first point; metData tells whether outside temperatures are included.
 */
public class EnergyInfo {
    private List<EnergyPoint> points;
    private int year;
    private int month;
    private int weekNr;
    private Integer firstPointWeekDay;
    private Boolean metData;

    public List<EnergyPoint> getPoints() {
        return points;
    }

    public void setPoints(List<EnergyPoint> points) {
        this.points = points;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getWeekNr() {
        return weekNr;
    }

    public void setWeekNr(int weekNr) {
        this.weekNr = weekNr;
    }

    public Integer getFirstPointWeekDay() {
        return firstPointWeekDay;
    }

    public void setFirstPointWeekDay(Integer firstPointWeekDay) {
        this.firstPointWeekDay = firstPointWeekDay;
    }

    public Boolean getMetData() {
        return metData;
    }

    public void setMetData(Boolean metData) {
        this.metData = metData;
    }
}
