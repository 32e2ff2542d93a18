/* Stand-in for Minecraft's MouseButtonInfo: button and modifiers. */
package net.minecraft;

public record class_11910(int comp_4801, int comp_4802) {
}
