/*
 * Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with the game's wire formats
 * for VarInts, length-prefixed UTF-8 strings (with their length limits) and byte arrays.
 */
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class class_2540 {
    private byte[] data = new byte[64];
    private int writer;
    private int reader;

    public int readableBytes() { return writer - reader; }

    public void writeByte(int b) {
        if (writer == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writer++] = (byte) b;
    }

    public byte readByte() {
        if (reader >= writer) throw new IndexOutOfBoundsException("Not enough bytes in buffer");
        return data[reader++];
    }

    public void writeBytes(byte[] bytes) { for (byte b : bytes) writeByte(b); }

    public byte[] readBytes(int length) {
        if (length < 0 || length > readableBytes()) throw new IndexOutOfBoundsException("Not enough bytes in buffer");
        byte[] out = Arrays.copyOfRange(data, reader, reader + length);
        reader += length;
        return out;
    }

    public boolean readBoolean() { return readByte() != 0; }
    public class_2540 method_52964(boolean value) { writeByte(value ? 1 : 0); return this; }

    public int readInt() { return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF; }
    public void writeInt(int v) { writeByte(v >>> 24); writeByte(v >>> 16); writeByte(v >>> 8); writeByte(v); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public class_2540 method_52941(float value) { writeInt(Float.floatToIntBits(value)); return this; }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // The game throws a plain RuntimeException here, not IllegalStateException.
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public class_2540 method_10788(String value, int maxLength) {
        // Size failures throw IllegalStateException in this stub; the game throws Netty's
        // EncoderException when writing and DecoderException when reading.
        if (value.length() > maxLength) throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String method_10800(int maxLength) {
        int length = method_10816();
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        // A length past the readable bytes fails in readBytes with IndexOutOfBoundsException; the
        // game throws DecoderException.
        String value = new String(readBytes(length), StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public class_2540 method_10813(byte[] bytes) {
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] method_10803(int maxSize) {
        int length = method_10816();
        if (length > maxSize) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        return readBytes(length);
    }
}
