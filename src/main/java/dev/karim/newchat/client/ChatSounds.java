/*
 * Plays the mod's UI and chat sounds through the client sound manager, scaled by the player's
 * profile settings. Each public method checks canPlay, picks a sound, a pitch and a base volume,
 * and hands them to playSound, which multiplies by the master volume and clamps the result. Only
 * playMessageReceived keeps state: the time of its last sound, which it uses to rate-limit bursts
 * of incoming messages. Playback errors are caught and ignored, so a failed sound does not
 * interrupt the caller.
 */
package dev.karim.newchat.client;

import dev.karim.newchat.NewChat;

import java.util.function.Supplier;

import net.minecraft.class_1109;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_6880;

public final class ChatSounds {
    /**
     * Wall-clock milliseconds of the last received-message sound. The starting value of 0 lets the
     * first one play at once.
     */
    private static long lastReceivedSoundTime = 0;

    private ChatSounds() {}

    /**
     * Requires a client with a sound manager and the profile's soundEffects flag switched on.
     * Every public method returns early when this is false.
     */
    private static boolean canPlay() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.method_1483() != null && ClientChatState.profile().soundEffects;
    }

    /**
     * Uses the value when reg is a Supplier that yields a sound. Otherwise, including when reg is
     * null, it builds a new sound event from the mod namespace and id, so a sound is still
     * produced even if the static field was never set.
     */
    private static class_3414 getSound(Object reg, String id) {
        try {
            if (reg instanceof Supplier<?> sup) {
                Object val = sup.get();
                if (val instanceof class_3414 se) return se;
            }
        } catch (Throwable ignored) {}
        return class_3414.method_47908(class_2960.method_60655(NewChat.MOD_ID, id));
    }

    private static void playSound(class_3414 sound, float pitch, float volume) {
        if (sound == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1483() == null) return;
        try {
            float masterVol = ClientChatState.profile().soundVolume;
            // Volume is clamped to 0.01–1.0, so a master volume of 0 still plays at 0.01. Example:
            // a base of 0.30 with a master volume of 0.5 gives 0.15.
            float finalVol = Math.max(0.01f, Math.min(1.0f, volume * masterVol));
            mc.method_1483().method_4873(class_1109.method_4757(sound, pitch, finalVol));
        } catch (Throwable ignored) {}
    }

    /**
     * Accepts either a sound or a holder wrapping one. Anything else is ignored without playing.
     */
    private static void playRaw(Object soundObj, float pitch, float volume) {
        if (soundObj == null) return;
        class_3414 sound = null;
        if (soundObj instanceof class_3414 se) {
            sound = se;
        } else if (soundObj instanceof class_6880<?> holder) {
            Object val = holder.comp_349();
            if (val instanceof class_3414 heldSound) sound = heldSound;
        }
        if (sound != null) {
            playSound(sound, pitch, volume);
        }
    }

    public static void playClick() {
        if (!canPlay()) return;
        // Jitter is uniform in ±0.03, giving a pitch between 0.97 and 1.03.
        float jitter = (float) (Math.random() * 0.06 - 0.03); // subtle pitch randomness
        playSound(getSound(NewChat.SOUND_CLICK, "click"), 1.0f + jitter, 0.4f);
    }

    public static void playTabSwitch() {
        if (!canPlay()) return;
        float jitter = (float) (Math.random() * 0.04 - 0.02);
        playSound(getSound(NewChat.SOUND_CLICK, "click"), 0.92f + jitter, 0.35f);
    }

    public static void playToggle(boolean enabled) {
        if (!canPlay()) return;
        playSound(getSound(NewChat.SOUND_CLICK, "click"), enabled ? 1.15f : 0.88f, 0.4f);
    }

    public static void playMessageSent() {
        if (!canPlay()) return;
        ClientChatState.Profile p = ClientChatState.profile();
        String style = p.soundStyle;
        float baseVol = 0.30f;
        // Unknown or null styles fall through to the default sound, because equalsIgnoreCase is
        // called on the constant and returns false for null.
        if ("WARM_WOOD".equalsIgnoreCase(style)) {
            playSound(getSound(NewChat.SOUND_MESSAGE_SENT_WOOD, "message_sent_wood"), 1.0f, baseVol * 0.9f);
        } else if ("GENTLE_MINIMAL".equalsIgnoreCase(style)) {
            playSound(getSound(NewChat.SOUND_MESSAGE_SENT_MINIMAL, "message_sent_minimal"), 1.05f, baseVol * 0.8f);
        } else {
            playSound(getSound(NewChat.SOUND_MESSAGE_SENT, "message_sent"), 1.0f, baseVol);
        }
    }

    public static void playMessageReceived() {
        if (!canPlay()) return;
        // Play at most one received sound per 200 ms
        long now = System.currentTimeMillis();
        if (now - lastReceivedSoundTime < 200) return;
        // The timestamp is updated before the SILENT check, so sounds suppressed in silent mode
        // still count towards the throttle.
        lastReceivedSoundTime = now;

        ClientChatState.Profile p = ClientChatState.profile();
        if ("SILENT".equalsIgnoreCase(p.mentionMode)) return; // mutes passive pings in silent mode
        // Passive pings use 35% of mentionVolume, compared with 50% for direct mentions in
        // playMention.
        float vol = p.mentionVolume * 0.35f; // Passive volume
        String style = p.soundStyle;
        if ("WARM_WOOD".equalsIgnoreCase(style)) {
            playSound(getSound(NewChat.SOUND_MESSAGE_RECEIVED_WOOD, "message_received_wood"), 1.0f, vol);
        } else if ("GENTLE_MINIMAL".equalsIgnoreCase(style)) {
            // The gentle style reuses the default received sound, only at pitch 1.05 and 75%
            // volume.
            playSound(getSound(NewChat.SOUND_MESSAGE_RECEIVED, "message_received"), 1.05f, vol * 0.75f);
        } else {
            playSound(getSound(NewChat.SOUND_MESSAGE_RECEIVED, "message_received"), 1.0f, vol);
        }
    }

    public static void playMention() {
        if (!canPlay()) return;
        ClientChatState.Profile p = ClientChatState.profile();
        if ("SILENT".equalsIgnoreCase(p.mentionMode)) return;
        float mentionVol = p.mentionVolume * 0.5f;
        playSound(getSound(NewChat.SOUND_MENTION, "mention"), 1.0f, mentionVol);
    }

    public static void playReaction() {
        if (!canPlay()) return;
        playSound(getSound(NewChat.SOUND_CLICK, "click"), 1.45f, 0.32f);
    }

    public static void playChatOpen() {
        if (!canPlay()) return;
        // These built-in game sound constants go through playRaw, which accepts either a direct
        // sound or a holder.
        playRaw(class_3417.field_34375, 1.60f, 0.14f);
    }

    public static void playChatClose() {
        if (!canPlay()) return;
        playRaw(class_3417.field_34376, 1.25f, 0.10f);
    }

    public static void playAdvancement(boolean isChallenge) {
        if (!canPlay()) return;
        playSound(getSound(NewChat.SOUND_ADVANCEMENT, "advancement"), isChallenge ? 1.08f : 1.0f, 0.65f);
    }

    public static void playScreenshot() {
        if (!canPlay()) return;
        playSound(getSound(NewChat.SOUND_MESSAGE_SENT, "message_sent"), 1.20f, 0.45f);
    }

    /**
     * A space gets its own sample at 115% volume, and every other code point uses the plain typing
     * sound. Pitch jitter here is ±0.06, wider than the ±0.05 in playTypingSpace.
     */
    public static void playTyping(int codePoint) {
        if (!canPlay()) return;
        ClientChatState.Profile p = ClientChatState.profile();
        if (!p.typingSounds) return;
        float typingVol = p.typingVolume * 0.45f;
        float jitter = (float) (Math.random() * 0.12 - 0.06); // pitch jitter
        if (codePoint == ' ') {
            playSound(getSound(NewChat.SOUND_TYPING_SPACE, "typing_space"), 1.0f + jitter, typingVol * 1.15f);
        } else {
            playSound(getSound(NewChat.SOUND_TYPING, "typing"), 1.0f + jitter, typingVol);
        }
    }

    public static void playTypingSpace() {
        if (!canPlay()) return;
        ClientChatState.Profile p = ClientChatState.profile();
        if (!p.typingSounds) return;
        float typingVol = p.typingVolume * 0.45f;
        float jitter = (float) (Math.random() * 0.10 - 0.05);
        playSound(getSound(NewChat.SOUND_TYPING_SPACE, "typing_space"), 1.0f + jitter, typingVol * 1.15f);
    }

    public static void playTypingBackspace() {
        if (!canPlay()) return;
        ClientChatState.Profile p = ClientChatState.profile();
        if (!p.typingSounds) return;
        float typingVol = p.typingVolume * 0.45f;
        float jitter = (float) (Math.random() * 0.10 - 0.05);
        // Backspace plays at a base pitch of 1.04 plus ±0.05 jitter.
        playSound(getSound(NewChat.SOUND_TYPING_BACKSPACE, "typing_backspace"), 1.04f + jitter, typingVol);
    }
}
