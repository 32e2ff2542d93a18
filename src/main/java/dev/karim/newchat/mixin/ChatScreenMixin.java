/*
 * Injects at the tail of method_25426 on class_408 and sets the shadowed input field's limit
 * through method_1880.
 */
package dev.karim.newchat.mixin;

import net.minecraft.class_342;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises the chat input's length limit to 2048 after init.
 */
@Mixin(class_408.class)
public abstract class ChatScreenMixin {
    @Shadow protected class_342 field_2382;

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void newchat$expandChatLength(CallbackInfo ci) {
        // At the tail the rest of method_25426 has already run, so this limit replaces any limit
        // set there; a null field is skipped.
        if (field_2382 != null) {
            field_2382.method_1880(2048);
        }
    }
}
