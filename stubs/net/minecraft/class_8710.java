/* Stand-in for Minecraft's CustomPacketPayload: a payload with its type id and codec helper. */
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    static <B extends class_2540, T extends class_8710> class_9139<B, T> method_56484(class_9139.MemberEncoder<B, T> encoder, class_9139.Decoder<B, T> decoder) {
        return class_9139.of(encoder, decoder);
    }

    record class_9154<T extends class_8710>(class_2960 comp_2242) {}
}
