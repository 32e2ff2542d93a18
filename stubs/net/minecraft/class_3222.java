/*
 * Stand-in for Minecraft's ServerPlayer: a profile, a permission level, a connection, and a record
 * of what the server sent to this player (system messages and payloads), for the launcher to print.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final class_3244 field_13987;
    public final List<String> received = new ArrayList<>();
    public final List<Object> payloads = new ArrayList<>();
    private final MinecraftServer server;
    public int permissionLevel;

    public class_3222(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.field_13987 = new class_3244(this);
    }

    public class_3218 method_51469() { return new class_3218(server); }

    public void method_64398(class_2561 message) { received.add(message.method_10851()); }

    public class_12099.PermissionSet method_75004() { return class_12099.PermissionSet.ofLevel(permissionLevel); }

    public class_2168 method_64396() { return new class_2168(server, this, permissionLevel, method_7334().name()); }
}
