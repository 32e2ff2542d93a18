/*
 * Keeps the client's chat state in static maps. These hold channels and their messages,
 * per-channel unsent drafts and sent-line history, image textures and voice bytes for attachments,
 * and per-player display profiles saved as pretty-printed JSON. acceptSnapshot replaces the whole
 * channel set but keeps locally sourced messages. acceptHistory and acceptMessage merge into a
 * single channel, and each of these paths requests any attachment a message references; the bytes
 * come from a local save folder or through ClientChatNetwork and arrive in acceptAttachment. The
 * active channel id decides which messages, draft and history cursor the other calls act on, and
 * profiles load lazily on first use and are rewritten by persist.
 */
package dev.karim.newchat.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.karim.newchat.network.ClientSnapshot;
import dev.karim.newchat.server.ChatMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_640;

public final class ClientChatState {
    /**
     * The pretty printing affects the config file written by persist; the same instance also
     * parses the incoming network JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Channels by id, in insertion order. acceptSnapshot clears and refills this map, so the order
     * follows the snapshot list, with channels kept only for local messages placed after it.
     */
    private static final Map<String, ClientSnapshot.Channel> CHANNELS = new LinkedHashMap<>();
    /**
     * Per-channel history of sent lines, oldest first and capped at 50 by addHistory. Unsent
     * drafts are stored separately, in Profile.drafts.
     */
    private static final Map<String, ArrayDeque<String>> SENT_HISTORY = new LinkedHashMap<>();
    /**
     * Index into a channel's history deque while the user steps through it; a missing key means
     * the user is not browsing that channel.
     */
    private static final Map<String, Integer> HISTORY_CURSOR = new LinkedHashMap<>();
    /**
     * Input text saved when browsing starts, handed back by nextHistoryEntry when stepping past
     * the newest entry.
     */
    private static final Map<String, String> INPUT_BEFORE_HISTORY = new LinkedHashMap<>();
    /**
     * Keyed by player UUID string, or "default" when field_1724 is null; persist serializes this
     * whole map.
     */
    private static final Map<String, Profile> PROFILES = new LinkedHashMap<>();
    /**
     * Image attachments already turned into textures; a present key stops requestAttachment from
     * asking again.
     */
    private static final Map<String, class_2960> ATTACHMENTS = new LinkedHashMap<>();
    /**
     * Raw bytes of audio attachments, stored as received and not decoded here.
     */
    private static final Map<String, byte[]> AUDIO_ATTACHMENTS = new ConcurrentHashMap<>();
    /**
     * Time of the last request for each attachment id, used for the 3500 ms cooldown; entries are
     * never removed in this class.
     */
    private static final Map<String, Long> REQUEST_TIMESTAMPS = new ConcurrentHashMap<>();
    /**
     * Ids whose texture creation threw; an id leaves this set when a later acceptAttachment for it
     * succeeds.
     */
    private static final Set<String> FAILED_ATTACHMENTS = ConcurrentHashMap.newKeySet();
    /**
     * Starts at "public", the same id acceptSnapshot falls back to when the active channel
     * disappears.
     */
    private static String active = "public";
    /**
     * Message id to reply to; an empty string means no reply, and takeReplyTo consumes it once.
     */
    private static String replyTo = "";
    private static List<String> blockedIds = new ArrayList<>();
    private static List<ClientSnapshot.PendingInvite> pendingInvites = new ArrayList<>();
    private static Map<String, String> playerNames = new LinkedHashMap<>();
    /**
     * Wall-clock milliseconds of the last accepted snapshot, server message or local message.
     */
    private static long lastMessageAt;
    /**
     * Overwritten by every snapshot and clamped there to at least 1.
     */
    private static int compactWindowSeconds = 30;
    private static boolean gifsEnabled = true;
    private static Path configPath;

    public static boolean isGifsEnabled() {
        return gifsEnabled;
    }

    /**
     * Per-player display, sound and draft settings. The fields are public so Gson reads and writes
     * them directly, and the initializers act as defaults for a brand-new profile.
     */
    public static final class Profile {
        public int x = 8;
        public int bottom = 44;
        public int width = 380;
        public int height = 210;
        public float scale = 1.0F;
        public float opacity = 0.82F;
        public float textScale = 1.1F;
        public int lineSpacing = 2;
        public String panelColor = "#101116";
        public String accentColor = "#B878F5";
        public String textColor = "#FFFFFF";
        public int fadeSeconds = 10;
        public boolean timestamps;
        public boolean compact = true;
        public boolean hidePublic;
        public String mentionMode = "ALL";
        public float mentionVolume = 0.7F;
        public String visibility = "NEW_MESSAGES_ONLY";
        /**
         * Unsent input text per channel id; addHistory resets the entry to an empty string after a
         * send.
         */
        public Map<String, String> drafts = new LinkedHashMap<>();
        /**
         * Drafts rescued from a channel that vanished in a snapshot; restoreOrphanedDraft puts the
         * first non-empty one back into the input box.
         */
        public Map<String, String> orphanedDrafts = new LinkedHashMap<>();

