package dev.karim.newchat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import dev.karim.newchat.server.ChatMessage;
import dev.karim.newchat.server.ServerData;

import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.class_3222;

/** One stand-in host per test JVM: Fabric's events and registries are static, as in the game. */
public final class TestHost {
    private static StandInHost host;
    private static int names;
    private static Path saveDir;

    public static synchronized StandInHost get() {
        if (host == null) {
            try {
                saveDir = Files.createTempDirectory("newchat-test");
                host = new StandInHost(saveDir, "Dev");
                // Players here type faster than people do; RulesTest restores the limit to test it.
                ServerData.get().textRateLimitMillis = 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    public static Path saveDir() {
        get();
        return saveDir;
    }

    /** A new player with a name no other test uses. */
    public static class_3222 player(String prefix) {
        return get().join(prefix + (++names));
    }

    /** Runs a command as the player and returns what it was sent meanwhile, one line each. */
    public static String run(class_3222 player, String command) {
        List<String> received = player.received;
        int before = received.size();
        get().command(player, command);
        get().tick();
        return String.join("\n", received.subList(before, received.size()));
    }

    /** Runs a command as the client's own player (an operator and the host). */
    public static String op(String command) {
        return run(get().localPlayer, command);
    }

    public static ChatMessage last(String channelId) {
        var messages = ServerData.get().channels.get(channelId).messages;
        return messages.get(messages.size() - 1);
    }

    public static <T> T lastPayload(class_3222 player, Class<T> type) {
        for (int i = player.payloads.size() - 1; i >= 0; i--) if (type.isInstance(player.payloads.get(i))) return type.cast(player.payloads.get(i));
        return null;
    }
}
