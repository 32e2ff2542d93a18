/* Stand-in for Minecraft's NameAndId: a player's UUID and name. */
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record class_11560(UUID comp_4422, String comp_4423) {
    public class_11560(GameProfile profile) {
        this(profile.id(), profile.name());
    }

    /** The offline-mode identity for a name, as the game derives it. */
    public static class_11560 method_72371(String name) {
        return new class_11560(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
