/*
 * Mirrors chat between NewChat channels and Discord channels over Discord's HTTP API with a bot
 * token. Settings live in one plain file, config/newchat-discord.properties: the token, the API and
 * gateway URLs, the channel mapping (channel.<newchat id>=<discord channel id>), the report channel
 * and the staff roles allowed to use report buttons. With no token the bridge stays off and chat
 * works as before. Outbound messages, edits, deletions, reactions and reports are sent as they
 * happen; Discord messages in mapped channels, and link codes sent to the bot in DMs, are polled;
 * report buttons arrive as interactions through DiscordGateway.
 */
package dev.karim.newchat.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiscordBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("NewChat/DiscordBridge");
    private static final Gson GSON = new Gson();
    private static final String FILE = "newchat-discord.properties";
    /**
     * Group 1 captures 12 to 20 hex digits or hyphens, with an optional "!newchat-link " prefix
     * and optional backticks around the code. poll uses matches(), so the whole stripped message
     * must fit. For example, "!newchat-link `ab12-cd34-ef56`" captures the 14-character
     * "ab12-cd34-ef56", while "hi ab12-cd34-ef56" matches nothing.
     */
    private static final Pattern LINK_CODE = Pattern.compile("(?:!newchat-link\\s+)?`?([0-9A-Fa-f-]{12,20})`?");

    /**
     * One client serves every blocking call and every async send. It has a 10 second connect
     * timeout, and request() adds a 15 second timeout to each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * start replaces this object wholesale, while setReportChannel changes it in place and then
     * rewrites the file from it.
     */
    private static Properties settings = new Properties();
    private static Path settingsPath;
    private static MinecraftServer server;
    private static DiscordGateway gateway;
    private static ScheduledExecutorService poller;
    /**
     * newMessages uses this, along with the author's bot flag, to skip the bridge's own posts.
     * stop does not clear it, and a failed login leaves the previous value in place.
     */
    private static String botId = "";
    /** Newest Discord message id seen per polled Discord channel. */
    private static final Map<String, String> lastSeen = new ConcurrentHashMap<>();

    private DiscordBridge() {}

    /**
     * stop runs first, so calling start again replaces the gateway and poller instead of adding a
     * second pair. A missing or unreadable file leaves the settings empty, configured() is then
     * false, and start returns before any network call.
     */
    public static synchronized void start(MinecraftServer minecraftServer) {
        stop();
        server = minecraftServer;
        settingsPath = FabricLoader.getInstance().getConfigDir().resolve(FILE);
        settings = new Properties();
        if (Files.exists(settingsPath)) {
            try (Reader reader = Files.newBufferedReader(settingsPath, StandardCharsets.UTF_8)) {
                settings.load(reader);
            } catch (IOException e) {
                LOGGER.warn("Could not read {}", settingsPath);
            }
        }
        if (!configured()) return;
        try {
            // This is a blocking request on the caller's thread. A failure is only logged and
            // startup carries on, so the gateway and poller still run.
            botId = call("GET", "/users/@me", null).getAsJsonObject().get("id").getAsString();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Discord bot login failed: {}", e.getMessage());
        }
        gateway = new DiscordGateway(token(), setting("gateway", "wss://gateway.discord.gg"), DiscordBridge::interaction);
        gateway.start();
        // The thread is a daemon so a poll in progress cannot keep the JVM alive after the server
        // stops.
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "NewChat Discord poller");
            thread.setDaemon(true);
            return thread;
        });
        // poll-millis is clamped to at least 250 ms: "100" becomes 250, and an absent value gives
        // 2000. A value that is not a whole number throws out of start after the gateway has
        // already started.
        long every = Math.max(250L, Long.parseLong(setting("poll-millis", "2000")));
        // The delay is fixed and counted from the end of each poll, so a slow round postpones the
        // next one. The first round runs at once.
        poller.scheduleWithFixedDelay(DiscordBridge::poll, 0L, every, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow interrupts a poll in progress, which call() turns into a logged IOException.
     * Clearing lastSeen means the next start marks every channel afresh instead of replaying old
     * messages. settings and botId are left as they are.
     */
    public static synchronized void stop() {
        if (gateway != null) gateway.close();
        if (poller != null) poller.shutdownNow();
        gateway = null;
        poller = null;
        server = null;
        lastSeen.clear();
    }

    public static boolean configured() {
        return !token().isBlank();
    }

    /** The Discord channel a NewChat channel is mirrored to, or "" when it is not. */
    public static String destination(String channelId) {
        // Mappings are stored as "channel.<id>" keys, so channel "public" is read from
        // "channel.public".
        return channelId == null ? "" : setting("channel." + channelId, "");
    }

    public static boolean linked(String channelId) {
        return configured() && !destination(channelId).isBlank();
    }

    public static String reportChannel() {
        return setting("report-channel", "");
    }

    public static void setReportChannel(String id) {
        // A null id stores "", which turns reports off because report() checks for a blank
        // channel. save then writes every setting back, the token included.
        settings.setProperty("report-channel", id == null ? "" : id.strip());
        save();
    }

    public static void outbound(ChatMessage message) {
        // Messages whose source is "discord" are skipped so that text polled in from Discord is
        // not posted back to it.
        if (message == null || !linked(message.channelId) || "discord".equals(message.source)) return;
        String channel = destination(message.channelId);
        JsonObject body = new JsonObject();
        // Colour codes are removed first, so sender Alex with text "§chi" is posted as "**Alex**:
        // hi".
        body.addProperty("content", "**" + message.senderName + "**: " + plain(message.text));
        // The Discord ids are recorded only when the reply arrives, on an HTTP thread. If the post
        // fails they stay unset, and edit, delete and reaction then do nothing for this message.
        send("POST", "/channels/" + channel + "/messages", body).thenAccept(reply -> {
            message.discordChannelId = channel;
            message.discordMessageId = reply.getAsJsonObject().get("id").getAsString();
            saveData();
        });
    }

    public static void edit(ChatMessage message) {
        // This needs discordMessageId, which is set only after outbound's reply, so an edit made
        // before that reply arrives is not mirrored.
        if (!configured() || message == null || blank(message.discordMessageId) || "discord".equals(message.source)) return;
        JsonObject body = new JsonObject();
        body.addProperty("content", "**" + message.senderName + "**: " + plain(message.text) + " *(edited)*");
        send("PATCH", "/channels/" + message.discordChannelId + "/messages/" + message.discordMessageId, body);
    }

    public static void delete(ChatMessage message) {
        if (!configured() || message == null || blank(message.discordMessageId)) return;
        send("DELETE", "/channels/" + message.discordChannelId + "/messages/" + message.discordMessageId, null);
    }

    /** Makes the bot's reactions on the mirrored message match the set of NewChat reactions. */
    public static void reaction(ChatMessage message) {
        if (!configured() || message == null || blank(message.discordMessageId)) return;
        // Reactor entries are reduced to distinct emoji in first-seen order.
        Set<String> wanted = new LinkedHashSet<>(message.reactions.values());
        String base = "/channels/" + message.discordChannelId + "/messages/" + message.discordMessageId + "/reactions/";
        // These PUT and DELETE calls apply only the difference. With a mirrored set {a, b} and
        // wanted {b, c}, c is added, a is removed and b is untouched.
        for (String emoji : wanted) if (!message.discordReactionSet.contains(emoji)) send("PUT", base + encode(emoji) + "/@me", null);
        for (String emoji : message.discordReactionSet) if (!wanted.contains(emoji)) send("DELETE", base + encode(emoji) + "/@me", null);
        // The recorded set becomes the wanted one without waiting for the responses, so an add or
        // removal that failed is not retried by a later call.
        message.discordReactionSet = new ArrayList<>(wanted);
    }

    /** Posts a report with its moderation buttons to the report channel. */
    public static void report(ServerData.ReportEntry report) {
        if (!configured() || report == null || reportChannel().isBlank()) return;
        // The channel is captured once, so the id saved on the report is the channel it was posted
        // to even if the setting changes before the reply.
        String channel = reportChannel();
        send("POST", "/channels/" + channel + "/messages", reportBody(report)).thenAccept(reply -> {
            report.discordChannelId = channel;
            report.discordMessageId = reply.getAsJsonObject().get("id").getAsString();
            saveData();
        });
    }

    public static void updateReport(ServerData.ReportEntry report) {
        if (!configured() || report == null || blank(report.discordMessageId)) return;
        // The whole body is rebuilt, so a resolved report's PATCH carries an empty components list
        // and the buttons disappear.
        send("PATCH", "/channels/" + report.discordChannelId + "/messages/" + report.discordMessageId, reportBody(report));
    }

    public static void replyToDm(String dmChannel, String text) {
        if (!configured() || blank(dmChannel)) return;
        JsonObject body = new JsonObject();
        body.addProperty("content", text);
        send("POST", "/channels/" + dmChannel + "/messages", body);
    }

    /** Feeds a message into a NewChat channel as if it came from Discord, with no Discord at all. */
    public static void mock(String channel, String name, String text) {
        // The sender id is "mock-" plus the lowercased name, for example "mock-steve". This does
        // not check configured(), and a null name throws.
        ServerChatService.acceptDiscord(channel, "mock-" + name.toLowerCase(Locale.ROOT), name, text, true);
    }

    private static JsonObject reportBody(ServerData.ReportEntry report) {
        // Resolved takes precedence over Message removed, which takes precedence over Open.
        String state = report.resolved ? "Resolved" : report.messageRemoved ? "Message removed" : "Open";
        JsonObject body = new JsonObject();
        // Only the first 8 characters of the id are shown; a shorter id is shown whole.
        body.addProperty("content", "**NewChat report #" + report.id.substring(0, Math.min(8, report.id.length())) + "** (" + state + ")\n"
                + "Sender: " + report.senderName + " in " + report.channelId + "\nMessage: " + plain(report.originalText)
                + "\nReported by " + report.reporterName + ": " + (report.note == null ? "" : report.note));
        JsonArray rows = new JsonArray();
        if (!report.resolved) {
            JsonArray buttons = new JsonArray();
            for (String action : List.of("resolve", "remove", "mute", "kick", "ban")) {
                JsonObject button = new JsonObject();
                button.addProperty("type", 2);
                button.addProperty("style", action.equals("resolve") ? 3 : action.equals("remove") ? 2 : 4);
                button.addProperty("label", Character.toUpperCase(action.charAt(0)) + action.substring(1));
                // interaction splits this id into at most three parts, so a report id that
                // contains ':' still reaches it whole in the third part.
                button.addProperty("custom_id", "newchat:" + action + ":" + report.id);
                // Once the message is removed, Remove stays visible but cannot be clicked.
                button.addProperty("disabled", action.equals("remove") && report.messageRemoved);
                buttons.add(button);
            }
            JsonObject row = new JsonObject();
            row.addProperty("type", 1);
            row.add("components", buttons);
            rows.add(row);
        }
        body.add("components", rows);
        return body;
    }

    /**
     * A report button (type 3) runs resolve or remove at once and opens a form for mute, kick and
     * ban; the form's answer (type 5) carries the reason, duration and confirmation. Only members
     * holding one of the staff roles may act.
     */
    private static void interaction(JsonObject event) {
        int type = event.get("type").getAsInt();
        JsonObject data = event.getAsJsonObject("data");
        // The split limit of 3 keeps any further colons inside the report id. Ids from outside
        // this bridge are ignored without any reply.
        String[] parts = data.get("custom_id").getAsString().split(":", 3);
        if (parts.length != 3 || !parts[0].equals("newchat")) return;
        // An event without member or user data yields empty objects, so the roles list is empty
        // and the actor id is "".
        JsonObject member = event.has("member") ? event.getAsJsonObject("member") : new JsonObject();
        JsonObject user = member.has("user") ? member.getAsJsonObject("user") : new JsonObject();
        List<String> roles = member.has("roles") ? Arrays.asList(GSON.fromJson(member.get("roles"), String[].class)) : List.of();
        // staff-roles is comma-separated, with spaces and empty entries dropped: " 111, ,222"
        // gives [111, 222]. Whether an empty list admits anyone is decided by DiscordRoleAccess.
        List<String> staff = Arrays.stream(setting("staff-roles", "").split(",")).map(String::strip).filter(s -> !s.isEmpty()).toList();
        if (!DiscordRoleAccess.allows(staff, roles)) {
            respond(event, message("You are not allowed to moderate NewChat reports."));
            return;
        }
        String action = parts[1];
        String reportId = parts[2];
        // A mute, kick or ban click only opens the form. The form keeps the same custom_id, so its
        // submission returns here with a type other than 3 and falls through to apply the action.
        if (type == 3 && !action.equals("resolve") && !action.equals("remove")) {
            respond(event, form(action, reportId));
            return;
        }
        // Form inputs arrive as rows of text fields keyed by custom_id. When there are none, as on
        // a resolve or remove click, the defaults below are used.
        Map<String, String> fields = new LinkedHashMap<>();
        if (data.has("components")) {
            for (JsonElement row : data.getAsJsonArray("components")) {
                for (JsonElement input : row.getAsJsonObject().getAsJsonArray("components")) {
                    JsonObject field = input.getAsJsonObject();
                    fields.put(field.get("custom_id").getAsString(), field.get("value").getAsString());
                }
            }
        }
        String actorId = user.has("id") ? user.get("id").getAsString() : "";
        String actorName = user.has("username") ? user.get("username").getAsString() : "Discord staff";
        // A one-element array carries the result out of the lambda to the reply step.
        String[] reply = new String[1];
        Runnable apply = () -> reply[0] = ServerChatService.applyDiscordAction(reportId, action, actorId, actorName,
                fields.getOrDefault("duration", "permanent"), fields.getOrDefault("reason", "Discord report"), fields.getOrDefault("confirmation", ""));
        MinecraftServer target = server;
        // If the bridge has been stopped, the interaction gets no reply.
        if (target == null) return;
        // The action runs on the server thread, because MinecraftServer is the executor, and the
        // reply is sent after it finishes. If applyDiscordAction throws, thenRun is skipped and
        // nothing is sent.
        CompletableFuture.runAsync(apply, target).thenRun(() -> respond(event, message(reply[0])));
    }

    /**
     * Every outcome of interaction is answered through this builder, the refusal included.
     */
    private static JsonObject message(String text) {
        JsonObject data = new JsonObject();
        data.addProperty("content", text);
        data.addProperty("flags", 64);
        return response(4, data);
    }

    private static JsonObject response(int type, JsonObject data) {
        JsonObject response = new JsonObject();
        response.addProperty("type", type);
        response.add("data", data);
        return response;
    }

    private static JsonObject form(String action, String reportId) {
        JsonArray rows = new JsonArray();
        rows.add(input("reason", "Reason"));
        // Mute asks for a reason and a duration, kick for a reason and a confirmation, and ban for
        // all three. Checking the duration and the confirmation is left to applyDiscordAction.
        if (!action.equals("kick")) rows.add(input("duration", "Duration (15m, 1h, 2d or permanent)"));
        if (!action.equals("mute")) rows.add(input("confirmation", "Type " + action.toUpperCase(Locale.ROOT) + " to confirm"));
        JsonObject data = new JsonObject();
        data.addProperty("custom_id", "newchat:" + action + ":" + reportId);
        data.addProperty("title", "NewChat " + action);
        data.add("components", rows);
        return response(9, data);
    }

    /**
     * Each text field is wrapped in its own row, so form adds one row per question.
     */
    private static JsonObject input(String id, String label) {
        JsonObject field = new JsonObject();
        field.addProperty("type", 4);
        field.addProperty("custom_id", id);
        field.addProperty("label", label);
        field.addProperty("style", 1);
        JsonArray components = new JsonArray();
        components.add(field);
        JsonObject row = new JsonObject();
        row.addProperty("type", 1);
        row.add("components", components);
        return row;
    }

    private static void respond(JsonObject event, JsonObject response) {
        // The callback is addressed by the interaction's id and token from the event, and it is
        // sent asynchronously with failures only logged.
        send("POST", "/interactions/" + event.get("id").getAsString() + "/" + event.get("token").getAsString() + "/callback", response);
    }

    /** Brings new messages from mapped channels into NewChat, and link codes from DMs to the linker. */
    private static void poll() {
        try {
            // Each "channel." key is one mapping, polled on its own.
            for (String key : settings.stringPropertyNames()) {
                if (!key.startsWith("channel.")) continue;
                String channelId = key.substring("channel.".length());
                for (JsonObject message : newMessages(settings.getProperty(key))) {
                    JsonObject author = message.getAsJsonObject("author");
                    // The display name is preferred when it is present and not JSON null,
                    // otherwise the username is used.
                    String name = author.has("global_name") && !author.get("global_name").isJsonNull()
                            ? author.get("global_name").getAsString() : author.get("username").getAsString();
                    String discordChannel = settings.getProperty(key);
                    // server is read again for each message. After stop the message is dropped,
                    // and lastSeen has already moved past it, so it is not fetched again.
                    MinecraftServer target = server;
                    if (target != null) target.execute(() -> ServerChatService.acceptDiscord(channelId, author.get("id").getAsString(), name,
                            message.get("content").getAsString(), false, discordChannel, message.get("id").getAsString()));
                }
            }
            // The DM channel list is fetched on every round.
            for (JsonElement dm : call("GET", "/users/@me/channels", null).getAsJsonArray()) {
                String dmChannel = dm.getAsJsonObject().get("id").getAsString();
                for (JsonObject message : newMessages(dmChannel)) {
                    String content = message.get("content").getAsString().strip();
                    var code = LINK_CODE.matcher(content);
                    if (code.matches()) {
                        // This call runs on the poller thread, not the server thread.
                        ServerChatService.completeDiscordLink(code.group(1), message.getAsJsonObject("author").get("id").getAsString(), dmChannel);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Discord poll failed: {}", e.getMessage());
        }
    }

    /** Messages after the newest one seen, oldest first; the first look at a channel only marks where it stands. */
    private static List<JsonObject> newMessages(String discordChannel) throws IOException {
        // On the first look (after is null) up to 50 of the newest messages are read only to find
        // the newest id, and none are returned. An empty channel is stored as "0", so the next
        // poll asks for everything after 0.
        String after = lastSeen.get(discordChannel);
        JsonArray page = call("GET", "/channels/" + discordChannel + "/messages?limit=50" + (after == null ? "" : "&after=" + after), null).getAsJsonArray();
        List<JsonObject> out = new ArrayList<>();
        String newest = after;
        for (JsonElement element : page) {
            JsonObject message = element.getAsJsonObject();
            String id = message.get("id").getAsString();
            // Ids are compared as unsigned numbers, not strings. With after=100 and a page of 103,
            // 101, 102, newest becomes 103.
            if (newest == null || Long.parseUnsignedLong(id) > Long.parseUnsignedLong(newest)) newest = id;
            JsonObject author = message.getAsJsonObject("author");
            // Bot posts move newest forward but are never returned, so the bridge's own mirrored
            // messages do not come back in.
            boolean bot = author.has("bot") && author.get("bot").getAsBoolean() || author.get("id").getAsString().equals(botId);
            if (after != null && !bot) out.add(message);
        }
        lastSeen.put(discordChannel, newest == null ? "0" : newest);
        // The page order is not relied on: the result is sorted by id, so the example above
        // returns 101, 102, 103.
        out.sort(Comparator.comparing(m -> Long.parseUnsignedLong(m.get("id").getAsString())));
        return out;
    }

    private static HttpRequest request(String method, String path, JsonObject body) {
        // The path is appended as given, so callers must percent-encode parts such as emoji
        // themselves; encode does that.
        return HttpRequest.newBuilder(URI.create(setting("api", "https://discord.com/api/v10") + path))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bot " + token())
                .header("Content-Type", "application/json")
                .header("User-Agent", "DiscordBot (newchat, 1.0)")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
    }

    private static JsonElement parse(HttpResponse<String> response) throws IOException {
        // Any status outside the 200s becomes an IOException naming the status and path. An empty
        // body, as a DELETE may return, parses to an empty object.
        if (response.statusCode() / 100 != 2) throw new IOException("Discord answered " + response.statusCode() + " for " + response.request().uri().getPath());
        return response.body() == null || response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body());
    }

    private static JsonElement call(String method, String path, JsonObject body) throws IOException {
        try {
            return parse(HTTP.send(request(method, path, body), HttpResponse.BodyHandlers.ofString()));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interrupt is reported as an IOException,
            // so shutdownNow still stops the poller thread.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        }
    }

    private static CompletableFuture<JsonElement> send(String method, String path, JsonObject body) {
        // Non-2xx answers are turned into a failed future, so thenAccept callbacks in outbound and
        // report are skipped. whenComplete only logs; it does not recover.
        return HTTP.sendAsync(request(method, path, body), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            try {
                return parse(response);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }).whenComplete((ok, error) -> {
            if (error != null) LOGGER.warn("Discord request {} {} failed: {}", method, path, error.getMessage());
        });
    }

    private static void saveData() {
        MinecraftServer target = server;
        ServerData data = ServerData.get();
        // The HTTP callbacks that call this run off the server thread, so the save is queued onto
        // it. It is skipped after stop or when no ServerData exists.
        if (target != null && data != null) target.execute(data::save);
    }

    private static void save() {
        // This is a no-op before the first start, when the path is still unknown.
        if (settingsPath == null) return;
        try {
            Files.createDirectories(settingsPath.getParent());
            try (Writer writer = Files.newBufferedWriter(settingsPath, StandardCharsets.UTF_8)) {
                settings.store(writer, "NewChat Discord bridge");
            }
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", settingsPath);
        }
    }

    private static String token() {
        return setting("token", "");
    }

    private static String setting(String key, String fallback) {
        // Values are stripped, so spaces around the token or a channel id in the file are ignored.
        return settings.getProperty(key, fallback).strip();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /** Drops Minecraft colour codes, which Discord would show as text. */
    private static String plain(String text) {
        // Each § and the character after it are removed: "§aHi §lyou" becomes "Hi you".
        return text == null ? "" : text.replaceAll("\u00A7.", "");
    }

    private static String encode(String emoji) {
        // URLEncoder encodes a space as '+', which a URL path would keep literally, so it is
        // turned into %20.
        return URLEncoder.encode(emoji, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
