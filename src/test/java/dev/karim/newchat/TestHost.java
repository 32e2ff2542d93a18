package dev.karim.newchat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
}
