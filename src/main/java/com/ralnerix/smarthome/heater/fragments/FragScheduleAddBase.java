/*
 * Abstract fragment base over FragBaseMain that declares no members of its own.
 */
package com.ralnerix.smarthome.heater.fragments;

public abstract class FragScheduleAddBase extends FragBaseMain {


}
