/*
 * Server-side channel record holding its identity, owner, open flag, icon settings, member ids and
 * message history.
 */
package dev.karim.newchat.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ChatChannel {
    public String id;
    public String name;
    public String ownerId;
    public boolean open;
    public String iconType = "initials";
    public String iconValue = "";
    public String iconColor = "#242424";
    /**
     * LinkedHashSet keeps member ids unique and in insertion order.
     */
    public Set<String> members = new LinkedHashSet<>();
    public List<ChatMessage> messages = new ArrayList<>();

    public ChatChannel() {
    }

    public ChatChannel(final String id, final String name) {
        this.id = id;
        this.name = name;
    }
}
