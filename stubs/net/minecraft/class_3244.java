/* Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server. */
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;
    public final class_2535 connection = new class_2535();
    public String disconnectReason;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    public boolean method_48106() { return connection.method_10758(); }

    /**
     * Sends no disconnect packet as the game does; it only records the reason.
     */
    public void method_52396(class_2561 reason) {
        disconnectReason = reason.method_10851();
        connection.connected = false;
        field_14140.received.add("[disconnected] " + disconnectReason);
    }
}
