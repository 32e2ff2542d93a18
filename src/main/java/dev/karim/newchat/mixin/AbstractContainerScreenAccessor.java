/*
 * Mixin accessor that returns the field_2787 value, a class_1735, from any class_465 instance cast
 * to this interface.
 */
package dev.karim.newchat.mixin;

import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_465.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("field_2787")
    class_1735 getHoveredSlot();
}
