/* Stand-in for Minecraft's Gui (a mixin target only). */
package net.minecraft;

public class class_329 {
}
