/* Stand-in for Minecraft's RenderTarget: the main framebuffer's size. */
package net.minecraft;

public record class_276(int field_1482, int field_1481) {
}
