/*
 * One chat message with its sender's role styling, attachment and voice metadata, Discord mirror
 * ids and roles, reply and mention links, moderation flags, reactions and repeat counting.
 * DiscordRole and DiscordProfile are small value holders with display defaults.
 */
package dev.karim.newchat.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ChatMessage {
    public static final class DiscordRole {
        public String id = "";
        public String name = "";
        public String color = "#808080";
        /**
         * Position is stored as given; nothing here sorts roles by it.
         */
        public int position;

        public DiscordRole() {
        }

        public DiscordRole(final String id, final String name, final String color, final int position) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.position = position;
        }
    }

    public static final class DiscordProfile {
        public String displayName = "";
        public String color = "#FFFFFF";
        public String gradientColor = "";
        public String prefix = "";
        public String roleName = "";
        public int priority;
        public List<DiscordRole> roles = new ArrayList<>();
    }

    public String id;
    public String channelId;
    public String senderId;
    public String senderName;
    public String rolePrefix = "";
    public String roleColor = "#FFFFFF";
    public String roleGradientColor = "";
    public String roleName = "";
    public int rolePriority;
    /**
     * A message counts as coming from Minecraft unless source is changed.
     */
    public String source = "minecraft";
    public long createdAt;
    public String text;
    // Original text; transient, so it is never serialized.
    public transient String originalText;
    public String attachmentId;
    public String attachmentHash;
    public String attachmentType = "image";
    /**
     * Stays zero until a voice clip length is set.
     */
    public int voiceDurationSeconds = 0;
    public String repeatHash = "";
    public String discordMessageId = "";
    public String discordChannelId = "";
    public String discordDisplayName = "";
    public List<DiscordRole> discordRoles = new ArrayList<>();
    public int attachmentWidth;
    public int attachmentHeight;
    public String replyTo;
    public List<String> mentionIds = new ArrayList<>();
    public boolean edited;
    public boolean pinned;
    public boolean spoiler;
    public boolean deleted;
    public String deletedBy = "";
    /**
     * LinkedHashMap keeps reactions in insertion order when serialized.
     */
    public Map<String, String> reactions = new LinkedHashMap<>();
    public List<String> discordReactionSet = new ArrayList<>();
    /**
     * A fresh message counts as one occurrence; the full constructor sets lastRepeatedAt to
     * createdAt.
     */
    public int repeatCount = 1;
    public long lastRepeatedAt;

    public ChatMessage() {
    }

    public ChatMessage(final String id, final String channelId, final String senderId, final String senderName, final String text, final long createdAt) {
        this.id = id;
        this.channelId = channelId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.text = text;
        // Both text fields start equal here. Gson builds objects through the no-argument
        // constructor, which leaves originalText null, and it skips transient fields, so messages
        // read back from saved JSON have no originalText.
        originalText = text;
        this.createdAt = createdAt;
        lastRepeatedAt = createdAt;
    }

    /** Two copies of one message (same id) are equal, so a list can tell a message it already holds. */
    @Override
    public boolean equals(final Object other) {
        return other instanceof ChatMessage message && Objects.equals(id, message.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
