/*
 * Wires the client side of the mod into Fabric: it registers the OPEN and SCREENSHOT key bindings
 * and the network receivers, and hooks NewChatClient into the end-of-tick and HUD render events.
 * It also installs two message filters. While the active profile's overrideVanillaChat flag is
 * set, these filters reroute incoming chat to NewChatClient instead of the vanilla display.
 */
package dev.karim.newchat.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public final class NewChatClientMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        KeyBindingHelper.registerKeyBinding(NewChatClient.OPEN);
        KeyBindingHelper.registerKeyBinding(NewChatClient.SCREENSHOT);
        ClientChatNetwork.registerClientReceivers();

        ClientTickEvents.END_CLIENT_TICK.register(NewChatClient::tick);

        HudRenderCallback.EVENT.register((graphics, deltaTracker) -> NewChatClient.render(graphics));

        // The profile is read for every message, so toggling overrideVanillaChat takes effect at
        // once. Returning false cancels vanilla display. Overlay messages are suppressed as well
        // but never forwarded, and game messages carry no sender, hence the null.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            ClientChatState.Profile p = ClientChatState.profile();
            if (p.overrideVanillaChat) {
                if (!overlay) {
                    NewChatClient.onClientChatReceived(message, null);
                }
                return false;
            }
            return true;
        });

        // Player chat is forwarded with the sender's id when a sender is known, otherwise with
        // null.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            ClientChatState.Profile p = ClientChatState.profile();
            if (p.overrideVanillaChat) {
                NewChatClient.onClientChatReceived(message, sender != null ? sender.id() : null);
                return false;
            }
            return true;
        });
    }
}
