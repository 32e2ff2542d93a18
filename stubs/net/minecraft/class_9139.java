/* Stand-in for Minecraft's StreamCodec: writes a value to a buffer and reads it back. */
package net.minecraft;

public interface class_9139<B, T> {
    T decode(B buffer);

    void encode(B buffer, T value);

    @FunctionalInterface
    interface MemberEncoder<B, T> { void encode(T value, B buffer); }

    @FunctionalInterface
    interface Decoder<B, T> { T decode(B buffer); }

    static <B, T> class_9139<B, T> of(MemberEncoder<B, T> encoder, Decoder<B, T> decoder) {
        return new class_9139<>() {
            @Override public T decode(B buffer) { return decoder.decode(buffer); }
            @Override public void encode(B buffer, T value) { encoder.encode(value, buffer); }
        };
    }
}
