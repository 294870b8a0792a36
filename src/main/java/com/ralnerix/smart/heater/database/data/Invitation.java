/*
 * Immutable record of a group invitation, implementing Entity through an explicit getId.
 */
package com.ralnerix.smart.heater.database.data;

import java.sql.Timestamp;

public record Invitation(long duration, Long groupId, Long id, Timestamp invitationTime, String inviteeEmail,
                         String inviterName, Long inviterUserId, String firstName, String lastName,
                         Boolean makeOwner) implements Entity {

    /**
     * The record's generated accessor is id(), so Entity's getId must be written out.
     */
    @Override
    public Long getId() {
        return id;
    }
}
