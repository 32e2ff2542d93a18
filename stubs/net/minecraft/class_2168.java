/* Stand-in for Minecraft's CommandSourceStack: who runs a command, with feedback recorded. */
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;
    private final String name;
    /** Feedback lines for a console source (a player's go to the player). */
    public final List<String> output = new ArrayList<>();

    public class_2168(MinecraftServer server, class_3222 player, int level, String name) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.name = name;
    }

    public MinecraftServer method_9211() { return server; }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public class_12099.PermissionSet method_75037() { return class_12099.PermissionSet.ofLevel(level); }

    /**
     * broadcastToOps is ignored: only this source gets the message, while the game can also relay
     * it to operators and the log.
     */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) { send(message.get().method_10851()); }

    public void method_9213(class_2561 message) { send(message.method_10851()); }

    private void send(String text) {
        if (player != null) player.received.add(text);
        else output.add(text);
    }

    public String name() { return name; }
}
