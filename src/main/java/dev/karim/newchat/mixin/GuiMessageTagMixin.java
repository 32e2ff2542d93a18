/*
 * Cancels two static class_7591 factories at their head and returns null from both, so callers get
 * no tag object.
 */
package dev.karim.newchat.mixin;

import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the not-secure and modified tag factories return no tag.
 */
@Mixin(class_7591.class)
public abstract class GuiMessageTagMixin {

    @Inject(method = "method_44709", at = @At("HEAD"), cancellable = true)
    private static void newchat$suppressNotSecureTag(CallbackInfoReturnable<class_7591> cir) {
        cir.setReturnValue(null);
    }

    @Inject(method = "method_44710", at = @At("HEAD"), cancellable = true)
    private static void newchat$suppressModifiedTag(String modifier, CallbackInfoReturnable<class_7591> cir) {
        // The modifier argument is not used, and the result is null for every input.
        cir.setReturnValue(null);
    }
}
