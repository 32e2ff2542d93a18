/* Stand-in for Minecraft's DeltaTracker: frame timing handed to HUD callbacks. */
package net.minecraft;

public interface class_9779 {
    class_9779 ONE = () -> 1.0F;

    float partialTick();
}
