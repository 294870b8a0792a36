package com.ralnerix.smart.heater.com.slabs.service.data;

/**
 * A member of a home (user group) that the logged-in user owns.
 */
public record UserInGroup(Long id, String email, String firstName, String lastName, Long groupId, Boolean groupOwner) {
}