        // Advanced UX settings
        public String themePreset = "FROSTED_GLASS"; // FROSTED_GLASS, VANILLA_PLUS, VANILLA_RETRO, MIDNIGHT_OLED, DISCORD_DARK, CUSTOM
        public String hudStyle = "GLASS_CARDS";
        public String hudPosition = "BOTTOM_LEFT";
        public boolean showAvatars = true;
        public boolean showBadges = true;
        public boolean glassSheen = true;
        public boolean curvedReplies = true;
        public boolean hoverActions = true;
        public float blurIntensity = 0.5F;
        public boolean useActionWheel = true;
        public boolean smoothAnimations = true;
        public boolean soundEffects = true;
        public float soundVolume = 0.75F;
        public boolean forceVoiceMessages = false;
        public String soundStyle = "COZY_CHIMES";
        public boolean typingSounds = true;
        public float typingVolume = 0.55F;
        public boolean authorGrouping = true;
        public boolean reduceMotion = false;
        public boolean backgroundBlur = true;
        public boolean highContrastBorders = false;
        public boolean spoilerByDefault = false;

        public boolean overrideVanillaChat = true;
        public String keyboardLayout = "AUTO";
        public float animationSpeed = 1.0F;
        public String animationCurve = "CUBIC";

        public void applyThemePreset(String preset) {
            this.themePreset = preset;
            // Each of the five named presets overwrites colors, opacity, text size, line spacing,
            // HUD style and a fixed set of toggles. Layout fields such as x, bottom, width, height
            // and scale are never touched.
            switch (preset) {
                case "FROSTED_GLASS" -> {
                    this.panelColor = "#101116";
                    this.accentColor = "#B878F5";
                    this.textColor = "#FFFFFF";
                    this.opacity = 0.80F;
                    this.textScale = 1.1F;
                    this.lineSpacing = 2;
                    this.hudStyle = "GLASS_CARDS";
                    this.glassSheen = true;
                    this.showAvatars = true;
                    this.showBadges = true;
                    this.curvedReplies = true;
                    this.smoothAnimations = true;
                    this.reduceMotion = false;
                    this.soundEffects = true;
                    this.authorGrouping = true;
                    this.backgroundBlur = true;
                }
                case "VANILLA_PLUS" -> {
                    this.panelColor = "#100010";
                    this.accentColor = "#5000FF";
                    this.textColor = "#FFFFFF";
                    this.opacity = 0.94F;
                    this.textScale = 1.0F;
                    this.lineSpacing = 1;
                    this.hudStyle = "CLASSIC_BOX";
                    this.glassSheen = false;
                    this.showAvatars = true;
                    this.showBadges = true;
                    this.curvedReplies = true;
                    this.smoothAnimations = true;
                    this.reduceMotion = false;
                    this.soundEffects = true;
                    this.authorGrouping = true;
                    this.backgroundBlur = false;
                }
                case "VANILLA_RETRO" -> {
                    this.panelColor = "#141419";
                    this.accentColor = "#FFAA00";
                    this.textColor = "#FFFFFF";
                    this.opacity = 0.90F;
                    this.textScale = 1.0F;
                    this.lineSpacing = 1;
                    this.hudStyle = "CLASSIC_BOX";
                    this.glassSheen = false;
                    this.showAvatars = true;
                    this.showBadges = false;
                    this.curvedReplies = false;
                    this.smoothAnimations = true;
                    this.reduceMotion = false;
                    this.soundEffects = true;
                    this.authorGrouping = false;
                    this.backgroundBlur = false;
                }
                case "MIDNIGHT_OLED" -> {
                    this.panelColor = "#000000";
                    this.accentColor = "#00D2D3";
                    this.textColor = "#FFFFFF";
                    this.opacity = 1.0F;
                    this.textScale = 1.1F;
                    this.lineSpacing = 2;
                    this.hudStyle = "GLASS_CARDS";
                    this.glassSheen = false;
                    this.showAvatars = true;
                    this.showBadges = true;
                    this.curvedReplies = true;
                    this.smoothAnimations = true;
                    this.reduceMotion = false;
                    this.soundEffects = true;
                    this.authorGrouping = true;
                    this.backgroundBlur = false;
                }
                case "DISCORD_DARK" -> {
                    this.panelColor = "#2B2D31";
                    this.accentColor = "#5865F2";
                    this.textColor = "#FFFFFF";
                    this.opacity = 0.92F;
                    this.textScale = 1.1F;
                    this.lineSpacing = 2;
                    this.hudStyle = "GLASS_CARDS";
                    this.glassSheen = false;
                    this.showAvatars = true;
                    this.showBadges = true;
                    this.curvedReplies = true;
                    this.smoothAnimations = true;
                    this.reduceMotion = false;
                    this.soundEffects = true;
                    this.authorGrouping = true;
                    this.backgroundBlur = true;
                }
                // Any other name, including "CUSTOM" itself, records the preset as CUSTOM and
                // leaves every other field as it was. Choosing CUSTOM therefore keeps the current
                // colors.
                default -> this.themePreset = "CUSTOM";
            }
        }
    }

