/*
 * Full-screen viewer for one image with zoom, pan and a four-button title bar. The image is either
 * a fixed texture or a supplier asked for a texture on every frame. Zoom and pan are shared state:
 * fitToScreen sets them on init, the buttons and the wheel change zoom, dragging changes pan, and
 * render reads both to place the scaled image. The click handler repeats the button coordinates
 * drawn in render, so both must be changed together. Closing returns to the parent screen or, when
 * there is none, opens a new NewChatScreen.
 */
package dev.karim.newchat.client;

import dev.karim.newchat.NewChat;

import java.util.function.Supplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class AttachmentViewerScreen extends class_437 {
    private final class_437 parent;
    private final class_2960 texture;
    /**
     * When non-null this is used instead of texture and is queried on every render, so the frame
     * shown can change over time.
     */
    private final Supplier<class_2960> textureSupplier;
    private final int imageWidth;
    private final int imageHeight;

    private double zoom = 1.0;
    private double panX = 0.0;
    private double panY = 0.0;

    private boolean dragging;
    /**
     * Mouse position minus pan at press time, so that pan = current mouse minus start keeps the
     * grabbed point under the cursor.
     */
    private double dragStartX;
    private double dragStartY;

    private static final class_2960 ICON_CLOSE = class_2960.method_60655(NewChat.MOD_ID, "textures/gui/icons/close.png");
    private static final class_2960 ICON_ZOOM = class_2960.method_60655(NewChat.MOD_ID, "textures/gui/icons/zoom.png");

    public AttachmentViewerScreen(class_2960 texture, int w, int h) {
        this(null, texture, w, h);
    }

    public AttachmentViewerScreen(class_437 parent, class_2960 texture, int w, int h) {
        super(class_2561.method_43470("NewChat screenshot viewer"));
        this.parent = parent;
        this.texture = texture;
        this.textureSupplier = null;
        // Non-positive sizes fall back to 800×450 here and to 480×320 in the supplier constructor,
        // so the layout maths never divides by zero.
        this.imageWidth = w > 0 ? w : 800;
        this.imageHeight = h > 0 ? h : 450;
    }

    public AttachmentViewerScreen(class_437 parent, Supplier<class_2960> textureSupplier, int imageWidth, int imageHeight) {
        super(class_2561.method_43470("NewChat GIF viewer"));
        this.parent = parent;
        this.texture = null;
        this.textureSupplier = textureSupplier;
        this.imageWidth = imageWidth > 0 ? imageWidth : 480;
        this.imageHeight = imageHeight > 0 ? imageHeight : 320;
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    protected void method_25426() {
        super.method_25426();
        fitToScreen();
    }

    /**
     * Picks the largest zoom up to 1.0 that fits inside the screen minus 40 px across and 70 px
     * down (at least 100 px each way), then recentres. Example: a 480×270 screen and an 800×450
     * image give 440/800 = 0.55 and 200/450 ≈ 0.44, so zoom ≈ 0.44. Small images stay at 100%.
     */
    private void fitToScreen() {
        if (imageWidth <= 0 || imageHeight <= 0) return;
        double maxW = Math.max(100, this.field_22789 - 40);
        double maxH = Math.max(100, this.field_22790 - 70);
        zoom = Math.min(1.0, Math.min(maxW / imageWidth, maxH / imageHeight));
        panX = 0;
        panY = 0;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0D0E15);
        g.method_25294(0, 0, this.field_22789, 28, 0xF017191F);
        g.method_25294(0, 27, this.field_22789, 28, 0xFF45434F);

        String titleText = textureSupplier != null ? "NewChat Image Viewer" : "NewChat Screenshot Viewer";
        g.method_51433(this.field_22793, titleText, 14, 10, 0xFFF3F1F7, true);
        String dims = imageWidth + "×" + imageHeight + "  (" + (int)(zoom*100) + "%)";
        g.method_51433(this.field_22793, dims, 170, 10, 0xFFA4A0AD, false);

        // Buttons
        drawBtn(g, this.field_22789 - 170, 4, 34, 20, "Fit", mouseX, mouseY);
        drawBtn(g, this.field_22789 - 132, 4, 28, 20, "-", mouseX, mouseY);
        drawBtn(g, this.field_22789 - 100, 4, 28, 20, "+", mouseX, mouseY);
        drawBtn(g, this.field_22789 - 68, 4, 56, 20, "Close", mouseX, mouseY);

        // Resolved on every frame. A null texture skips the image but still draws the title bar,
        // buttons and hint.
        class_2960 activeTexture = textureSupplier != null ? textureSupplier.get() : texture;
        if (activeTexture != null && imageWidth > 0 && imageHeight > 0) {
            int drawW = Math.max(1, (int)(imageWidth * zoom));
            int drawH = Math.max(1, (int)(imageHeight * zoom));
            // Centred on screen, shifted by pan, and moved 14 px down to clear the 28 px title
            // bar.
            int x = (int)((this.field_22789 - drawW) / 2.0 + panX);
            int y = (int)((this.field_22790 - drawH) / 2.0 + panY + 14);
            
            // Draw surface/border
            g.method_25294(x - 1, y - 1, x + drawW + 1, y + drawH + 1, 0xFF45434F);
            
            Matrix3x2fStack pose = g.method_51448();
            // The pose is translated and then scaled, so the blit draws at full image size in
            // local coordinates and zoom is applied once. popMatrix undoes this before the footer
            // text is drawn.
            pose.pushMatrix();
            pose.translate(x, y);
            pose.scale((float) zoom, (float) zoom);
            NewChatClient.blit(g, activeTexture, 0, 0, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
            pose.popMatrix();
        }

        g.method_25300(this.field_22793, "Mouse wheel: Zoom  •  Drag: Pan  •  Esc: Close", this.field_22789 / 2, this.field_22790 - 14, 0xFFA4A0AD);
    }

    private void drawBtn(class_332 g, int x, int y, int w, int h, String text, int mx, int my) {
        boolean hover = mx >= x && mx <= x+w && my >= y && my <= y+h;
        class_2960 btnTex = hover ? NewChatClient.BUTTON_HOVER : NewChatClient.BUTTON_NORMAL;
        NewChatClient.drawButtonSurface(g, btnTex, x, y, w, h);
        g.method_25300(this.field_22793, text, x + w/2, y + (h-8)/2, hover ? 0xFFFFFFFF : 0xFFE0E0E6);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean isDouble) {
        double mx = click.comp_4798(), my = click.comp_4799();
        int button = click.method_74245();
        // Title-bar clicks test the same x ranges that drawBtn uses. A left click in the title bar
        // that misses every button falls through and starts a drag.
        if (my <= 28) {
            if (mx >= this.field_22789 - 170 && mx <= this.field_22789 - 136) { fitToScreen(); return true; }
            // The buttons step zoom by 0.8 and 1.25 within 0.2–4.0, while the wheel allows
            // 0.1–5.0.
            if (mx >= this.field_22789 - 132 && mx <= this.field_22789 - 104) { zoom = Math.min(zoom, Math.max(0.2, zoom * 0.8)); return true; }
            if (mx >= this.field_22789 - 100 && mx <= this.field_22789 - 72) { zoom = Math.max(zoom, Math.min(4.0, zoom * 1.25)); return true; }
            if (mx >= this.field_22789 - 68 && mx <= this.field_22789 - 12) { this.method_25419(); return true; }
        }
        if (button == 0) {
            dragging = true;
            dragStartX = mx - panX; dragStartY = my - panY;
            return true;
        }
        return super.method_25402(click, isDouble);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        dragging = false; return super.method_25406(click);
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        double mx = click.comp_4798(), my = click.comp_4799();
        if (dragging) { panX = mx - dragStartX; panY = my - dragStartY; return true; }
        return super.method_25403(click, dx, dy);
    }

    /**
     * Wheel up multiplies zoom by 1.2 and wheel down by 0.833, clamped to 0.1–5.0. Pan scales by
     * the same ratio, so the image keeps its offset from the centre relative to its size. Example:
     * zoom 1.0 with panX 50 becomes zoom 1.2 with panX 60 after one wheel step up.
     */
    @Override
    public boolean method_25401(double mx, double my, double scrollX, double delta) {
        double factor = delta > 0 ? 1.2 : 0.833;
        double newZoom = Math.max(0.1, Math.min(5.0, zoom * factor));
        panX *= (newZoom / zoom);
        panY *= (newZoom / zoom);
        zoom = newZoom;
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        // Esc closes the viewer.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.method_25419(); return true;
        }
        return super.method_25404(input);
    }

    /**
     * Switches to the parent screen or to a fresh NewChatScreen rather than closing to the game.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent != null ? parent : new NewChatScreen());
        }
    }
}
