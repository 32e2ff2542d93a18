/*
 * A stateless static check over two collections of role ids.
 */
package dev.karim.newchat.server;

import java.util.Collection;

/** Checks whether any of a member's current role ids is among the allowed role ids. */
public final class DiscordRoleAccess {
    private DiscordRoleAccess() {
    }

    public static boolean allows(final Collection<String> allowedRoleIds, final Collection<String> currentRoleIds) {
        // A null or empty allow-list grants nothing, and so does a member with no roles.
        if (allowedRoleIds == null || allowedRoleIds.isEmpty()) {
            return false;
        }
        if (currentRoleIds == null || currentRoleIds.isEmpty()) {
            return false;
        }
        // Returns on the first match; lookup speed depends on the allowed collection's contains.
        for (final String roleId : currentRoleIds) {
            if (allowedRoleIds.contains(roleId)) {
                return true;
            }
        }
        return false;
    }
}