    private ClientChatState() {
    }

    /**
     * Loads the config on the first call, then returns the current player's profile, creating a
     * default one if none is stored. Draft maps left null by a JSON null are replaced, so callers
     * can put into them without checks.
     */
    private static Profile profileForPlayer() {
        if (configPath == null) {
            loadConfig();
        }
        // When field_1724 is null, every profile change goes to the shared "default" entry instead
        // of a per-player one.
        String id = class_310.method_1551().field_1724 == null
                ? "default"
                : class_310.method_1551().field_1724.method_5667().toString();
        Profile profile = PROFILES.computeIfAbsent(id, key -> new Profile());
        if (profile.drafts == null) {
            profile.drafts = new LinkedHashMap<>();
        }
        if (profile.orphanedDrafts == null) {
            profile.orphanedDrafts = new LinkedHashMap<>();
        }
        return profile;
    }

    public static Profile profile() {
        return profileForPlayer();
    }

    public static String active() {
        return active;
    }

    public static int compactWindowSeconds() {
        return compactWindowSeconds;
    }

    public static void setActive(String channel) {
        // The order matters. The input is saved under the old channel before active changes; then
        // the new channel's history cursor is cleared and its draft is loaded into the input box.
        saveDraft();
        active = channel;
        HISTORY_CURSOR.remove(active);
        restoreDraft();
    }

    public static String activeName() {
        ClientSnapshot.Channel channel = CHANNELS.get(active);
        // A missing channel is shown as "Public" even when the active id is something else.
        return channel == null ? "Public" : channel.name;
    }

    public static List<ClientSnapshot.Channel> channels() {
        ArrayList<ClientSnapshot.Channel> all = new ArrayList<>(CHANNELS.values());
        // Comparing the negated flags puts public channels first. List.sort is stable, so
        // insertion order is kept within each group.
        all.sort((a, b) -> Boolean.compare(!a.publicChannel, !b.publicChannel));
        return all;
    }

    public static ClientSnapshot.Channel channel(String id) {
        return CHANNELS.get(id);
    }

    public static List<ChatMessage> messages() {
        ClientSnapshot.Channel channel = CHANNELS.get(active);
        // Returns the live list, so callers see later appends and removals; the empty fallback is
        // immutable.
        return channel == null || channel.messages == null ? List.of() : channel.messages;
    }

