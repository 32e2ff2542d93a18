/*
 * Skips three HUD drawing methods of class_329 (method_55805, method_1760 and method_1741) while
 * one shared check holds. The check is true during a clean capture or when the open screen is one
 * of five NewChat screens. It runs at the head of each method on every call.
 */
package dev.karim.newchat.mixin;

import dev.karim.newchat.client.AttachmentViewerScreen;
import dev.karim.newchat.client.NewChatClient;
import dev.karim.newchat.client.NewChatScreen;
import dev.karim.newchat.client.NewChatSettingsScreen;
import dev.karim.newchat.client.RecentScreenshotPickerScreen;
import dev.karim.newchat.client.StaffReportsScreen;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class GuiMixin {
    private static boolean newchat$shouldHideGui() {
        // The capture check comes first and short-circuits, so the HUD is hidden during a capture
        // even with no screen open.
        if (NewChatClient.isCleanCaptureInProgress()) return true;
        class_310 mc = class_310.method_1551();
        // With no screen open, field_1755 is null and every instanceof test is false, so the HUD
        // draws normally.
        return mc.field_1755 instanceof NewChatScreen ||
               mc.field_1755 instanceof RecentScreenshotPickerScreen ||
               mc.field_1755 instanceof AttachmentViewerScreen ||
               mc.field_1755 instanceof StaffReportsScreen ||
               mc.field_1755 instanceof NewChatSettingsScreen;
    }

    @Inject(method = "method_55805", at = @At("HEAD"), cancellable = true)
    private void newchat$hideHotbar(class_332 guiGraphics, class_9779 deltaTracker, CallbackInfo ci) {
        if (newchat$shouldHideGui()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1760", at = @At("HEAD"), cancellable = true)
    private void newchat$hidePlayerHealth(class_332 guiGraphics, CallbackInfo ci) {
        if (newchat$shouldHideGui()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1741", at = @At("HEAD"), cancellable = true)
    private void newchat$hideVehicleHealth(class_332 guiGraphics, CallbackInfo ci) {
        if (newchat$shouldHideGui()) {
            ci.cancel();
        }
    }
}
