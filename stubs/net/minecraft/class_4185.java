/* Stand-in for Minecraft's Button: a labelled box that runs its action when clicked. */
package net.minecraft;

public class class_4185 implements class_364, class_4068 {
    @FunctionalInterface
    public interface class_4241 { void onPress(class_4185 button); }

    public int x, y, width, height;
    public class_2561 message;
    public class_7919 tooltip;
    public boolean field_22763 = true;
    private final class_4241 onPress;

    private class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(new class_4185(message, onPress)); }

    public class_2561 method_25369() { return message; }

    public void method_25355(class_2561 message) { this.message = message; }

    public boolean contains(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Draws a flat box and label, not the game's button sprite, and the tooltip is never
        // shown.
        g.method_25294(x, y, x + width, y + height, contains(mouseX, mouseY) ? 0xFF505050 : 0xFF303030);
        class_327 font = class_310.method_1551().field_1772;
        g.method_25300(font, message.method_10851(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (!field_22763 || event.method_74245() != 0 || !contains(event.comp_4798(), event.comp_4799())) return false;
        // No click sound is played here, unlike the game.
        onPress.onPress(this);
        return true;
    }

    public static final class class_7840 {
        private final class_4185 button;

        private class_7840(class_4185 button) { this.button = button; }

        public class_7840 method_46434(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }

        public class_7840 method_46436(class_7919 tooltip) {
            button.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() { return button; }
    }
}
