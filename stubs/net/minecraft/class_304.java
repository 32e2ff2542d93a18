/* Stand-in for Minecraft's KeyMapping: a named binding to one key, with its pressed state. */
package net.minecraft;

public class class_304 {
    private final String name;
    private final class_3675.class_306 key;
    private final String category;
    private boolean down;
    private int clicks;

    public class_304(String name, class_3675.class_307 type, int code, String category) {
        this.name = name;
        this.key = new class_3675.class_306(type, code);
        this.category = category;
    }

    public String name() { return name; }
    public String category() { return category; }
    public class_3675.class_306 method_1429() { return key; }

    public boolean method_1417(class_11908 event) {
        return key.method_1442() == class_3675.class_307.field_1668 && key.method_1444() == event.comp_4795();
    }

    public boolean method_1434() { return down; }

    public boolean method_1436() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** Called by the host's keyboard handling when the key goes down or up. */
    public void setDown(boolean value) {
        if (value && !down) clicks++;
        down = value;
    }
}
