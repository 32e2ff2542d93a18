/* Stand-in for Minecraft's ChatComponent (a mixin target only). */
package net.minecraft;

public class class_338 {
}
