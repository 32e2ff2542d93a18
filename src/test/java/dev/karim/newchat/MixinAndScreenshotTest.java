/*
 * Covers the F7 clean-screenshot flow through the host's key input, and calls mixin handler
 * methods directly with a cancellable CallbackInfo to check whether each one cancels. Each mixin
 * is created as an anonymous subclass, so call looks for handlers on the superclass. After each
 * test the vanilla-chat override is switched off and the screen cleared, because both are shared
 * client state.
 */
package dev.karim.newchat;

import static dev.karim.newchat.TestHost.last;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import dev.karim.newchat.client.ClientChatState;
import dev.karim.newchat.client.NewChatClient;
import dev.karim.newchat.client.NewChatScreen;
import dev.karim.newchat.mixin.ChatComponentMixin;
import dev.karim.newchat.mixin.GuiMixin;
import dev.karim.newchat.mixin.KeyboardHandlerMixin;
import dev.karim.newchat.mixin.MinecraftMixin;
import dev.karim.newchat.server.ServerData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.class_11908;
import net.minecraft.class_408;
import net.minecraft.class_423;
import net.minecraft.class_437;

/** The clean screenshot key, and the mixins' own logic called as the game's injectors would. */
class MixinAndScreenshotTest {
    private static final StandInHost HOST = TestHost.get();

    /**
     * Appends a cancellable CallbackInfo as the last argument, as an injector would, then invokes
     * every method with that name declared on the mixin's class. The instance is an anonymous
     * subclass, which is why getSuperclass is used. Returning ci lets the caller check
     * isCancelled.
     */
    private static CallbackInfo call(Object mixin, String name, Object... args) throws Exception {
        CallbackInfo ci = new CallbackInfo(name, true);
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = ci;
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(mixin, all);
            }
        }
        return ci;
    }

    @AfterEach
    void close() {
        ClientChatState.profile().overrideVanillaChat = false;
        HOST.client.method_1507(null);
        HOST.tick();
    }

    @Test
    void screenshotKeyCapturesWithTheHudHiddenAndSends() {
        // Cooldowns are cleared so an earlier screenshot does not block this capture.
        ServerData.get().screenshotCooldowns.clear();
        HOST.press(GLFW.GLFW_KEY_F7, 0);
        // The first tick starts the capture, and two more ticks finish it and open NewChatScreen.
        HOST.tick();
        assertTrue(NewChatClient.isCleanCaptureInProgress());
        HOST.tick();
        HOST.tick();
        assertFalse(NewChatClient.isCleanCaptureInProgress());
        assertInstanceOf(NewChatScreen.class, HOST.client.field_1755);
        ClientChatState.setActive("public");
        ClientPanelTest.send("clean shot");
        assertEquals("clean shot", last("public").text);
        // The message sent after the capture carries the screenshot as its attachment.
        assertNotNull(last("public").attachmentId);
    }

    @Test
    void keyboardMixinOpensFromBedChatAndRequestsScreenshots() throws Exception {
        KeyboardHandlerMixin mixin = new KeyboardHandlerMixin() {};
        HOST.client.method_1507(new class_423("", false));
        // With a class_423 screen open, Y is consumed and opens NewChatScreen, A passes through,
        // and F7 is consumed and starts a capture.
        CallbackInfo ci = call(mixin, "newchat$handleOpenAndScreenshotKeys", 0L, GLFW.GLFW_PRESS, new class_11908(GLFW.GLFW_KEY_Y, 0, 0));
        assertTrue(ci.isCancelled());
        assertInstanceOf(NewChatScreen.class, HOST.client.field_1755);
        HOST.client.method_1507(null);
        assertFalse(call(mixin, "newchat$handleOpenAndScreenshotKeys", 0L, GLFW.GLFW_PRESS, new class_11908(GLFW.GLFW_KEY_A, 0, 0)).isCancelled());
        assertTrue(call(mixin, "newchat$handleOpenAndScreenshotKeys", 0L, GLFW.GLFW_PRESS, new class_11908(GLFW.GLFW_KEY_F7, 0, 0)).isCancelled());
        assertTrue(NewChatClient.isCleanCaptureInProgress());
        // The ticks let the capture started here finish, so it is not still running when the next
        // test starts.
        for (int i = 0; i < 3; i++) HOST.tick();
    }

    @Test
    void vanillaChatIsHiddenAndReplacedOnlyWhenOverridden() throws Exception {
        ChatComponentMixin chat = new ChatComponentMixin() {};
        MinecraftMixin minecraft = new MinecraftMixin() {
            // Overridden to do nothing, so any call the handler makes to it leaves the host's
            // screen alone.
            @Override public void method_1507(class_437 screen) {}
        };
        Object[] hudArgs = {new net.minecraft.class_332(), HOST.client.field_1772, 0, 0, 0, false, false};
        // With the override off, neither handler cancels.
        assertFalse(call(chat, "newchat$hideVanillaChat", hudArgs).isCancelled());
        assertFalse(call(minecraft, "newchat$interceptChatScreen", new class_408("", false)).isCancelled());
        ClientChatState.profile().overrideVanillaChat = true;
        assertTrue(call(chat, "newchat$hideVanillaChat", hudArgs).isCancelled());
        // With it on, vanilla chat rendering is cancelled and a class_408 screen is intercepted
        // even when it opens with "/", while a class_423 screen is not.
        assertTrue(call(minecraft, "newchat$interceptChatScreen", new class_408("/", false)).isCancelled());
        assertFalse(call(minecraft, "newchat$interceptChatScreen", new class_423("", false)).isCancelled());
    }

    @Test
    void hudIsHiddenBehindNewChatScreens() throws Exception {
        GuiMixin gui = new GuiMixin() {};
        // With no screen open the handler does not cancel, and with NewChatScreen open it does.
        assertFalse(call(gui, "newchat$hidePlayerHealth", new net.minecraft.class_332()).isCancelled());
        HOST.client.method_1507(new NewChatScreen());
        assertTrue(call(gui, "newchat$hidePlayerHealth", new net.minecraft.class_332()).isCancelled());
    }
}
