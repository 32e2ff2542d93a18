/* Stand-in for Minecraft's Options: the chat and command key bindings. */
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_315 {
    public final class_304 field_1890 = new class_304("key.chat", class_3675.class_307.field_1668, GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    public final class_304 field_1845 = new class_304("key.command", class_3675.class_307.field_1668, GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer");
}
