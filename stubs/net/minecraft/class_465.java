/* Stand-in for Minecraft's AbstractContainerScreen (a mixin target only). */
package net.minecraft;

public class class_465 {
}
