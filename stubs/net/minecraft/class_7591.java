/* Stand-in for Minecraft's GuiMessageTag (target of a mixin only). */
package net.minecraft;

public record class_7591(String text) {
    public static class_7591 method_44709() { return new class_7591("Not Secure"); }
    public static class_7591 method_44710(String modifier) { return new class_7591("Modified: " + modifier); }
}
