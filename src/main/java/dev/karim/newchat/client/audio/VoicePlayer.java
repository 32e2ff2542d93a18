/*
 * Plays at most one voice clip at a time from in-memory WAV bytes, keyed by a message id.
 * togglePlay and play both go through stop first, so starting a clip first stops and closes the
 * previous one. Every write to the static currentClip and playingMessageId pair happens under the
 * class lock. Readers such as isPlaying, getProgress and getElapsedSeconds take no lock and copy
 * the volatile clip into a local before using it. A line listener clears the pair when a clip
 * reaches its end on its own.
 */
package dev.karim.newchat.client.audio;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public final class VoicePlayer {
    private static volatile String playingMessageId = null;
    private static volatile Clip currentClip = null;

    private VoicePlayer() {
    }

    /**
     * The toggle needs isPlaying to be true, so a clip that has already finished or was stopped
     * counts as not playing and is started again.
     */
    public static synchronized void togglePlay(String messageId, byte[] wavBytes) {
        if (isPlaying(messageId)) {
            stop();
            return;
        }
        play(messageId, wavBytes);
    }

    public static synchronized void play(String messageId, byte[] wavBytes) {
        stop();
        if (wavBytes == null || wavBytes.length == 0) {
            return;
        }

        try {
            AudioInputStream ais = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wavBytes));
            Clip clip = AudioSystem.getClip();
            clip.open(ais);

            // The listener's synchronized block waits until play releases the class lock, so by
            // then currentClip has been set and the identity check can match; a clip that a later
            // play call has replaced fails the check and is left alone.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    // Check if it stopped because of completion, as opposed to stop()'s explicit call
                    if (clip.getMicrosecondPosition() >= clip.getMicrosecondLength()) {
                        synchronized (VoicePlayer.class) {
                            if (currentClip == clip) {
                                playingMessageId = null;
                                currentClip = null;
                                clip.close();
                            }
                        }
                    }
                }
            });

            clip.start();
            currentClip = clip;
            playingMessageId = messageId;
        } catch (Throwable ignored) {
            stop();
        }
    }

    public static synchronized void stop() {
        if (currentClip != null) {
            try {
                currentClip.stop();
                currentClip.close();
            } catch (Throwable ignored) {
            }
            currentClip = null;
        }
        playingMessageId = null;
    }

    public static boolean isPlaying(String messageId) {
        Clip clip = currentClip;
        return messageId != null && messageId.equals(playingMessageId) && clip != null && clip.isRunning();
    }

    public static String getPlayingMessageId() {
        return playingMessageId;
    }

    public static float getProgress(String messageId) {
        Clip clip = currentClip;
        if (!isPlaying(messageId) || clip == null) {
            return 0.0f;
        }
        long len = clip.getMicrosecondLength();
        if (len <= 0) {
            return 0.0f;
        }
        // A position of 1,500,000 µs in a 3,000,000 µs clip gives 0.5.
        return Math.max(0.0f, Math.min(1.0f, (float) clip.getMicrosecondPosition() / len));
    }

    public static int getElapsedSeconds(String messageId) {
        Clip clip = currentClip;
        if (!isPlaying(messageId) || clip == null) {
            return 0;
        }
        return (int) (clip.getMicrosecondPosition() / 1_000_000L);
    }
}
