/*
 * Represents a registered user device with an id, a token string and a numeric type. It is built
 * from the current ResultSet row through the SQLUtils helpers, or through setters.
 */
package com.ralnerix.smart.heater.database.data;

import com.ralnerix.smart.heater.utils.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>This class represents a user device entry.</p>
 */
public class UserDevice implements Entity {

    /**
     * Primitive fields, so id and type default to 0 on a new instance rather than null.
     */
    private long id;
    private String token;
    private long type;

    // ...................................................................................
    public UserDevice() {
    }

    // ...................................................................................
    public UserDevice(ResultSet rs) throws SQLException {
        // The helper results are assigned to primitive longs.
        this.id = SQLUtils.getLongOrNull(rs, "Id");
        this.token = SQLUtils.getStringOrNull(rs, "DeviceToken");
        this.type = SQLUtils.getLongOrNull(rs, "Type");
    }

    // ...................................................................................
    public Long getId() {
        // Boxes the primitive id, so the result is never null.
        return id;
    }

    // ...................................................................................
    public String getToken() {
        return token;
    }

    // ...................................................................................
    public long getType() {
        // Unlike getId, returns the primitive value.
        return type;
    }

    // ...................................................................................
    public void setId(long id) {
        this.id = id;
    }

    // ...................................................................................
    public void setToken(String token) {
        this.token = token;
    }

    // ...................................................................................
    public void setType(long type) {
        this.type = type;
    }
}
