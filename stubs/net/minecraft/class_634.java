/* Stand-in for Minecraft's ClientPacketListener: the client's view of who is online. */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    public final Map<UUID, class_640> players = new LinkedHashMap<>();

    public class_640 method_2871(UUID id) { return players.get(id); }
}
