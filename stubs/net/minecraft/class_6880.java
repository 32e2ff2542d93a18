/* Stand-in for Minecraft's registry Holder: wraps one value. */
package net.minecraft;

public record class_6880<T>(T comp_349) {
}
