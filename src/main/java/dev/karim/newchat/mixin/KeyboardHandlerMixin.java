/*
 * Intercepts key events in method_1466 of class_309 before vanilla handles them. A press on the
 * class_423 screen with the open key or the grave accent swaps in NewChatScreen. A press of the
 * screenshot key with no screen open requests a clean screenshot. Both cases cancel the event.
 */
package dev.karim.newchat.mixin;

import dev.karim.newchat.client.NewChatClient;
import dev.karim.newchat.client.NewChatScreen;

import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_423;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class KeyboardHandlerMixin {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void newchat$handleOpenAndScreenshotKeys(long window, int action, class_11908 event, CallbackInfo ci) {
        // Open NewChat from the in-bed chat screen with the open key or the grave accent key
        if (action == GLFW.GLFW_PRESS) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof class_423) {
                if (NewChatClient.openKey().method_1417(event) || event.comp_4795() == GLFW.GLFW_KEY_GRAVE_ACCENT) {
                    mc.method_1507(new NewChatScreen());
                    // Cancelling and returning keeps the key from reaching vanilla and from the
                    // screenshot check below.
                    ci.cancel();
                    return;
                }
            }
        }

        // Handle the screenshot capture key when no screen is open
        if (action == GLFW.GLFW_PRESS && class_310.method_1551().field_1755 == null && NewChatClient.screenshotKey().method_1417(event)) {
            // The screen check uses the screen open at press time, so this key does nothing while
            // any screen is open.
            NewChatClient.requestCleanScreenshot();
            ci.cancel();
        }
    }
}
