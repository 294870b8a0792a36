/*
 * Wraps a UserGroup entity, exposes its group id as the entity id and carries a separately
 * attached GroupLocalData, which stays null until setLocalData is called.
 */
package com.ralnerix.smarthome.heater.data;

import com.ralnerix.smart.heater.database.data.UserGroup;

public class UserGroupWrapper extends EntityWrapper<UserGroup> {

    private GroupLocalData localData;

    public UserGroupWrapper(UserGroup entity) {
        super(entity);
    }

    @Override
    public Long getEntityId() {
        UserGroup entity = getEntity();
        // Null when no entity is wrapped.
        return entity != null ? entity.getGroupId() : null;
    }

    public GroupLocalData getLocalData() {
        return localData;
    }

    public void setLocalData(GroupLocalData localData) {
        this.localData = localData;
    }

}
