/* Stand-in for Minecraft's InBedChatScreen. */
package net.minecraft;

public class class_423 extends class_408 {
    public class_423(String initial, boolean isDraft) {
        super(initial, isDraft);
    }
}
