/* Stand-in for Fabric API's client play networking: sends to the in-process server as the client's own player. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> HANDLERS = new LinkedHashMap<>();
    /** The server-side player this client is connected as; null while not connected. */
    public static class_3222 connectedAs;

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    public record Context(class_310 client) {}

    static {
        ServerPlayNetworking.isLocalClient = player -> player == connectedAs;
        ServerPlayNetworking.toClient = ClientPlayNetworking::deliver;
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return HANDLERS.putIfAbsent(type, handler) == null;
    }

    public static void send(class_8710 payload) {
        if (connectedAs == null) throw new IllegalStateException("Cannot send packets when not in game!");
        ServerPlayNetworking.receive(connectedAs, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends class_8710> void deliver(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) HANDLERS.get(payload.method_56479());
        // Runs the handler at once on the calling thread, inside the server's send, whereas Fabric
        // API runs play payload handlers on the client's main thread.
        if (handler != null) handler.receive(payload, new Context(class_310.method_1551()));
    }
}
