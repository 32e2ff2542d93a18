/*
 * Keeps a bot session open on the Discord gateway through Java's WebSocket client and passes
 * INTERACTION_CREATE payloads to the given consumer. start calls connect; onText reassembles
 * frames and hands each event to handle. handle answers the hello opcode by starting the heartbeat
 * and then identifying or resuming, and it also tracks the sequence number, session id and resume
 * URL and reacts to reconnect requests. One daemon timer thread runs the heartbeats and the
 * backed-off reconnects. close is final.
 */
package dev.karim.newchat.server;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Discord Gateway client that forwards INTERACTION_CREATE events to a consumer. */
public final class DiscordGateway implements WebSocket.Listener, AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("NewChat/DiscordGateway");
    private static final Gson GSON = new Gson();

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * A daemon thread never keeps the JVM alive; heartbeat ticks and reconnect tasks run on it one
     * at a time.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "NewChat Discord gateway");
        thread.setDaemon(true);
        return thread;
    });
    private final String token;
    private final String initialUrl;
    private final Consumer<JsonObject> interactions;
    /**
     * Collects partial text frames until the last one arrives; access is guarded by synchronizing
     * on the buffer itself.
     */
    private final StringBuilder fragments = new StringBuilder();
    /**
     * True while a reconnect is scheduled; cleared when that task runs or on READY or RESUMED.
     */
    private final AtomicBoolean reconnecting = new AtomicBoolean();
    /**
     * Starts true so the first heartbeat tick sends a beat instead of treating the connection as
     * timed out.
     */
    private final AtomicBoolean heartbeatAck = new AtomicBoolean(true);
    private volatile WebSocket socket;
    private volatile ScheduledFuture<?> heartbeat;
    private volatile String resumeUrl = "";
    private volatile String sessionId = "";
    /**
     * -1 means no sequence number has been seen yet, and heartbeats then carry null.
     */
    private volatile long sequence = -1L;
    private volatile int attempts;
    private volatile boolean closed;

    public DiscordGateway(final String token, final String gatewayUrl, final Consumer<JsonObject> interactions) {
        this.token = token;
        initialUrl = gatewayUrl;
        this.interactions = interactions;
    }

    public void start() {
        connect();
    }

    private void connect() {
        if (closed) {
            return;
        }
        // The resume URL is used only when both it and a session id are known. An invalid-session
        // event clears both, so the next connection identifies afresh at the initial URL.
        final String base = !sessionId.isBlank() && !resumeUrl.isBlank() ? resumeUrl : initialUrl;
        // Adds the query with & when the base already has one; for example, base?x=1 becomes
        // base?x=1&v=10&encoding=json.
        final String target = base + (base.contains("?") ? "&" : "?") + "v=10&encoding=json";
        http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .buildAsync(URI.create(target), this)
                .whenComplete((ws, error) -> {
                    if (error != null) {
                        LOGGER.warn("Discord gateway connection failed: {}", error.getClass().getSimpleName());
                        scheduleReconnect();
                    } else {
                        socket = ws;
                    }
                });
    }

    @Override
    public void onOpen(final WebSocket webSocket) {
        socket = webSocket;
        // The Java WebSocket delivers nothing until messages are requested, so one is requested
        // here and one more after each text callback.
        webSocket.request(1);
    }

    @Override
    public CompletableFuture<?> onText(final WebSocket webSocket, final CharSequence data, final boolean last) {
        synchronized (fragments) {
            fragments.append(data);
            if (last) {
                final String text = fragments.toString();
                // The buffer is cleared before parsing, so a bad event cannot corrupt the next
                // one; an event with no op field also ends up in the catch.
                fragments.setLength(0);
                try {
                    handle(JsonParser.parseString(text).getAsJsonObject());
                } catch (final RuntimeException ex) {
                    LOGGER.warn("Discord gateway sent an unreadable event.");
                }
            }
        }
        webSocket.request(1);
        return CompletableFuture.completedFuture(null);
    }

    private void handle(final JsonObject event) {
        // Any event with a non-null s updates sequence, which heartbeats and resumes send back.
        if (event.has("s") && !event.get("s").isJsonNull()) {
            sequence = event.get("s").getAsLong();
        }
        final int op = event.get("op").getAsInt();
        if (op == 10) {
            final long interval = event.getAsJsonObject("d").get("heartbeat_interval").getAsLong();
            startHeartbeat(interval);
            identifyOrResume();
            return;
        }
        if (op == 11) {
            heartbeatAck.set(true);
            return;
        }
        if (op == 1) {
            sendHeartbeat();
            return;
        }
        // Opcode 7 keeps the session so the reconnect can resume; opcode 9 drops the session
        // first.
        if (op == 7) {
            scheduleReconnect();
            return;
        }
        if (op == 9) {
            sessionId = "";
            resumeUrl = "";
            scheduleReconnect();
            return;
        }
        if (op != 0 || !event.has("t") || event.get("t").isJsonNull()) {
            return;
        }

        final String name = event.get("t").getAsString();
        final JsonObject payload = event.getAsJsonObject("d");
        if ("READY".equals(name)) {
            if (payload.has("session_id")) {
                sessionId = payload.get("session_id").getAsString();
            }
            if (payload.has("resume_gateway_url")) {
                resumeUrl = payload.get("resume_gateway_url").getAsString();
            }
            attempts = 0;
            reconnecting.set(false);
        } else if ("RESUMED".equals(name)) {
            attempts = 0;
            reconnecting.set(false);
        } else if ("INTERACTION_CREATE".equals(name) && interactions != null) {
            // Consumer failures are caught so they cannot interrupt reading from the socket.
            try {
                interactions.accept(payload);
            } catch (final RuntimeException ex) {
                LOGGER.warn("Discord interaction could not be queued.");
            }
        }
    }

    private void identifyOrResume() {
        final JsonObject data = new JsonObject();
        // A resume (op 6) needs both session fields; otherwise a fresh identify (op 2) is sent
        // with the token, intents and properties.
        if (!sessionId.isBlank() && !resumeUrl.isBlank()) {
            data.addProperty("token", token);
            data.addProperty("session_id", sessionId);
            data.addProperty("seq", sequence);
            send(6, data);
            return;
        }
        data.addProperty("token", token);
        // GUILDS + MESSAGE_CONTENT.
        data.addProperty("intents", 1 | 32768);
        final JsonObject properties = new JsonObject();
        properties.addProperty("os", System.getProperty("os.name", "unknown"));
        properties.addProperty("browser", "NewChat");
        properties.addProperty("device", "NewChat");
        data.add("properties", properties);
        send(2, data);
    }

    private synchronized void startHeartbeat(final long interval) {
        // Cancelling the old task keeps repeated hellos from stacking timers.
        if (heartbeat != null) {
            heartbeat.cancel(false);
        }
        // A new connection starts acknowledged, so a beat missed on the old one cannot close it.
        heartbeatAck.set(true);
        heartbeat = timer.scheduleAtFixedRate(() -> {
            // If the previous beat was not acknowledged by the next tick, the socket is closed
            // with code 4000 and a reconnect is scheduled.
            if (!heartbeatAck.get()) {
                final WebSocket current = socket;
                if (current != null) {
                    current.sendClose(4000, "Heartbeat timeout");
                }
                scheduleReconnect();
                return;
            }
            heartbeatAck.set(false);
            sendHeartbeat();
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    private void sendHeartbeat() {
        final JsonObject payload = new JsonObject();
        payload.addProperty("op", 1);
        if (sequence < 0) {
            payload.add("d", JsonNull.INSTANCE);
        } else {
            payload.addProperty("d", sequence);
        }
        sendPayload(payload);
    }

    private void send(final int opcode, final JsonObject data) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("op", opcode);
        payload.add("d", data);
        sendPayload(payload);
    }

    private void sendPayload(final JsonObject payload) {
        final WebSocket current = socket;
        // Sends are dropped without error when there is no socket or after close.
        if (current != null && !closed) {
            current.sendText(GSON.toJson(payload), true);
        }
    }

    private void scheduleReconnect() {
        // compareAndSet lets only the first caller schedule a reconnect while one is already
        // pending.
        if (closed || !reconnecting.compareAndSet(false, true)) {
            return;
        }
        if (heartbeat != null) {
            heartbeat.cancel(false);
        }
        // Exponential backoff, capped at 60 seconds.
        final long delay = Math.min(60L, 2L << Math.min(5, attempts++));
        timer.schedule(() -> {
            // The flag is cleared before connecting so that a failure of this attempt can schedule
            // the next one.
            reconnecting.set(false);
            if (!closed) {
                connect();
            }
        }, delay, TimeUnit.SECONDS);
    }

    @Override
    public CompletableFuture<?> onClose(final WebSocket webSocket, final int statusCode, final String reason) {
        // Only the current socket is forgotten, so a late close from an old socket leaves a newer
        // connection in place.
        if (socket == webSocket) {
            socket = null;
        }
        // These close codes end the session for good: they are logged and no reconnect is
        // scheduled.
        if (statusCode == 4004 || statusCode == 4010 || statusCode == 4011 || statusCode == 4014) {
            LOGGER.error("Discord gateway rejected the configured bot or intents (code {}).", statusCode);
            return CompletableFuture.completedFuture(null);
        }
        scheduleReconnect();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void onError(final WebSocket webSocket, final Throwable error) {
        if (!closed) {
            LOGGER.warn("Discord gateway disconnected: {}", error.getClass().getSimpleName());
            scheduleReconnect();
        }
    }

    @Override
    public void close() {
        // closed is set first so callbacks caused by the shutdown do not reconnect; shutdownNow
        // also drops any pending reconnect, so the instance cannot be restarted.
        closed = true;
        if (heartbeat != null) {
            heartbeat.cancel(false);
        }
        final WebSocket current = socket;
        socket = null;
        if (current != null) {
            current.sendClose(1000, "NewChat server stopping");
        }
        timer.shutdownNow();
    }
}
