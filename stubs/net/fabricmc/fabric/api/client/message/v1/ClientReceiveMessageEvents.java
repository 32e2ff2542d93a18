/* Stand-in for Fabric API's client message events: a listener returning false hides the message. */
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;
import java.time.Instant;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

/**
 * Only the allow events are here; Fabric API also defines receive, modify and canceled events.
 */
public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = new Event<>();
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>();

    @FunctionalInterface
    public interface AllowGame { boolean allowReceiveGameMessage(class_2561 message, boolean overlay); }

    @FunctionalInterface
    public interface AllowChat { boolean allowReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender, class_2556.class_7602 params, Instant receptionTimestamp); }

    private ClientReceiveMessageEvents() {}
}