    public static void acceptSnapshot(String json) {
        // A RuntimeException anywhere below, such as a Gson syntax error, is swallowed. Steps that
        // already ran stay applied, including the clearing of CHANNELS.
        try {
            ClientSnapshot snapshot = GSON.fromJson(json, ClientSnapshot.class);
            if (snapshot == null || snapshot.channels == null) {
                return;
            }
            String previousActive = active;
            boolean hadPreviousActive = CHANNELS.containsKey(previousActive);
            Profile profile = profileForPlayer();
            // If the old active channel existed locally but is absent from the new snapshot, the
            // current input is stored both as its draft and as an orphaned draft, which
            // restoreOrphanedDraft can offer later.
            if (hadPreviousActive && snapshot.channels.stream().noneMatch(c -> previousActive.equals(c.id))) {
                String abandoned = NewChatClient.inputText();
                if (!abandoned.isEmpty()) {
                    profile.drafts.put(previousActive, abandoned);
                }
                if (abandoned != null && !abandoned.isEmpty()) {
                    profile.orphanedDrafts.put(previousActive, abandoned);
                }
            }
            // Local-source messages (see isLocalMessage) exist only on this client. They are
            // collected per channel before CHANNELS is cleared so they can be merged back in.
            Map<String, List<ChatMessage>> localMsgs = new LinkedHashMap<>();
            for (Map.Entry<String, ClientSnapshot.Channel> e : CHANNELS.entrySet()) {
                if (e.getValue() != null && e.getValue().messages != null) {
                    List<ChatMessage> list = new ArrayList<>();
                    for (ChatMessage m : e.getValue().messages) {
                        if (isLocalMessage(m)) {
                            list.add(m);
                        }
                    }
                    if (!list.isEmpty()) {
                        localMsgs.put(e.getKey(), list);
                    }
                }
            }
            CHANNELS.clear();
            for (ClientSnapshot.Channel channel : snapshot.channels) {
                if (channel.messages == null) channel.messages = new ArrayList<>();
                List<ChatMessage> locals = localMsgs.get(channel.id);
                if (locals != null) {
                    for (ChatMessage lm : locals) {
                        // Relies on ChatMessage equality to skip a local message the server list
                        // already contains.
                        if (!channel.messages.contains(lm)) {
                            channel.messages.add(lm);
                        }
                    }
                    // Sorting by createdAt interleaves local and server messages; it runs only for
                    // channels that received local messages.
                    channel.messages.sort(Comparator.comparingLong(m -> m.createdAt));
                }
                CHANNELS.put(channel.id, channel);
            }
            // A channel that held local messages but is missing from the snapshot is recreated
            // with only those messages, and is named and flagged public when its id equals
            // "public" ignoring case.
            for (Map.Entry<String, List<ChatMessage>> e : localMsgs.entrySet()) {
                if (!CHANNELS.containsKey(e.getKey())) {
                    ClientSnapshot.Channel ch = new ClientSnapshot.Channel();
                    ch.id = e.getKey();
                    ch.name = e.getKey().equalsIgnoreCase("public") ? "Public" : e.getKey();
                    ch.publicChannel = e.getKey().equalsIgnoreCase("public");
                    ch.messages = new ArrayList<>(e.getValue());
                    CHANNELS.put(ch.id, ch);
                }
            }
            // Only the snapshot's channels are scanned for attachments; channels rebuilt from
            // local messages alone are not scanned.
            for (ClientSnapshot.Channel channel : snapshot.channels) {
                if (channel.messages == null) continue;
                for (ChatMessage message : channel.messages) {
                    requestAttachment(message);
                }
            }
            // The server's active choice wins when it names a known channel. Otherwise the old
            // active id stays if it is still present; if not, "public" is used, then the first
            // channel, and finally "public" even when there are no channels.
            if (snapshot.activeChannel != null && CHANNELS.containsKey(snapshot.activeChannel)) {
                active = snapshot.activeChannel;
            }
            if (!CHANNELS.containsKey(active)) {
                active = CHANNELS.containsKey("public") ? "public" : CHANNELS.keySet().stream().findFirst().orElse("public");
            }
            // The input box is replaced only when the active channel actually changed, so typing
            // in a surviving channel is not overwritten.
            if (!previousActive.equals(active)) {
                NewChatClient.setInputText(draft());
            }
            profile.hidePublic = snapshot.hidePublic;
            profile.compact = snapshot.compact;
            // For example, a snapshot value of 0 or -5 becomes 1.
            compactWindowSeconds = Math.max(1, snapshot.compactWindowSeconds);
            gifsEnabled = snapshot.gifsEnabled;
            profile.mentionMode = snapshot.mentionMode;
            profile.mentionVolume = snapshot.mentionVolume;
            blockedIds = snapshot.blockedIds == null ? new ArrayList<>() : new ArrayList<>(snapshot.blockedIds);
            pendingInvites = snapshot.pendingInvites == null ? new ArrayList<>() : new ArrayList<>(snapshot.pendingInvites);
            playerNames = snapshot.playerNames == null ? new LinkedHashMap<>() : new LinkedHashMap<>(snapshot.playerNames);
            // Blocked senders are filtered after the lists are rebuilt, so restored local messages
            // are filtered too.
            for (ClientSnapshot.Channel channel : CHANNELS.values()) {
                if (channel.messages != null) {
                    channel.messages.removeIf(message -> blockedIds.contains(message.senderId));
                }
            }
            lastMessageAt = System.currentTimeMillis();
            persist();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * True for the sources system, minecraft, advancement, local and cmd, compared
     * case-insensitively; a null message or source gives false.
     */
    private static boolean isLocalMessage(ChatMessage m) {
        if (m == null) return false;
        String src = m.source != null ? m.source.toLowerCase(Locale.ROOT) : "";
        return "system".equals(src) || "minecraft".equals(src) || "advancement".equals(src) || "local".equals(src) || "cmd".equals(src);
    }

    /**
     * Rebuilds a known channel from one history page. Local messages already held are kept,
     * previously held server messages are dropped, and page messages are added unless the merged
     * list already has one with the same non-null id. The result is sorted by createdAt, and an
     * unknown channel id does nothing.
     */
    public static void acceptHistory(String channelId, String json) {
        try {
            ClientSnapshot.Channel channel = CHANNELS.get(channelId);
            if (channel != null) {
                ChatMessage[] serverMessages = GSON.fromJson(json, ChatMessage[].class);
                List<ChatMessage> merged = new ArrayList<>();
                if (channel.messages != null) {
                    for (ChatMessage existing : channel.messages) {
                        if (isLocalMessage(existing)) {
                            merged.add(existing);
                        }
                    }
                }
                if (serverMessages != null) {
                    for (ChatMessage sm : serverMessages) {
                        boolean exists = false;
                        for (ChatMessage m : merged) {
                            // Because each accepted message joins merged, repeats of an id within
                            // the page are also dropped; a page message with a null id never
                            // matches and is always added.
                            if (m.id != null && m.id.equals(sm.id)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            merged.add(sm);
                        }
                    }
                }
                merged.sort(Comparator.comparingLong(m -> m.createdAt));
                channel.messages = merged;
                for (ChatMessage m : channel.messages) {
                    requestAttachment(m);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static void acceptMessage(String json) {
        try {
            // Parses one live message and creates its channel if unknown, before the block check.
            // The message is appended, its attachment requested and the list trimmed; sounds and
            // counters follow.
            ChatMessage message = GSON.fromJson(json, ChatMessage.class);
            if (message == null) {
                return;
            }
            ClientSnapshot.Channel channel = CHANNELS.get(message.channelId);
            if (channel == null) {
                channel = new ClientSnapshot.Channel();
                channel.id = message.channelId;
                // Channel ids starting with "dm-" take the sender's name as the display name;
                // others show the id.
                channel.name = message.channelId.startsWith("dm-") ? message.senderName : message.channelId;
                channel.publicChannel = message.channelId.equalsIgnoreCase("public");
                channel.messages = new ArrayList<>();
                CHANNELS.put(channel.id, channel);
            }
            if (blockedIds.contains(message.senderId)) {
                return;
            }
            if (channel.messages == null) {
                channel.messages = new ArrayList<>();
            }
            channel.messages.add(message);
            requestAttachment(message);
            // Trims by list position, not by time; for example, at 151 messages index 0 is removed
            // once, leaving the newest 150 appended.
            while (channel.messages.size() > 150) {
                channel.messages.remove(0);
            }
            // senderId is compared with method_5845 of field_1724, or with an empty string when
            // that field is null.
            boolean isOwn = message.senderId.equals(class_310.method_1551().field_1724 == null ? "" : class_310.method_1551().field_1724.method_5845());
            // Advancement sounds play even for the player's own messages; other sounds play only
            // for messages from others.
            if ("advancement".equalsIgnoreCase(message.source)) {
                boolean isChallenge = message.text != null && message.text.contains("challenge");
                ChatSounds.playAdvancement(isChallenge);
            } else if (!isOwn) {
                boolean isMention = class_310.method_1551().field_1724 != null
                        && message.mentionIds != null
                        && message.mentionIds.contains(class_310.method_1551().field_1724.method_5845());
                // When the chat is open on this channel and scrolled to the latest message, only a
                // sound plays. Otherwise unread is incremented, and mentions as well when the
                // player's id is in mentionIds.
                if (NewChatClient.isOpen() && channel.id.equals(active) && NewChatClient.isViewingLatest()) {
                    if (isMention) {
                        ChatSounds.playMention();
                    } else {
                        ChatSounds.playMessageReceived();
                    }
                } else {
                    channel.unread++;
                    if (isMention) {
                        channel.mentions++;
                        ChatSounds.playMention();
                    } else {
                        ChatSounds.playMessageReceived();
                    }
                }
            }
            lastMessageAt = System.currentTimeMillis();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Adds a client-generated message without parsing, block checks or received sounds. An unknown
     * channel is created flagged public and named "Public" whatever its id, and the list is capped
     * at 150 as in acceptMessage.
     */
    public static void acceptLocalMessage(ChatMessage message) {
        ClientSnapshot.Channel channel = CHANNELS.get(message.channelId);
        if (channel == null) {
            channel = new ClientSnapshot.Channel();
            channel.id = message.channelId;
            channel.name = "Public";
            channel.publicChannel = true;
            channel.messages = new ArrayList<>();
            CHANNELS.put(channel.id, channel);
        }
        if (channel.messages == null) {
            channel.messages = new ArrayList<>();
        }
        channel.messages.add(message);
        while (channel.messages.size() > 150) {
            channel.messages.remove(0);
        }
        if (message.attachmentId != null && !message.attachmentId.isBlank()) {
            requestAttachment(message.attachmentId);
        }
        if ("advancement".equalsIgnoreCase(message.source)) {
            boolean isChallenge = message.text != null && message.text.contains("challenge");
            ChatSounds.playAdvancement(isChallenge);
        }
        lastMessageAt = System.currentTimeMillis();
    }

    /**
     * Runs only when method_1496 returns true and method_1576 is non-null. It looks in a
     * "newchat-attachments" folder under the path from method_27050 for id.png, then id.wav, then
     * the bare id. The first existing non-empty file is passed to acceptAttachment; any Throwable,
     * such as a read error, yields false.
     */
    public static boolean tryLoadSingleplayerAttachment(String id) {
        try {
            class_310 mc = class_310.method_1551();
            if (!mc.method_1496() || mc.method_1576() == null) {
                return false;
            }
            Path dir = mc.method_1576().method_27050(class_5218.field_24188).resolve("newchat-attachments");
            Path file = dir.resolve(id + ".png");
            if (!Files.exists(file)) {
                file = dir.resolve(id + ".wav");
            }
            if (!Files.exists(file)) {
                file = dir.resolve(id);
            }
            if (!Files.exists(file)) {
                return false;
            }
            byte[] bytes = Files.readAllBytes(file);
            if (bytes != null && bytes.length > 0) {
                acceptAttachment(id, bytes);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Skips blank ids and ids already held as a texture or audio, then applies a cooldown. For
     * example, a request at t=1000 blocks a repeat at t=4000 (3000 < 3500) but allows one at
     * t=4500. The timestamp is written before the local lookup, so a local hit also starts the
     * cooldown, and the network request is sent only when method_1562 is non-null.
     */
    public static void requestAttachment(String attachmentId) {
        if (attachmentId == null || attachmentId.isBlank() || ATTACHMENTS.containsKey(attachmentId) || AUDIO_ATTACHMENTS.containsKey(attachmentId)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long lastReq = REQUEST_TIMESTAMPS.get(attachmentId);
        if (lastReq != null && now - lastReq < 3500) {
            return; // Request cooldown to avoid spam
        }
        REQUEST_TIMESTAMPS.put(attachmentId, now);
        if (tryLoadSingleplayerAttachment(attachmentId)) {
            return;
        }
        if (class_310.method_1551().method_1562() != null) {
            ClientChatNetwork.requestAttachment(attachmentId);
        }
    }

    /**
     * Message overload: ignores a null message or a blank attachment id, then defers to the id
     * version.
     */
    private static void requestAttachment(ChatMessage message) {
        if (message == null || message.attachmentId == null || message.attachmentId.isBlank()) {
            return;
        }
        requestAttachment(message.attachmentId);
    }

    public static void acceptAttachment(String id, byte[] bytes) {
        if (id == null || bytes == null || bytes.length == 0) return;
        // Ids starting with "voice-" or ending in ".wav" are kept as raw audio and never turned
        // into a texture.
        if (id.startsWith("voice-") || id.endsWith(".wav")) {
            AUDIO_ATTACHMENTS.put(id, bytes);
            FAILED_ATTACHMENTS.remove(id);
            return;
        }
        try {
            class_2960 tex = ClientChatNetworkTexture.attachment(id, bytes);
            // A null texture stores nothing and does not mark the id failed, so it can be
            // requested again after the cooldown.
            if (tex != null) {
                ATTACHMENTS.put(id, tex);
                FAILED_ATTACHMENTS.remove(id);
            }
        } catch (Throwable t) {
            FAILED_ATTACHMENTS.add(id);
        }
    }

    public static boolean isAttachmentFailed(String id) {
        return FAILED_ATTACHMENTS.contains(id);
    }

    public static class_2960 texture(String attachmentId) {
        return ATTACHMENTS.get(attachmentId);
    }

    public static byte[] audioData(String attachmentId) {
        return AUDIO_ATTACHMENTS.get(attachmentId);
    }

    public static boolean isBlocked(String id) {
        return blockedIds.contains(id);
    }

    public static List<ClientSnapshot.PendingInvite> pendingInvites() {
        return pendingInvites;
    }

    public static Map<String, String> playerNames() {
        return playerNames;
    }

    /**
     * Returns a name from the snapshot's map first. Otherwise it parses the string as a UUID and
     * asks method_2871 on method_1562's result, caching any name found in playerNames; the next
     * snapshot replaces that map. A string that is not a valid UUID throws, is caught, and gives
     * null.
     */
    public static String playerName(String uuid) {
        if (uuid == null) {
            return null;
        }
        if (playerNames.containsKey(uuid)) {
            return playerNames.get(uuid);
        }
        if (class_310.method_1551().method_1562() != null) {
            try {
                UUID u = UUID.fromString(uuid);
                class_640 info = class_310.method_1551().method_1562().method_2871(u);
                if (info != null && info.method_2966() != null) {
                    String name = info.method_2966().name();
                    playerNames.put(uuid, name);
                    return name;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Linear search over the active channel's messages only; returns null when the id is not found
     * there.
     */
    public static ChatMessage message(String id) {
        for (ChatMessage m : messages()) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Resets both counters for the active channel only; other channels keep their badges.
     */
    public static void markViewed() {
        ClientSnapshot.Channel channel = CHANNELS.get(active);
        if (channel != null) {
            channel.unread = 0;
            channel.mentions = 0;
        }
    }

    /**
     * Empties the active list in place, local messages included. The next snapshot or history page
     * fills it again with server messages.
     */
    public static void clearMessages() {
        if (CHANNELS.containsKey(active)) {
            CHANNELS.get(active).messages.clear();
        }
    }

    /**
     * Each call rewrites the whole config file through persist.
     */
    public static void setDraft(String value) {
        profileForPlayer().drafts.put(active, value);
        persist();
    }

    public static String draft() {
        return profileForPlayer().drafts.getOrDefault(active, "");
    }

    /**
     * Uses the first non-empty orphaned draft in insertion order and shows the channel's name if
     * it is still known, otherwise its id. Returns an empty string when there is none.
     */
    public static String orphanedDraftLabel() {
        Map.Entry<String, String> entry = profileForPlayer().orphanedDrafts.entrySet().stream()
                .filter(item -> item.getValue() != null && !item.getValue().isEmpty())
                .findFirst()
                .orElse(null);
        if (entry == null) {
            return "";
        }
        ClientSnapshot.Channel old = CHANNELS.get(entry.getKey());
        return old == null ? entry.getKey() : old.name;
    }

    /**
     * Appends the saved text to any existing input on a new line; for example, input "hi" plus
     * saved "old" gives "hi\nold". The orphan entry is then removed, and the combined input is
     * saved as the active channel's draft.
     */
    public static boolean restoreOrphanedDraft() {
        Profile profile = profileForPlayer();
        Map.Entry<String, String> entry = profile.orphanedDrafts.entrySet().stream()
                .filter(item -> item.getValue() != null && !item.getValue().isEmpty())
                .findFirst()
                .orElse(null);
        if (entry == null) {
            return false;
        }
        String current = NewChatClient.inputText();
        String saved = entry.getValue();
        NewChatClient.setInputText(current.isEmpty() ? saved : current + "\n" + saved);
        profile.orphanedDrafts.remove(entry.getKey());
        saveDraft();
        persist();
        return true;
    }

    /**
     * Stores value as the whole draft, exactly as setDraft does.
     */
    public static void appendDraft(String value) {
        setDraft(value);
    }

    /**
     * Ignores blank input and skips a line equal to the newest entry. Beyond 50 entries the oldest
     * is dropped; then browsing is ended and the channel's draft is emptied and persisted.
     */
    public static void addHistory(String value) {
        if (value.isBlank()) {
            return;
        }
        ArrayDeque<String> values = SENT_HISTORY.computeIfAbsent(active, key -> new ArrayDeque<>());
        if (!value.equals(values.peekLast())) {
            values.addLast(value);
        }
        while (values.size() > 50) {
            values.removeFirst();
        }
        HISTORY_CURSOR.remove(active);
        profileForPlayer().drafts.put(active, "");
        persist();
    }

    /**
     * The first call saves current into INPUT_BEFORE_HISTORY and starts the cursor at the size, so the first
     * step returns the newest entry. The cursor stops at 0: with history [a, b, c], four calls
     * return c, b, a, a. The deque is copied to a list for index access.
     */
    public static String previousHistoryEntry(String current) {
        ArrayDeque<String> values = SENT_HISTORY.computeIfAbsent(active, key -> new ArrayDeque<>());
        if (values.isEmpty()) {
            return current;
        }
        if (!HISTORY_CURSOR.containsKey(active)) {
            INPUT_BEFORE_HISTORY.put(active, current);
            HISTORY_CURSOR.put(active, values.size());
        }
        int cursor = Math.max(0, HISTORY_CURSOR.get(active) - 1);
        HISTORY_CURSOR.put(active, cursor);
        return new ArrayList<>(values).get(cursor);
    }

    /**
     * Steps toward newer entries; for example, from cursor 1 in [a, b, c] it returns c. One more
     * call ends browsing and returns the text saved when browsing began. When the user is not
     * browsing, current is returned unchanged.
     */
    public static String nextHistoryEntry(String current) {
        Integer cursor = HISTORY_CURSOR.get(active);
        if (cursor == null) {
            return current;
        }
        ArrayDeque<String> values = SENT_HISTORY.get(active);
        if (values != null && cursor < values.size() - 1) {
            cursor++;
            HISTORY_CURSOR.put(active, cursor);
            return new ArrayList<>(values).get(cursor);
        }
        HISTORY_CURSOR.remove(active);
        return INPUT_BEFORE_HISTORY.getOrDefault(active, "");
    }

    public static void resetHistoryCursor() {
        HISTORY_CURSOR.remove(active);
    }

    /**
     * One-shot read: the reply target is cleared as it is returned, so only one sent message uses
     * it.
     */
    public static String takeReplyTo() {
        String value = replyTo;
        replyTo = "";
        return value;
    }

    public static void setReplyTo(String id) {
        replyTo = id == null ? "" : id;
    }

    public static long lastMessageAt() {
        return lastMessageAt;
    }

    /**
     * Saves the live input box as the active channel's draft and persists it.
     */
    public static void saveDraft() {
        setDraft(NewChatClient.inputText());
    }

    public static void restoreDraft() {
        NewChatClient.setInputText(draft());
    }

    public static void loadConfig() {
        // configPath is set before reading, so a failed read is not retried by profileForPlayer or
        // persist.
        configPath = class_310.method_1551().field_1697.toPath().resolve("config/newchat-client.json");
        try {
            if (Files.exists(configPath)) {
                ConfigFile file = GSON.fromJson(Files.readString(configPath), ConfigFile.class);
                if (file != null && file.profiles != null) {
                    for (Profile prof : file.profiles.values()) {
                        if (prof != null) {
                            // Repairs loaded values: smoothAnimations is forced on unless
                            // reduceMotion is set, volumes of 0.01 or less go back to their
                            // defaults while the matching sound toggle is on, and a blank sound
                            // style becomes COZY_CHIMES.
                            if (!prof.reduceMotion) {
                                prof.smoothAnimations = true;
                            }
                            if (prof.soundVolume <= 0.01F && prof.soundEffects) {
                                prof.soundVolume = 0.75F;
                            }
                            if (prof.soundStyle == null || prof.soundStyle.isBlank()) {
                                prof.soundStyle = "COZY_CHIMES";
                            }
                            if (prof.typingVolume <= 0.01F && prof.typingSounds) {
                                prof.typingVolume = 0.55F;
                            }
                        }
                    }
                    // putAll replaces any in-memory profile with the same key and keeps the
                    // others.
                    PROFILES.putAll(file.profiles);
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Writes every stored profile, not just the current player's, and creates the config directory
     * when it is missing; IOExceptions are ignored.
     */
    public static void persist() {
        try {
            if (configPath == null) {
                loadConfig();
            }
            Files.createDirectories(configPath.getParent());
            ConfigFile file = new ConfigFile();
            file.profiles = PROFILES;
            Files.writeString(configPath, GSON.toJson(file), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Wrapper so the JSON file has a top-level "profiles" object mapping profile keys to Profile
     * fields.
     */
    private static final class ConfigFile {
        Map<String, Profile> profiles = new LinkedHashMap<>();
    }
}
