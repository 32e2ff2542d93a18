/*
 * Holds all persistent chat server state as one JSON document, newchat-data.json, in the directory
 * returned by method_27050, plus a static current instance. load reads the file with Gson and
 * falls back to a fresh instance when data is missing, empty or unreadable. It then replaces null
 * collections, enforces the screenshot byte floor and ensures a repeat secret and a public
 * channel, before saving and publishing the result. player creates or refreshes per-player
 * entries, save rewrites the file, and clear saves before dropping the instance.
 */
package dev.karim.newchat.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerData {
    private static final Logger LOGGER = LoggerFactory.getLogger("NewChat");
    /**
     * Pretty printing writes multi-line JSON; transient fields such as file are left out.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set by load, returned by get and reset to null by clear; nothing else assigns it.
     */
    private static ServerData current;

    public Map<String, ChatChannel> channels = new LinkedHashMap<>();
    public Map<String, PlayerData> players = new LinkedHashMap<>();
    public Map<String, MuteEntry> mutes = new LinkedHashMap<>();
    public Map<String, MuteEntry> discordMutes = new LinkedHashMap<>();
    public Map<String, Map<String, DisplayRole>> displayRoles = new LinkedHashMap<>();
    public List<ModerationEntry> moderation = new ArrayList<>();
    public List<ReportEntry> reports = new ArrayList<>();
    public List<String> maskedWords = new ArrayList<>();
    public Map<String, Long> screenshotCooldowns = new LinkedHashMap<>();
    public Map<String, AttachmentEntry> attachments = new LinkedHashMap<>();
    public Map<String, String> messageEvidence = new LinkedHashMap<>();
    public Map<String, String> discordAccountLinks = new LinkedHashMap<>();
    public Map<String, LinkChallenge> discordLinkChallenges = new LinkedHashMap<>();
    /**
     * Random per data file and persisted, so it stays the same across restarts; load regenerates
     * it only when it is missing or blank.
     */
    public String repeatSecret = UUID.randomUUID().toString();
    public boolean publicEnabled = true;
    public boolean gifsEnabled = true;
    public int screenshotCooldownSeconds = 15;
    public int compactWindowSeconds = 30;
    /**
     * load raises any smaller stored value back to this amount, so it acts as a floor.
     */
    public int screenshotMaxBytes = 16777216;
    public int screenshotMaxWidth = 4096;
    public int screenshotMaxHeight = 4096;
    public long attachmentRetentionDays = 30L;
    public int textRateLimitMillis = 80;
    /**
     * The destination for save; it is transient, so it is not written into the JSON, and only load
     * sets it.
     */
    private transient Path file;

    public static final class PlayerData {
        public String lastName = "";
        public Map<String, Integer> unread = new LinkedHashMap<>();
        public Map<String, Integer> mentionUnread = new LinkedHashMap<>();
        public Map<String, Boolean> hidden = new LinkedHashMap<>();
        public Map<String, Boolean> compact = new LinkedHashMap<>();
        public String activeChannel = "";
        public boolean viewing;
        public String mentionMode = "ALL";
        public float mentionVolume = 0.7F;
        public List<String> blockedIds = new ArrayList<>();
        public List<String> friendIds = new ArrayList<>();
        public List<PendingInviteEntry> pendingInvites = new ArrayList<>();
    }

    public static final class PendingInviteEntry {
        public String groupId = "";
        public String groupName = "";
        public String inviterName = "";

        public PendingInviteEntry() {
        }

        public PendingInviteEntry(final String groupId, final String groupName, final String inviterName) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.inviterName = inviterName;
        }
    }

    public static final class MuteEntry {
        public String actorId;
        public String actorName;
        public String targetName;
        public String reason;
        public long expiresAt;
        public long createdAt;
    }

    public static final class DisplayRole {
        public String name = "";
        public String prefix = "";
        public String color = "#FFFFFF";
        public String gradientColor = "";
        public int priority;
    }

    public static final class LinkChallenge {
        public String playerId = "";
        public String playerName = "";
        public long expiresAt;
    }

    public static final class ModerationEntry {
        public String id;
        public String actorId;
        public String actorName;
        public String targetId;
        public String targetName;
        public String action;
        public String reason;
        public long timestamp;
    }

    public static final class ReportEntry {
        public String id;
        public String messageId;
        public String reporterId;
        public String reporterName;
        public String senderId;
        public String senderName;
        public String channelId;
        public String originalText;
        public String note;
        public String evidenceId;
        public String replyTo;
        public String discordMessageId = "";
        public String discordChannelId = "";
        public long messageTime;
        public long reportedAt;
        public boolean resolved;
        public boolean messageRemoved;
    }

    public static final class AttachmentEntry {
        public String id;
        public String channelId;
        public String ownerId;
        public String sha256;
        public String filename;
        public long createdAt;
        public int width;
        public int height;
        public int bytes;
    }

    /**
     * Static synchronized, so it shares the class lock with clear.
     */
    public static synchronized ServerData load(final MinecraftServer server) {
        final Path root = server.method_27050(class_5218.field_24188);
        final Path path = root.resolve("newchat-data.json");
        // This default keeps file set when no JSON exists; it is set again after the try because a
        // parsed or replacement instance is a new object.
        ServerData data = new ServerData();
        data.file = path;
        try {
            if (Files.exists(path)) {
                // Gson returns null for an empty file, which is handled just below. Fields absent
                // from the JSON keep their initializer values because the implicit no-argument
                // constructor runs.
                data = GSON.fromJson(Files.readString(path), ServerData.class);
            }
            if (data == null) {
                data = new ServerData();
            }
        } catch (final IOException | JsonParseException ex) {
            LOGGER.error("Could not read NewChat data at {}; starting with safe defaults", path, ex);
            data = new ServerData();
            // The unreadable file is moved aside, so saving the defaults cannot erase it.
            try {
                Files.move(path, path.resolveSibling("newchat-data.json.broken-" + System.currentTimeMillis()));
            } catch (final IOException moveFailure) {
                LOGGER.error("Could not move the unreadable NewChat data aside", moveFailure);
            }
        }

        data.file = path;
        // A stored value below the default, such as 1048576, is raised to 16777216; larger values
        // are kept.
        if (data.screenshotMaxBytes < 16777216) {
            data.screenshotMaxBytes = 16777216;
        }
        // An explicit JSON null overwrites a field's initializer, so each null collection is
        // replaced with an empty one.
        if (data.channels == null) {
            data.channels = new LinkedHashMap<>();
        }
        if (data.players == null) {
            data.players = new LinkedHashMap<>();
        }
        if (data.mutes == null) {
            data.mutes = new LinkedHashMap<>();
        }
        if (data.discordMutes == null) {
            data.discordMutes = new LinkedHashMap<>();
        }
        if (data.displayRoles == null) {
            data.displayRoles = new LinkedHashMap<>();
        }
        if (data.moderation == null) {
            data.moderation = new ArrayList<>();
        }
        if (data.reports == null) {
            data.reports = new ArrayList<>();
        }
        if (data.maskedWords == null) {
            data.maskedWords = new ArrayList<>();
        }
        if (data.screenshotCooldowns == null) {
            data.screenshotCooldowns = new LinkedHashMap<>();
        }
        if (data.attachments == null) {
            data.attachments = new LinkedHashMap<>();
        }
        if (data.messageEvidence == null) {
            data.messageEvidence = new LinkedHashMap<>();
        }
        if (data.discordAccountLinks == null) {
            data.discordAccountLinks = new LinkedHashMap<>();
        }
        if (data.discordLinkChallenges == null) {
            data.discordLinkChallenges = new LinkedHashMap<>();
        }
        if (data.repeatSecret == null || data.repeatSecret.isBlank()) {
            data.repeatSecret = UUID.randomUUID().toString();
        }
        // Guarantees a public channel; an existing one keeps its stored name and members.
        data.channels.putIfAbsent("public", new ChatChannel("public", "Public"));
        // Published before saving, so get sees the new data even if the write fails.
        current = data;
        // Saving right away writes back the filled-in defaults and any new repeat secret.
        data.save();
        return data;
    }

    /**
     * Returns null before load and after clear.
     */
    public static ServerData get() {
        return current;
    }

    /**
     * Saves the outgoing instance first so that state held only in memory is written out.
     */
    public static synchronized void clear() {
        if (current != null) {
            current.save();
        }
        current = null;
    }

    public PlayerData player(final String id, final String name) {
        // The first call for an id creates an empty record; every call overwrites lastName, and
        // nothing is saved here.
        final PlayerData data = players.computeIfAbsent(id, key -> new PlayerData());
        data.lastName = name;
        return data;
    }

    public synchronized void save() {
        // An instance that load did not produce has no file and is never written.
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            // Rewrites the whole document each time; an IOException is logged, not thrown, so
            // callers cannot tell that the save failed.
            Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            LOGGER.error("Could not save NewChat data", ex);
        }
    }
}
