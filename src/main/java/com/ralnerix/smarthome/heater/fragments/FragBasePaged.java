package com.ralnerix.smarthome.heater.fragments;

/**
 * FragBasePaged - base class for pager fragments.
 */
public abstract class FragBasePaged extends FragBaseCommon {

}
