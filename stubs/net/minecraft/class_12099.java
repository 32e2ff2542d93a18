/* Stand-in for Minecraft's permission level and the permission set a player or source holds. */
package net.minecraft;

public record class_12099(int level) {
    /** Moderator level (2), as the game's gamemaster permission. */
    public static final class_12099 field_63210 = new class_12099(2);

    @FunctionalInterface
    public interface PermissionSet {
        boolean hasPermission(class_12099 permission);

        static PermissionSet ofLevel(int level) {
            return permission -> level >= permission.level();
        }
    }
}
