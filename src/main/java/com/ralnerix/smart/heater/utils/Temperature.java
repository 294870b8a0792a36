package com.ralnerix.smart.heater.utils;

public class Temperature {

    private Temperature() {
    }


    /**
     * Converts temperature in Celsius (°C) into internal temperature value
     *
     * @param celsius - temperature in Celsius
     * @return temperature in hundredths of a degree
     */
    public static int ofCelsius(int celsius) {
        // For example 21 °C gives 2100.
        return celsius * 100;
    }
}
