/*
 * Base for records that belong to a group: it keeps the record id, the group id and name, an owner
 * flag, and the house type id and size. Subclasses fill it either through setters after the
 * no-argument constructor or through the deprecated constructor, which reads the same fields from
 * the current row of a JDBC ResultSet.
 */
package com.ralnerix.smart.heater.database.data;

import com.ralnerix.smart.heater.utils.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class GroupBaseEntity implements Entity {

    private Long id;
    private Long groupId;
    private String groupName;
    private boolean userIsOwner;
    private Long houseTypeId;
    private Integer houseSize;

    //use setters
    protected GroupBaseEntity(){ }

    /**
     * Reads columns from the row the ResultSet currently points at, so the caller must already
     * have advanced it; any SQLException propagates to the caller.
     */
    @Deprecated
    protected GroupBaseEntity(ResultSet resultSet) throws SQLException {
        this.id = SQLUtils.getLongOrNull(resultSet, "Id");
        this.groupId = SQLUtils.getLongOrNull(resultSet, "GroupId");
        this.groupName = SQLUtils.getStringOrNull(resultSet, "GroupName");
        // A primitive boolean, so the helper's false result stands in for a missing Owner value.
        this.userIsOwner = SQLUtils.getBoolOrFalse(resultSet, "Owner");

        this.houseTypeId = SQLUtils.getLongOrNull(resultSet, "HouseTypeId");
        this.houseSize = SQLUtils.getIntegerOrNull(resultSet, "houseSize");
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isUserIsOwner() {
        return userIsOwner;
    }

    public void setGroupId(Long groupId){
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setUserIsOwner(boolean userIsOwner) {
        this.userIsOwner = userIsOwner;
    }

    public Long getHouseTypeId() {
        return houseTypeId;
    }

    public void setHouseTypeId(Long houseTypeId) {
        this.houseTypeId = houseTypeId;
    }

    public Integer getHouseSize() {
        return houseSize;
    }

    /**
     * Takes a primitive int, so this setter can never put null back into the nullable houseSize
     * field.
     */
    public void setHouseSize(int houseSize) {
        this.houseSize = houseSize;
    }
}
