/*
 * Stand-in audio device, for machines with no microphone or speakers. Registered as a
 * javax.sound.sampled mixer provider through META-INF/services, it offers one mixer whose
 * TargetDataLine produces a generated 440 Hz tone in real time (in the format it is opened with)
 * and whose Clip plays to nowhere: its position follows the clock from start() and it stops,
 * firing STOP, when the clip's length has passed. No real device is touched.
 */
package standin.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInMixerProvider extends MixerProvider {
    static final AudioFormat DEFAULT_FORMAT = new AudioFormat(16_000f, 16, 1, true, false);
    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{MIXER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) return MIXER;
        throw new IllegalArgumentException("Not the stand-in mixer: " + info);
    }

    static final class StandInMixer implements Mixer {
        private static final Mixer.Info INFO = new Mixer.Info("NewChat stand-in audio", "stand-in", "Generated tone in, silence out", "1") {
        };
        private static final Line.Info[] SOURCES = {new DataLine.Info(Clip.class, DEFAULT_FORMAT)};
        private static final Line.Info[] TARGETS = {new DataLine.Info(TargetDataLine.class, DEFAULT_FORMAT)};

        private boolean open;

        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        /**
         * Opening or closing fires no OPEN or CLOSE event, and listeners are dropped, though the
         * Line contract dispatches both events to a line's listeners.
         */
        @Override public void open() { open = true; }
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return SOURCES.clone(); }
        @Override public Line.Info[] getTargetLineInfo() { return TARGETS.clone(); }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return Clip.class.isAssignableFrom(info.getLineClass()) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return TargetDataLine.class.isAssignableFrom(info.getLineClass()) ? getTargetLineInfo() : new Line.Info[0]; }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == Clip.class || info.getLineClass() == TargetDataLine.class;
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            AudioFormat format = info instanceof DataLine.Info d && d.getFormats().length > 0 && d.getFormats()[0].getSampleRate() > 0
                    ? d.getFormats()[0] : DEFAULT_FORMAT;
            if (info.getLineClass() == Clip.class) return new StandInClip(format);
            if (info.getLineClass() == TargetDataLine.class) return new ToneLine(format);
            // Throws LineUnavailableException for an unsupported line, where the Mixer contract
            // throws IllegalArgumentException for that case.
            throw new LineUnavailableException("The stand-in mixer has no " + info);
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Returns no lines even while some are open, unlike the Mixer contract, which lists the
         * open source and target lines.
         */
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        @Override public void unsynchronize(Line[] lines) { }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** Microphone: a 440 Hz tone, delivered no faster than real time. */
    static final class ToneLine extends StandInLine implements TargetDataLine {
        private long bytesRead;

        ToneLine(AudioFormat format) {
            super(new DataLine.Info(TargetDataLine.class, format), format);
        }

        /**
         * The requested buffer size is ignored; the buffer always reports one second of audio,
         * where Java Sound honours or adjusts the request.
         */
        @Override public void open(AudioFormat format, int bufferSize) { open(format); }
        @Override public void open(AudioFormat format) { this.format = format; open(); }

        @Override
        public int read(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            len -= len % frameSize;
            double byteRate = format.getFrameRate() * frameSize;
            long dueMillis = (long) ((bytesRead + len) * 1000.0 / byteRate) - elapsedMillis();
            if (dueMillis > 0) {
                try {
                    Thread.sleep(dueMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            if (!isRunning()) return 0;
            int bytesPerSample = format.getSampleSizeInBits() / 8;
            for (int i = 0; i < len; i += frameSize) {
                long frame = (bytesRead + i) / frameSize;
                int sample = (int) (Math.sin(2 * Math.PI * 440 * frame / format.getFrameRate()) * 8000);
                for (int c = 0; c < format.getChannels(); c++) {
                    for (int k = 0; k < bytesPerSample; k++) {
                        int shift = format.isBigEndian() ? 8 * (bytesPerSample - 1 - k) : 8 * k;
                        b[off + i + c * bytesPerSample + k] = (byte) (sample >> shift);
                    }
                }
            }
            bytesRead += len;
            return len;
        }

        @Override public long getLongFramePosition() { return bytesRead / format.getFrameSize(); }
        /**
         * Always zero, whereas a capturing TargetDataLine reports the bytes it can give without
         * blocking; here read sleeps until the tone is due instead.
         */
        @Override public int available() { return 0; }
    }

    /** Speakers: holds the clip's frames and plays them to nowhere, following the clock. */
    static final class StandInClip extends StandInLine implements Clip {
        private long frames;
        private long startFrame;

        StandInClip(AudioFormat format) {
            super(new DataLine.Info(Clip.class, format), format);
        }

        @Override
        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
            // No already-open check: a second open replaces the clip, while the Clip contract
            // throws IllegalStateException. The sample data is not kept.
            this.format = format;
            this.frames = bufferSize / format.getFrameSize();
            open();
        }

        @Override
        public void open(AudioInputStream stream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            open(stream.getFormat(), out.toByteArray(), 0, out.size());
        }

        @Override
        public synchronized void start() {
            if (isRunning() || getLongFramePosition() >= frames) return;
            super.start();
            long lengthMillis = (long) Math.ceil((frames - startFrame) * 1000.0 / format.getFrameRate());
            Thread end = new Thread(() -> {
                try {
                    Thread.sleep(lengthMillis);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    // The wall clock may lag the sleep by a millisecond; wait for the end.
                    try {
                        while (isRunning() && getLongFramePosition() < frames) wait(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (isRunning()) stop();
                }
            }, "stand-in clip");
            end.setDaemon(true);
            end.start();
        }

        @Override
        public synchronized void stop() {
            startFrame = getLongFramePosition();
            super.stop();
        }

        @Override
        public long getLongFramePosition() {
            if (!isRunning()) return startFrame;
            return Math.min(frames, startFrame + (long) (elapsedMillis() * format.getFrameRate() / 1000.0));
        }

        @Override public int getFrameLength() { return (int) frames; }
        @Override public long getMicrosecondLength() { return (long) (frames * 1_000_000L / format.getFrameRate()); }
        @Override public void setFramePosition(int frames) { startFrame = Math.max(0, Math.min(this.frames, frames)); }
        @Override public void setMicrosecondPosition(long micros) { setFramePosition((int) (micros * format.getFrameRate() / 1_000_000L)); }
        /**
         * Loop points are ignored, and loop plays once from the current position whatever the
         * count, while Clip.loop repeats the loop section count more times or forever.
         */
        @Override public void setLoopPoints(int start, int end) { }
        @Override public void loop(int count) { start(); }
        @Override public int available() { return 0; }
    }

    /** What every stand-in line shares: open/running state, listeners and a clock. */
    abstract static class StandInLine implements DataLine {
        private final Line.Info info;
        private final List<LineListener> listeners = new ArrayList<>();
        protected AudioFormat format;
        private volatile boolean open;
        private volatile boolean running;
        private long startedAt;

        StandInLine(Line.Info info, AudioFormat format) {
            this.info = info;
            this.format = format;
        }

        long elapsedMillis() {
            return System.currentTimeMillis() - startedAt;
        }

        private void fire(LineEvent.Type type) {
            for (LineListener listener : List.copyOf(listeners)) {
                listener.update(new LineEvent(this, type, getLongFramePosition()));
            }
        }

        @Override public Line.Info getLineInfo() { return info; }
        @Override public void open() { if (!open) { open = true; fire(LineEvent.Type.OPEN); } }
        @Override public void close() { if (open) { stop(); open = false; fire(LineEvent.Type.CLOSE); } }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
        @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
        /**
         * drain returns at once and flush discards nothing, while the DataLine contract has drain
         * block until the queued data has played.
         */
        @Override public void drain() { }
        @Override public void flush() { }

        @Override
        public void start() {
            if (!running && open) {
                startedAt = System.currentTimeMillis();
                running = true;
                fire(LineEvent.Type.START);
            }
        }

        @Override
        public void stop() {
            if (running) {
                running = false;
                fire(LineEvent.Type.STOP);
            }
        }

        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return (int) format.getFrameRate() * format.getFrameSize(); }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1_000_000L / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
