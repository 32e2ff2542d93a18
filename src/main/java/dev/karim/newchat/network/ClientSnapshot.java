/*
 * Plain mutable holder for one client's chat view: display settings, a map of player names,
 * blocked ids, pending group invites and a list of channels with their counters and messages. Its
 * defaults for mention mode, mention volume and compact window match those in PlayerData and
 * ServerData.
 */
package dev.karim.newchat.network;

import dev.karim.newchat.server.ChatMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClientSnapshot {
    /**
     * Starts on the channel id that ServerData.load always creates if it is absent.
     */
    public String activeChannel = "public";
    public boolean hidePublic;
    public boolean compact = true;
    public boolean gifsEnabled = true;
    public String mentionMode = "ALL";
    public float mentionVolume = 0.7F;
    public int compactWindowSeconds = 30;
    /**
     * LinkedHashMap keeps the entries in insertion order.
     */
    public Map<String, String> playerNames = new LinkedHashMap<>();
    public List<String> blockedIds = new ArrayList<>();
    public List<PendingInvite> pendingInvites = new ArrayList<>();
    public List<Channel> channels = new ArrayList<>();

    public static final class PendingInvite {
        public String groupId = "";
        public String groupName = "";
        public String inviterName = "";

        public PendingInvite() {
        }

        public PendingInvite(final String groupId, final String groupName, final String inviterName) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.inviterName = inviterName;
        }
    }

    public static final class Channel {
        public String id;
        public String name;
        public String iconType;
        public String iconValue;
        public String iconColor;
        public String discordDestination;
        public String ownerId = "";
        /**
         * Members here is a List, unlike the Set in ChatChannel, so it does not itself reject
         * duplicate ids.
         */
        public List<String> members = new ArrayList<>();
        public boolean open;
        public boolean publicChannel;
        public boolean isDm;
        public int unread;
        public int mentions;
        public List<ChatMessage> messages = new ArrayList<>();
    }
}
