/*
 * Lets generic data code read any stored record's Long id without knowing its concrete type.
 */
package com.ralnerix.smart.heater.database.data;

public interface Entity
{
    Long getId();
}
