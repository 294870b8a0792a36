package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.database.data.HeatingMode;

/**
 * Typed wrapper for HeatingMode, with the translated description (and its title) of a default
 * mode. Both stay null for a mode of the user's own.
 */
public class HeatingModeWrapper extends EntityWrapper<HeatingMode>
{
    private String description;
    private String descriptionTitle;

    public HeatingModeWrapper(HeatingMode entity) {
        super(entity);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionTitle() {
        return descriptionTitle;
    }

    public void setDescriptionTitle(String descriptionTitle) {
        this.descriptionTitle = descriptionTitle;
    }
}
