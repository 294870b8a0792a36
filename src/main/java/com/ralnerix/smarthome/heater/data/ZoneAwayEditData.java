/*
 * Holds an editable copy of a zone's away settings: the flag, the from and till times and the away
 * temperature. The copy constructor and set duplicate the Timestamps, so edits to a copy do not
 * change the source. equals and hashCode compare all four fields, letting callers tell whether an
 * edited copy differs from the data it was taken from.
 */
package com.ralnerix.smarthome.heater.data;

import java.sql.Timestamp;

public class ZoneAwayEditData {

    private boolean away;
    private Timestamp awayFrom;
    private Timestamp awayTill;
    private Integer awayTemp;

    public ZoneAwayEditData() {
    }

    public ZoneAwayEditData(ZoneAwayEditData src) {
        set(src);
    }

    public boolean isAway() {
        return away;
    }

    public Timestamp getAwayTill() {
        return awayTill;
    }

    public void setAway(boolean away) {
        this.away = away;
    }

    public void setAwayTill(Timestamp awayTill) {
        this.awayTill = awayTill;
    }

    public Timestamp getAwayFrom() {
        return awayFrom;
    }

    public void setAwayFrom(Timestamp awayFrom) {
        this.awayFrom = awayFrom;
    }

    public void setAwayTemp(Integer awayTemp) {
        this.awayTemp = awayTemp;
    }

    public Integer getAwayTemp() {
        return awayTemp;
    }

    /**
     * src must be non-null; null times stay null, and awayTemp can be shared because Integer is
     * immutable.
     */
    public void set(ZoneAwayEditData src) {
        this.away = src.away;
        this.awayFrom = src.awayFrom != null ? new Timestamp(src.awayFrom.getTime()) : null;
        this.awayTill = src.awayTill != null ? new Timestamp(src.awayTill.getTime()) : null;
        this.awayTemp = src.awayTemp;
    }

    public boolean equals(Object obj) {
        if (obj instanceof ZoneAwayEditData) {
            ZoneAwayEditData other = (ZoneAwayEditData) obj;
            // A null field matches only a null field in the other object.
            return (other.away == this.away
                    && (other.awayFrom == null ? this.awayFrom == null : other.awayFrom.equals(this.awayFrom))
                    && (other.awayTill == null ? this.awayTill == null : other.awayTill.equals(this.awayTill))
                    && (other.awayTemp == null ? this.awayTemp == null : other.awayTemp.equals(this.awayTemp))
            );
        }
        return false;
    }

    public int hashCode() {
        // Sum of the field hashes; equal objects have equal fields and therefore equal sums, which
        // keeps hashCode consistent with equals.
        int hash = 0;
        hash += this.awayFrom != null ? this.awayFrom.hashCode() : 0;
        hash += this.awayTill != null ? this.awayTill.hashCode() : 0;
        hash += (this.away ? Boolean.TRUE : Boolean.FALSE).hashCode();
        hash += this.awayTemp != null ? this.awayTemp.hashCode() : 0;
        return hash;
    }

}
