/* Stand-in for Minecraft's network Connection: open until disconnected. */
package net.minecraft;

public class class_2535 {
    public boolean connected = true;

    public boolean method_10758() { return connected; }
}
