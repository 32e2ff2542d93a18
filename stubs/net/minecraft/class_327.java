/* Stand-in for Minecraft's Font: measures text at 6 pixels a character, colour codes left out. */
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00A7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += 6;
        }
        return width;
    }

    public int method_27525(class_2561 text) { return method_1727(text.method_10851()); }
}
