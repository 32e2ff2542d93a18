/*
 * Stand-in for Fabric API's server play networking. Payloads travel within one process (an
 * integrated server): send encodes with the registered codec, records the payload on the player,
 * and hands it to the client's receivers when the player is the client's own.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> HANDLERS = new LinkedHashMap<>();
    /** Set by the client side: delivers a payload to the client if this player is the client's own. */
    public static Predicate<class_3222> isLocalClient = p -> false;
    public static java.util.function.Consumer<class_8710> toClient = p -> {};

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    public record Context(MinecraftServer server, class_3222 player) {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return HANDLERS.putIfAbsent(type, handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        class_8710 received = PayloadTypeRegistry.playS2C().roundTrip(payload);
        player.payloads.add(received);
        if (isLocalClient.test(player)) toClient.accept(received);
    }

    /** Called by the client side's send: the payload as the server decodes it, from that player. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(class_3222 player, T payload) {
        T received = PayloadTypeRegistry.playC2S().roundTrip(payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) HANDLERS.get(received.method_56479());
        if (handler != null) handler.receive(received, new Context(player.method_51469().method_8503(), player));
    }
}
