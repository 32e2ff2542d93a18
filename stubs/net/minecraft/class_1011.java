/* Stand-in for Minecraft's NativeImage: ARGB pixels in memory, read from and written to PNG with ImageIO. */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    public enum class_1012 { field_4997, field_4998 }

    private final class_1012 format;
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The zeroed flag is ignored: Java arrays start at zero, so every image starts transparent
     * black, while the game leaves its memory uninitialised when zeroed is false.
     */
    public class_1011(class_1012 format, int width, int height, boolean zeroed) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public class_1011(int width, int height, boolean zeroed) {
        this(class_1012.field_4997, width, height, zeroed);
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        // ImageIO also decodes JPEG, GIF and BMP here; the game's NativeImage rejects input
        // without a PNG header.
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Bad PNG");
        class_1011 out = new class_1011(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException { return method_4309(new ByteArrayInputStream(bytes)); }

    public int method_4307() { return width; }
    public int method_4323() { return height; }
    public class_1012 method_4318() { return format; }
    public int method_61940(int x, int y) { return pixels[y * width + x]; }
    public void method_61941(int x, int y, int argb) { pixels[y * width + x] = argb; }

    /** Scales the given area into the whole of the target (nearest pixel). */
    public void method_4300(int x, int y, int w, int h, class_1011 target) {
        for (int ty = 0; ty < target.height; ty++)
            for (int tx = 0; tx < target.width; tx++)
                target.pixels[ty * target.width + tx] = method_61940(x + tx * w / target.width, y + ty * h / target.height);
    }

    public byte[] method_24036() throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() { pixels = new int[0]; }
}
