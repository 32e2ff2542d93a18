/* Stand-in for Minecraft's ChatType and its bound parameters (passed to chat events, unused by the mod). */
package net.minecraft;

public final class class_2556 {
    public record class_7602(String name) {}
}
