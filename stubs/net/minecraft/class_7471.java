/* Stand-in for Minecraft's PlayerChatMessage: the signed text of a chat line. */
package net.minecraft;

public record class_7471(String method_44862) {
}
