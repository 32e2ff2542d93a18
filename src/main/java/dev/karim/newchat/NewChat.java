/*
 * Sets up the mod at load time. It registers eleven sound events into static fields, then the
 * network payloads and server receivers, then server lifecycle, player join/leave, chat and
 * command hooks. The sound fields stay null until onInitialize runs, so code that reads them must
 * run after it. Server chat goes from the chat event into ServerChatService, and the connection
 * events pass each joining or leaving player to that same service.
 */
package dev.karim.newchat;

import dev.karim.newchat.network.ChatNetwork;
import dev.karim.newchat.server.NewChatCommands;
import dev.karim.newchat.server.ServerChatService;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class NewChat implements ModInitializer {
    public static final String MOD_ID = "newchat";

    public static class_3414 SOUND_CLICK;
    public static class_3414 SOUND_MESSAGE_SENT;
    public static class_3414 SOUND_MESSAGE_RECEIVED;
    public static class_3414 SOUND_MESSAGE_SENT_WOOD;
    public static class_3414 SOUND_MESSAGE_RECEIVED_WOOD;
    public static class_3414 SOUND_MESSAGE_SENT_MINIMAL;
    public static class_3414 SOUND_MENTION;
    public static class_3414 SOUND_ADVANCEMENT;
    public static class_3414 SOUND_TYPING;
    public static class_3414 SOUND_TYPING_SPACE;
    public static class_3414 SOUND_TYPING_BACKSPACE;

    /**
     * Builds an id in the mod namespace, creates a sound event for it and registers that event
     * under the same id. It returns the registered instance, so each static field holds exactly
     * what the registry holds.
     */
    private static class_3414 registerSound(String name) {
        class_2960 id = class_2960.method_60655(MOD_ID, name);
        class_3414 event = class_3414.method_47908(id);
        return class_2378.method_10230(class_7923.field_41172, id, event);
    }

    @Override
    public void onInitialize() {
        SOUND_CLICK = registerSound("click");
        SOUND_MESSAGE_SENT = registerSound("message_sent");
        SOUND_MESSAGE_RECEIVED = registerSound("message_received");
        SOUND_MESSAGE_SENT_WOOD = registerSound("message_sent_wood");
        SOUND_MESSAGE_RECEIVED_WOOD = registerSound("message_received_wood");
        SOUND_MESSAGE_SENT_MINIMAL = registerSound("message_sent_minimal");
        SOUND_MENTION = registerSound("mention");
        SOUND_ADVANCEMENT = registerSound("advancement");
        SOUND_TYPING = registerSound("typing");
        SOUND_TYPING_SPACE = registerSound("typing_space");
        SOUND_TYPING_BACKSPACE = registerSound("typing_backspace");
        // Payload types are registered before the receivers that listen for them.
        ChatNetwork.registerPayloads();
        ChatNetwork.registerServerReceivers();
        ServerLifecycleEvents.SERVER_STARTED.register(ServerChatService::started);
        ServerLifecycleEvents.SERVER_STOPPING.register(ServerChatService::stopping);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ServerChatService.loggedIn(handler.field_14140));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerChatService.loggedOut(handler.field_14140));
        // Copies each player chat message into the service's public channel. Messages with no
        // sender, or whose text is null or only whitespace, are dropped before they reach the
        // service.
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            if (sender == null) return;
            String raw = message.method_44862();
            if (raw == null || raw.isBlank()) return;
            ServerChatService.accept(sender, "public", raw, "", true);
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                NewChatCommands.register(dispatcher));
    }
}
