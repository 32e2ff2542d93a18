/*
 * Stand-in for Minecraft's dedicated or integrated server: a save folder, the player list, the
 * command set, and an executor: a task from the server's own thread runs at once, one from
 * another thread waits until the host calls runTasks, as the game's server loop would.
 */
package net.minecraft.server;

import java.nio.file.Path;
import net.minecraft.class_11560;
import net.minecraft.class_2170;
import net.minecraft.class_3324;
import net.minecraft.class_5218;

public class MinecraftServer extends net.minecraft.class_1255 {
    private final Path saveDir;
    private final class_3324 players = new class_3324();
    private final class_2170 commands = new class_2170();
    /** The single-player host, if any (its own chat is not rate limited). */
    public java.util.UUID host;

    public MinecraftServer(Path saveDir) {
        this.saveDir = saveDir;
    }

    public class_3324 method_3760() { return players; }
    public class_2170 method_3734() { return commands; }
    public Path method_27050(class_5218 resource) { return saveDir.resolve(resource.relativePath()).normalize(); }
    public boolean method_19466(class_11560 profile) { return host != null && host.equals(profile.comp_4422()); }
}
