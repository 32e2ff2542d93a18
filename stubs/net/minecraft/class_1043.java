/* Stand-in for Minecraft's DynamicTexture: a texture made from a NativeImage. */
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 implements AutoCloseable {
    public final String label;
    public final class_1011 image;

    public class_1043(Supplier<String> label, class_1011 image) {
        this.label = label.get();
        this.image = image;
    }

    @Override
    public void close() { image.close(); }
}
