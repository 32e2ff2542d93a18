/*
 * Replaces two methods at their head so their original bodies never run: the tag lookup returns
 * null and the static factory returns field_39780 on every call.
 */
package dev.karim.newchat.mixin;

import java.time.Instant;

import net.minecraft.class_2561;
import net.minecraft.class_7471;
import net.minecraft.class_7591;
import net.minecraft.class_7595;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drops the trust level's warning tag and reports every message as secure.
 */
@Mixin(class_7595.class)
public abstract class ChatTrustLevelMixin {

    @Inject(method = "method_44741", at = @At("HEAD"), cancellable = true)
    private void newchat$suppressWarningTags(class_7471 message, CallbackInfoReturnable<class_7591> cir) {
        // Null for every message, whatever its trust, so callers receive no tag.
        cir.setReturnValue(null);
    }

    @Inject(method = "method_44742", at = @At("HEAD"), cancellable = true)
    private static void newchat$forceSecureTrust(
            class_7471 message,
            class_2561 content,
            Instant timestamp,
            CallbackInfoReturnable<class_7595> cir) {
        // The message, content and timestamp are ignored, and every call yields the same constant.
        cir.setReturnValue(class_7595.field_39780);
    }
}
