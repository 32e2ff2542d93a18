/* Stand-in for Minecraft's Screen: size, font, widgets, and the default input routing to them. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> renderables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() { return field_22785; }

    /** Called by the client when this screen is shown or resized. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_364 & class_4068> T method_37063(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    protected void method_37067() {
        children.clear();
        renderables.clear();
    }

    public List<? extends class_364> method_25396() { return children; }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_4068 r : new ArrayList<>(renderables)) r.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Routes the click only; focus and dragging are not set, unlike the game's screen.
        for (class_364 child : new ArrayList<>(children)) if (child.method_25402(event, doubleClick)) return true;
        return false;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // Only Escape is handled; the game's screen also moves focus with Tab and the arrow keys.
        if (event.comp_4795() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public boolean method_25422() { return true; }

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {}

    public boolean method_25421() { return true; }
}
