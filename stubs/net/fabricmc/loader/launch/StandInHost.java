/*
 * Stand-in for the game that loads the mod: it does the host's part and no more. It reads
 * fabric.mod.json's entry points and runs them, fires command registration and SERVER_STARTED with
 * a stand-in server saving into the given folder, joins the client's own player (an operator) and
 * other players, and passes chat, commands, keys, typing, clicks and ticks to the mod through the
 * same events and handlers the game would use. It renders the open screen or the HUD into a
 * recording GuiGraphics. Tests and the launcher both drive the mod through it.
 */
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11560;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import net.minecraft.class_7471;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

public final class StandInHost {
    public final MinecraftServer server;
    public final class_310 client;
    public final class_3222 localPlayer;

    /** Loads the mod and starts a single-player world saved in saveDir, with localName as the client's player. */
    public StandInHost(Path saveDir, String localName) throws Exception {
        FabricLoader.getInstance().gameDir = saveDir;
        client = class_310.create(saveDir);
        JsonObject mod;
        try (var in = StandInHost.class.getResourceAsStream("/fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        server = new MinecraftServer(saveDir);
        for (CommandRegistrationCallback callback : CommandRegistrationCallback.EVENT.listeners()) {
            callback.register(server.method_3734().method_9235(), new class_7157(), class_2170.class_5364.field_25419);
        }
        start();
        GameProfile profile = new GameProfile(class_11560.method_72371(localName).comp_4422(), localName);
        server.host = profile.id();
        client.integratedServer = server;
        client.user = new class_320(localName, profile.id());
        client.connection = new class_634();
        client.field_1724 = new class_746(profile);
        localPlayer = new class_3222(server, profile, 4);
        ClientPlayNetworking.connectedAs = localPlayer;
        connect(localPlayer);
    }

    /** Another player joins (not an operator), or the one of that name if already online. */
    public class_3222 join(String name) {
        class_3222 online = server.method_3760().method_14566(name);
        if (online != null) return online;
        class_3222 player = new class_3222(server, new GameProfile(class_11560.method_72371(name).comp_4422(), name), 0);
        connect(player);
        return player;
    }

    private void connect(class_3222 player) {
        server.method_3760().method_14571().add(player);
        client.connection.players.put(player.method_5667(), new class_640(player.method_7334()));
        for (var listener : ServerPlayConnectionEvents.JOIN.listeners()) listener.onPlayReady(player.field_13987, p -> {}, server);
    }

    public void leave(class_3222 player) {
        for (var listener : ServerPlayConnectionEvents.DISCONNECT.listeners()) listener.onPlayDisconnect(player.field_13987, server);
        server.method_3760().method_14571().remove(player);
        client.connection.players.remove(player.method_5667());
    }

    /** A line typed into the game's command box by this player. */
    public void command(class_3222 player, String line) {
        class_2168 source = player.method_64396();
        server.method_3734().method_44252(source, line);
    }

    /** A vanilla chat line: the server's chat event, then the line as the client would receive it. */
    public void chat(class_3222 player, String line) {
        for (var listener : ServerMessageEvents.CHAT_MESSAGE.listeners()) listener.onChatMessage(new class_7471(line), player, new class_2556.class_7602("chat"));
        boolean shown = true;
        for (var listener : ClientReceiveMessageEvents.ALLOW_CHAT.listeners()) {
            shown &= listener.allowReceiveChatMessage(class_2561.method_43470(line), new class_7471(line), player.method_7334(), new class_2556.class_7602("chat"), Instant.now());
        }
        if (shown) localPlayer.received.add("[vanilla chat] <" + player.method_7334().name() + "> " + line);
    }

    /** Delivers system messages sent to the client's player as game messages, as the client receives them. */
    public void deliverGameMessages(int from) {
        var received = localPlayer.received;
        for (int i = from; i < received.size(); i++) {
            String text = received.get(i);
            if (text.startsWith("[")) continue;
            for (var listener : ClientReceiveMessageEvents.ALLOW_GAME.listeners()) listener.allowReceiveGameMessage(class_2561.method_43470(text), false);
        }
    }

    /** One game tick: queued server and client tasks, then the client's end-of-tick event. */
    public void tick() {
        server.runTasks();
        client.runTasks();
        for (var listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(client);
    }

    /** A key press: key mappings see it, and so does the open screen. */
    public void press(int key, int modifiers) {
        class_11908 event = new class_11908(key, 0, modifiers);
        for (class_304 mapping : KeyBindingHelper.REGISTERED) if (mapping.method_1417(event)) mapping.setDown(true);
        if (client.field_1755 != null) client.field_1755.method_25404(event);
        for (class_304 mapping : KeyBindingHelper.REGISTERED) if (mapping.method_1417(event)) mapping.setDown(false);
    }

    public void type(String text) {
        if (client.field_1755 == null) return;
        text.codePoints().forEach(c -> client.field_1755.method_25400(new class_11905(c, 0)));
    }

    public void click(double x, double y) {
        if (client.field_1755 == null) return;
        class_11909 event = new class_11909(x, y, new class_11910(0, 0));
        client.field_1755.method_25402(event, false);
        if (client.field_1755 != null) client.field_1755.method_25406(event);
    }

    public void scroll(double x, double y, double amount) {
        if (client.field_1755 != null) client.field_1755.method_25401(x, y, 0, amount);
    }

    /** Draws the open screen (or the HUD when none is open) and returns what was drawn. */
    public class_332 render(int mouseX, int mouseY) {
        class_332 graphics = new class_332();
        if (client.field_1755 != null) client.field_1755.method_25394(graphics, mouseX, mouseY, 1.0F);
        else for (HudRenderCallback callback : HudRenderCallback.EVENT.listeners()) callback.onHudRender(graphics, class_9779.ONE);
        return graphics;
    }

    /** Fires SERVER_STARTED, as the game does once the world is loaded. */
    public void start() {
        for (var listener : ServerLifecycleEvents.SERVER_STARTED.listeners()) listener.onServerStarted(server);
    }

    /** Stops the server as the game does on quit, so the data is saved. */
    public void stop() {
        for (var listener : ServerLifecycleEvents.SERVER_STOPPING.listeners()) listener.onServerStopping(server);
    }
}
