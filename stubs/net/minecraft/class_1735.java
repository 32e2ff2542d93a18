/* Stand-in for Minecraft's Slot (a mixin target only). */
package net.minecraft;

public class class_1735 {
}
