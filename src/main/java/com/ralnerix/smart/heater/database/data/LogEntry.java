/*
 * Holds one log record: id, message, numeric type and timestamp. A record is built either from the
 * current row of a JDBC ResultSet or through the no-argument constructor and setters. The
 * timestamp is converted to and from JSON by the custom Jackson serializer and deserializer named
 * on the field.
 */
package com.ralnerix.smart.heater.database.data;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ralnerix.smart.heater.database.data.serialization.TimestampDeserializer;
import com.ralnerix.smart.heater.database.data.serialization.TimestampSerializer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * <p>This is the actual database entry that is shown in the log screen of the zone.</p>
 */
public class LogEntry implements Entity {

    private Long id;
    private String message;
    /**
     * Boxed so that a SQL NULL type can be kept as null.
     */
    private Integer type;
    /**
     * Jackson uses these two classes for this field only; the other fields use its default
     * mapping.
     */
    @JsonDeserialize(using = TimestampDeserializer.class)
    @JsonSerialize(using = TimestampSerializer.class)
    private Timestamp date;

    // ...................................................................................
    public LogEntry() {
    }

    // ...................................................................................
    public LogEntry(ResultSet rs) throws SQLException {
        // Reads only the row the cursor is on and never advances it. getLong returns 0 for SQL
        // NULL, so a row-built entry never has a null id.
        this.id = rs.getLong("Id");
        this.message  = rs.getString("Message");
        // getObject keeps SQL NULL as null, which getInt would turn into 0. The driver must return
        // this column as an Integer, or the cast throws ClassCastException.
        this.type = (Integer) rs.getObject("Type");
        // getTimestamp returns null for a SQL NULL date.
        this.date = rs.getTimestamp("Date");
    }


    // ...................................................................................
    public Timestamp getDate() {
        return date;
    }

    // ...................................................................................
    public Long getId() {
        return id;
    }

    // ...................................................................................
    public String getMessage() {
        return message;
    }

    // ...................................................................................
    public Integer getType() {
        return type;
    }

    // ...................................................................................
    public void setDate(Timestamp date) {
        this.date = date;
    }

    // ...................................................................................
    public void setId(Long id) {
        this.id = id;
    }

    // ...................................................................................
    public void setMessage(String message) {
        this.message = message;
    }

    // ...................................................................................
    public void setType(Integer type) {
        this.type = type;
    }
}
