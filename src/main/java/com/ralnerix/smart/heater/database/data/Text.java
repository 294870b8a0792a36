/*
 * Represents one translation key with six language values, one per Value column, read from the
 * current ResultSet row or set by hand. Every value except the id is read through
 * SQLUtils.getStringOrNull.
 */
package com.ralnerix.smart.heater.database.data;

import com.ralnerix.smart.heater.utils.SQLUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>This class represents a text translation entry.</p>
 */
public class Text implements Entity {

    private Long id;
    /**
     * Lookup key of the translation, read from the Key column.
     */
    private String key;
    private String valueEn;
    private String valueHu;
    private String valueNo;
    private String valueRo;
    private String valueSk;
    /**
     * Adding another language needs a field here, a column read in the row constructor and a
     * getter and setter pair.
     */
    private String valueCz;

    // ...................................................................................
    public Text() {
    }

    // ...................................................................................
    public Text(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so a row-built Text never has a null id.
        this.id = rs.getLong("Id");
        // The key goes through the same helper as the values.
        this.key = SQLUtils.getStringOrNull(rs,"Key");
        this.valueEn = SQLUtils.getStringOrNull(rs, "ValueEn");
        this.valueHu = SQLUtils.getStringOrNull(rs, "ValueHu");
        this.valueNo = SQLUtils.getStringOrNull(rs, "ValueNo");
        this.valueRo = SQLUtils.getStringOrNull(rs, "ValueRo");
        this.valueSk = SQLUtils.getStringOrNull(rs, "ValueSk");
        // Columns are read by name, so their order in the query does not matter.
        this.valueCz = SQLUtils.getStringOrNull(rs, "ValueCz");
    }


    // ...................................................................................
    public Long getId() {
        // Null only on an instance made by the no-argument constructor whose id was never set.
        return id;
    }

    // ...................................................................................
    public String getKey() {
        // No uniqueness or non-empty check is made here.
        return key;
    }

    // ...................................................................................
    public String getValueCz() {
        return valueCz;
    }

    // ...................................................................................
    public String getValueEn() {
        // Each value getter returns whatever the row or setter stored, with no fallback to another
        // language.
        return valueEn;
    }

    // ...................................................................................
    public String getValueHu() {
        return valueHu;
    }

    // ...................................................................................
    public String getValueNo() {
        return valueNo;
    }

    // ...................................................................................
    public String getValueRo() {
        return valueRo;
    }

    // ...................................................................................
    public String getValueSk() {
        return valueSk;
    }

    // ...................................................................................
    public void setId(Long id) {
        this.id = id;
    }

    // ...................................................................................
    public void setKey(String key) {
        // Setters assign without validation; nothing here writes back to the database.
        this.key = key;
    }

    // ...................................................................................
    public void setValueCz(String valueCz) {
        this.valueCz = valueCz;
    }

    // ...................................................................................
    public void setValueEn(String valueEn) {
        this.valueEn = valueEn;
    }

    // ...................................................................................
    public void setValueHu(String valueHu) {
        this.valueHu = valueHu;
    }

    // ...................................................................................
    public void setValueNo(String valueNo) {
        this.valueNo = valueNo;
    }

    // ...................................................................................
    public void setValueRo(String valueRo) {
        this.valueRo = valueRo;
    }

    // ...................................................................................
    public void setValueSk(String valueSk) {
        this.valueSk = valueSk;
    }

}
