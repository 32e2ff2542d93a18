/* Stand-in for Minecraft's EditBox (used by a mixin only). */
package net.minecraft;

public class class_342 {
    public int maxLength = 32;

    public void method_1880(int length) { maxLength = length; }
}
