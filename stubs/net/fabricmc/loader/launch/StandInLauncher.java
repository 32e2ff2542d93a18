/*
 * Stand-in launcher: starts the mod in the stand-in host and plays a typed script from standard
 * input. Usage: StandInLauncher <save folder> [--discord-standin]
 *   /command        runs a command as the current player, as the game's command box does
 *   @name           makes name the current player (joining them if new); @ alone is the client's player
 *   -name           name leaves the game
 *   !open           presses the NewChat open key      !key <name> [shift|ctrl]  presses a key
 *   !type <text>    types into the open screen         !click <x> <y>  clicks   !scroll <x> <y> <amount>
 *   !tick [n]       runs game ticks                    !hud  draws the HUD
 *   !wait <ms>      waits, running ticks (for the Discord stand-in's round trips)
 *   anything else   is vanilla chat from the current player
 * After each line it prints what players were sent and, while a screen is open, the text it drew.
 * End of input stops the server, which saves the data.
 */
package net.fabricmc.loader.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

import standin.discord.DiscordStandIn;

public final class StandInLauncher {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("enter", GLFW.GLFW_KEY_ENTER), Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("tab", GLFW.GLFW_KEY_TAB),
            Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE), Map.entry("up", GLFW.GLFW_KEY_UP), Map.entry("down", GLFW.GLFW_KEY_DOWN),
            Map.entry("left", GLFW.GLFW_KEY_LEFT), Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry("pageup", GLFW.GLFW_KEY_PAGE_UP),
            Map.entry("pagedown", GLFW.GLFW_KEY_PAGE_DOWN), Map.entry("y", GLFW.GLFW_KEY_Y), Map.entry("f7", GLFW.GLFW_KEY_F7));

    public static void main(String[] args) throws Exception {
        Path saveDir = Path.of(args.length > 0 && !args[0].startsWith("--") ? args[0] : "run").toAbsolutePath();
        Files.createDirectories(saveDir);
        DiscordStandIn discord = null;
        if (List.of(args).contains("--discord-standin")) {
            discord = new DiscordStandIn();
            discord.writeSettings(saveDir.resolve("config"), Map.of("public", "100"), "200", "900");
            System.out.println("Discord stand-in: API " + discord.apiUrl() + ", gateway " + discord.gatewayUrl()
                    + " (channel public -> 100, reports -> 200, staff role 900)");
        }
        FabricLoader.getInstance().gameDir = saveDir;
        StandInHost host = new StandInHost(saveDir, "Dev");
        class_3222 current = host.localPlayer;
        Map<class_3222, Integer> printed = new HashMap<>();
        Map<class_3222, Integer> printedPayloads = new HashMap<>();
        report(host, printed, printedPayloads);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + (current == host.localPlayer ? "" : "[" + current.method_7334().name() + "] ") + line);
            int before = host.localPlayer.received.size();
            String[] word = line.split(" ", 2);
            String rest = word.length > 1 ? word[1] : "";
            switch (line.startsWith("/") || line.startsWith("@") || line.startsWith("-") ? line.substring(0, 1) : word[0]) {
                case "/" -> host.command(current, line.substring(1));
                case "@" -> current = line.length() == 1 ? host.localPlayer : host.join(line.substring(1).strip());
                case "-" -> host.leave(host.join(line.substring(1).strip()));
                case "!open" -> {
                    host.press(GLFW.GLFW_KEY_Y, 0);
                    host.tick();
                }
                case "!key" -> {
                    String[] parts = rest.split(" ");
                    int modifiers = parts.length > 1 ? (parts[1].equals("shift") ? GLFW.GLFW_MOD_SHIFT : GLFW.GLFW_MOD_CONTROL) : 0;
                    host.press(KEYS.getOrDefault(parts[0].toLowerCase(), GLFW.GLFW_KEY_UNKNOWN), modifiers);
                }
                case "!type" -> host.type(rest);
                case "!click" -> {
                    String[] xy = rest.split(" ");
                    host.click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
                }
                case "!scroll" -> {
                    String[] xy = rest.split(" ");
                    host.scroll(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), Double.parseDouble(xy[2]));
                }
                case "!tick" -> {
                    for (int i = rest.isBlank() ? 1 : Integer.parseInt(rest.strip()); i > 0; i--) host.tick();
                }
                case "!wait" -> {
                    long until = System.currentTimeMillis() + Long.parseLong(rest.strip());
                    while (System.currentTimeMillis() < until) {
                        host.tick();
                        Thread.sleep(50);
                    }
                }
                case "!hud" -> System.out.println("  hud: " + String.join(" | ", host.render(0, 0).texts()));
                default -> host.chat(current, line);
            }
            host.deliverGameMessages(before);
            host.tick();
            report(host, printed, printedPayloads);
        }
        host.stop();
        System.out.println("Server stopped; data saved in " + saveDir);
        if (discord != null) {
            for (DiscordStandIn.Call call : discord.calls) System.out.println("  discord <- " + call.method() + " " + call.path() + (call.body() == null ? "" : " " + call.body()));
            discord.close();
        }
        System.exit(0);
    }

    private static void report(StandInHost host, Map<class_3222, Integer> printed, Map<class_3222, Integer> printedPayloads) {
        for (class_3222 player : host.server.method_3760().method_14571()) {
            String name = player.method_7334().name();
            List<String> received = player.received;
            for (int i = printed.getOrDefault(player, 0); i < received.size(); i++) System.out.println("  " + name + " <- " + received.get(i));
            printed.put(player, received.size());
            List<Object> payloads = player.payloads;
            for (int i = printedPayloads.getOrDefault(player, 0); i < payloads.size(); i++) {
                String text = payloads.get(i).toString();
                System.out.println("  " + name + " <- payload " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
            }
            printedPayloads.put(player, payloads.size());
        }
        if (host.client.field_1755 != null) {
            class_332 graphics = host.render(-1, -1);
            System.out.println("  screen " + host.client.field_1755.getClass().getSimpleName() + ": " + String.join(" | ", graphics.texts()));
        }
    }
}
