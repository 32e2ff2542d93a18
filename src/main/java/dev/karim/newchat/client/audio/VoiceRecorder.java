/*
 * Captures microphone audio as 16 kHz, 16-bit, mono, signed little-endian PCM on a daemon thread
 * and turns it into a WAV clip with a duration and a 20-bar waveform. start opens the line and
 * launches the thread, which appends to pcmBuffer and updates liveVolume until recording goes
 * false or 30 seconds pass. stopAndGetWav or cancel then closes the line; stopAndGetWav also
 * drains the buffer and encodes it, while cancel discards it. The buffer is locked on its own
 * monitor because the thread writes to it without the class lock.
 */
package dev.karim.newchat.client.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

public final class VoiceRecorder {

    /**
     * Two bytes per frame at 16,000 frames a second gives 32,000 bytes of PCM per second, which
     * the duration and minimum-length checks rely on.
     */
    private static final AudioFormat FORMAT = new AudioFormat(16_000f, 16, 1, true, false);

    private static volatile boolean recording = false;
    private static volatile TargetDataLine currentLine = null;
    private static volatile long recordingStartTime = 0L;
    private static volatile float liveVolume = 0f;

    private static final ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();
    private static Thread recordThread = null;

    private VoiceRecorder() {
    }

    public record VoiceResult(byte[] wavBytes, int durationSeconds, float[] waveform) {
    }

    public static boolean isMicrophoneSupported() {
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            return AudioSystem.isLineSupported(info);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns false if a recording is already running or the line type is unsupported; any failure
     * while opening is rolled back through cancel.
     */
    public static synchronized boolean start() {
        if (recording) {
            return false;
        }
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
            if (!AudioSystem.isLineSupported(info)) {
                return false;
            }
            TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
            line.open(FORMAT);
            line.start();

            currentLine = line;
            recording = true;
            recordingStartTime = System.currentTimeMillis();
            liveVolume = 0f;
            pcmBuffer.reset();

            recordThread = new Thread(() -> {
                byte[] chunk = new byte[1024];
                // The loop ends when stop or cancel clears recording, or when cancel nulls
                // currentLine; read blocks until the line delivers data.
                while (recording && currentLine != null) {
                    int read = currentLine.read(chunk, 0, chunk.length);
                    if (read <= 0) {
                        continue;
                    }

                    synchronized (pcmBuffer) {
                        pcmBuffer.write(chunk, 0, read);
                    }

                    // Compute simple RMS level for live visual feedback
                    long sum = 0;
                    for (int i = 0; i < read - 1; i += 2) {
                        // Rebuilds one little-endian sample: the low byte is masked and the high
                        // byte keeps its sign, so bytes 0x10, 0xFF give -240; the loop bound skips
                        // a trailing odd byte.
                        short sample = (short) ((chunk[i] & 0xFF) | (chunk[i + 1] << 8));
                        sum += (long) sample * sample;
                    }
                    int sampleCount = read / 2;
                    if (sampleCount > 0) {
                        // An RMS of 3000 gives a live volume of 0.5.
                        double rms = Math.sqrt((double) sum / (double) sampleCount);
                        // Normalize RMS against 6000, capped at 1.0
                        float norm = (float) Math.min(1.0, rms / 6000.0);
                        liveVolume = norm;
                    }

                    // The thread ends itself after 30 seconds but leaves the line open and the
                    // buffer full, so stopAndGetWav can still collect the clip.
                    if (System.currentTimeMillis() - recordingStartTime >= 30_000) {
                        recording = false;
                        break;
                    }
                }
            }, "NewChat-VoiceRecorder");
            recordThread.setDaemon(true);
            recordThread.start();
            return true;
        } catch (Throwable ex) {
            cancel();
            return false;
        }
    }

    public static synchronized void cancel() {
        recording = false;
        if (currentLine != null) {
            try {
                currentLine.stop();
                currentLine.close();
            } catch (Throwable ignored) {
            }
            currentLine = null;
        }
        liveVolume = 0f;
        pcmBuffer.reset();
    }

    public static synchronized VoiceResult stopAndGetWav() {
        // Returns null here only when nothing is running and nothing was captured; after the
        // 30-second auto-stop, recording is false but the buffer still holds data, so the clip is
        // still returned.
        if (!recording && pcmBuffer.size() == 0) {
            return null;
        }
        recording = false;
        if (currentLine != null) {
            try {
                currentLine.stop();
                currentLine.close();
            } catch (Throwable ignored) {
            }
            currentLine = null;
        }
        liveVolume = 0f;

        byte[] rawPcm;
        synchronized (pcmBuffer) {
            rawPcm = pcmBuffer.toByteArray();
            pcmBuffer.reset();
        }

        // Minimum length requirement: short bursts under ~0.05 seconds are discarded
        if (rawPcm.length < 1600) {
            return null;
        }

        // Divides the byte count by 32,000 bytes per second, rounds, and applies a floor of 1:
        // 48,000 bytes is 1.5 s and rounds to 2, while 1,600 bytes rounds to 0 and becomes 1.
        int durationSec = Math.max(1, (int) Math.round((double) rawPcm.length / (FORMAT.getSampleRate() * FORMAT.getFrameSize())));

        try {
            // Encode raw PCM to standard RIFF WAVE format bytes
            ByteArrayOutputStream wavOut = new ByteArrayOutputStream();
            // The stream length is given in frames, so the byte count is halved.
            AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(rawPcm), FORMAT, rawPcm.length / FORMAT.getFrameSize());
            AudioSystem.write(ais, AudioFileFormat.Type.WAVE, wavOut);
            byte[] wavBytes = wavOut.toByteArray();

            // Compute average amplitude per segment (20 segments, values 0.15–1.0)
            int bars = 20;
            float[] waveform = new float[bars];
            int chunkSize = Math.max(1, rawPcm.length / bars);
            for (int b = 0; b < bars; b++) {
                int start = b * chunkSize;
                int end = Math.min(rawPcm.length, start + chunkSize);
                long sum = 0;
                int count = 0;
                for (int i = start; i < end - 1; i += 2) {
                    short sample = (short) ((rawPcm[i] & 0xFF) | (rawPcm[i + 1] << 8));
                    sum += Math.abs((long) sample);
                    count++;
                }
                float avg = count > 0 ? (float) sum / count : 0f;
                // Threshold scale mapping so loud voice hits max
                waveform[b] = Math.max(0.15f, Math.min(1.0f, avg / 4500f));
            }

            return new VoiceResult(wavBytes, durationSec, waveform);
        } catch (Throwable ex) {
            return null;
        }
    }

    public static boolean isRecording() {
        return recording;
    }

    public static float getLiveVolume() {
        return liveVolume;
    }

    /**
     * Both elapsed getters report 0 once recording is false, including after the automatic
     * 30-second stop.
     */
    public static int getRecordingElapsedSeconds() {
        if (!recording) {
            return 0;
        }
        return (int) ((System.currentTimeMillis() - recordingStartTime) / 1000L);
    }

    public static long getRecordingElapsedMs() {
        if (!recording) {
            return 0L;
        }
        return System.currentTimeMillis() - recordingStartTime;
    }
}
