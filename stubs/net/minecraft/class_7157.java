/* Stand-in for Minecraft's CommandBuildContext (passed to command registration, unused by the mod). */
package net.minecraft;

public final class class_7157 {
}
