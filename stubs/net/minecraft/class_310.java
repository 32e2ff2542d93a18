/*
 * Stand-in for Minecraft's client: its run folder, current screen, font, options, local player,
 * textures, sounds, the integrated server of a single-player game, and an executor that runs a
 * task from the client's thread at once and queues one from another thread for runTasks. The host creates it with create(...); there is no window or renderer.
 */
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class class_310 extends class_1255 {
    private static class_310 instance;

    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public class_746 field_1724;
    public final File field_1697;
    private final class_1060 textures = new class_1060();
    private final class_1144 sounds = new class_1144();
    private final class_276 mainTarget = new class_276(1280, 720);
    public MinecraftServer integratedServer;
    public class_634 connection;
    public class_320 user;
    public int guiWidth = 640;
    public int guiHeight = 360;

    private class_310(Path runDir) {
        this.field_1697 = runDir.toFile();
    }

    public static class_310 create(Path runDir) {
        instance = new class_310(runDir);
        return instance;
    }

    public static class_310 method_1551() { return instance; }

    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) old.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, guiWidth, guiHeight);
    }

    public class_1060 method_1531() { return textures; }
    public class_1144 method_1483() { return sounds; }
    public MinecraftServer method_1576() { return integratedServer; }
    public boolean method_1496() { return integratedServer != null; }
    public class_634 method_1562() { return connection; }
    public class_320 method_1548() { return user; }
    public class_276 method_1522() { return mainTarget; }
    public boolean method_74187() { return false; }
}
