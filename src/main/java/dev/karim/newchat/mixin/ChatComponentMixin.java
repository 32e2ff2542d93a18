/*
 * Cancels method_75804 of class_338 at its head whenever the current profile's overrideVanillaChat
 * flag is set, so none of that method's drawing runs.
 */
package dev.karim.newchat.mixin;

import dev.karim.newchat.client.ClientChatState;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides only the vanilla in-game chat lines while NewChat's replacement is enabled.
 */
@Mixin(class_338.class)
public abstract class ChatComponentMixin {
    @Inject(method = "method_75804", at = @At("HEAD"), cancellable = true)
    private void newchat$hideVanillaChat(
            class_332 guiGraphics,
            class_327 font,
            int tickCount,
            int mouseX,
            int mouseY,
            boolean isChatFocused,
            boolean canScroll,
            CallbackInfo ci
    ) {
        // The profile is read on every call, so switching the flag takes effect on the next call
        // without a restart.
        if (ClientChatState.profile().overrideVanillaChat) {
            ci.cancel();
        }
    }
}
