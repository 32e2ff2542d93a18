/* Stand-in for Minecraft's KeyboardHandler (a mixin target only). */
package net.minecraft;

public class class_309 {
}
