/*
 * Voice messages are on when a mod with id "voicechat" is loaded or the client profile sets
 * forceVoiceMessages; any failure of the loader check counts as not installed.
 */
package dev.karim.newchat.client;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Optional SimpleVoiceChat integration point.
 */
public final class VoiceChatIntegration {
    private VoiceChatIntegration() {}

    public static boolean isSimpleVoiceChatInstalled() {
        try {
            return FabricLoader.getInstance().isModLoaded("voicechat");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isVoiceMessagesEnabled() {
        return isSimpleVoiceChatInstalled() || ClientChatState.profile().forceVoiceMessages;
    }
}
