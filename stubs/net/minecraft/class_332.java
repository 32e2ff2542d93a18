/*
 * Stand-in for Minecraft's GuiGraphics: draws nothing, but records each draw (text, fill,
 * gradient, texture, tooltip) with its position after the pose transform, so a run can print
 * what a screen shows.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    public record Draw(String kind, String text, int x, int y, int w, int h, int color) {}

    public final List<Draw> draws = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    private Vector2f at(float x, float y) { return pose.transformPosition(new Vector2f(x, y)); }

    private void add(String kind, String text, float x, float y, int w, int h, int color) {
        Vector2f p = at(x, y);
        draws.add(new Draw(kind, text, Math.round(p.x), Math.round(p.y), w, h, color));
    }

    /** The text drawn, in order, with colour codes left out. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Draw d : draws) if (d.kind.equals("text")) out.add(d.text.replaceAll("\u00A7.", ""));
        return out;
    }

    public Matrix3x2fStack method_51448() { return pose; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) { add("fill", null, x1, y1, x2 - x1, y2 - y1, color); }

    /**
     * Only the top colour is kept; the game blends from the top colour to the bottom one.
     */
    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) { add("gradient", null, x1, y1, x2 - x1, y2 - y1, colorTop); }

    /**
     * The shadow flag is ignored here; the game draws a drop shadow when it is true.
     */
    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) { add("text", text, x, y, font.method_1727(text), font.field_2000, color); }

    public void method_25300(class_327 font, String text, int x, int y, int color) { method_51433(font, text, x - font.method_1727(text) / 2, y, color, true); }

    public void method_27534(class_327 font, class_2561 text, int x, int y, int color) { method_25300(font, text.method_10851(), x, y, color); }

    public void method_51438(class_327 font, class_2561 text, int x, int y) { add("tooltip", text.method_10851(), x, y, font.method_1727(text.method_10851()), font.field_2000, 0); }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int w, int h, int textureWidth, int textureHeight) { add("texture", texture.toString(), x, y, w, h, 0); }

    /**
     * Recorded only: later draws are not clipped, whereas the game's scissor clips them.
     */
    public void method_44379(int x1, int y1, int x2, int y2) { add("scissor", null, x1, y1, x2 - x1, y2 - y1, 0); }

    public void method_44380() { add("scissor-end", null, 0, 0, 0, 0, 0); }
}
