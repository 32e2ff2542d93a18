/* Stand-in for Minecraft's Screenshot: the stand-in renders no pixels, so a capture is a blank image of the framebuffer's size. */
package net.minecraft;

import java.util.function.Consumer;

public final class class_318 {
    public static void method_1663(class_276 target, Consumer<class_1011> callback) {
        class_1011 image = new class_1011(target.field_1482(), target.field_1481(), true);
        for (int y = 0; y < image.method_4323(); y++) for (int x = 0; x < image.method_4307(); x++) image.method_61941(x, y, 0xFF000000);
        callback.accept(image);
    }

    private class_318() {}
}
