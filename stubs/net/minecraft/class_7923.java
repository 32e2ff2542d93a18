/* Stand-in for Minecraft's built-in registries: sound events, and a handful of items. */
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_3414> field_41172 = new class_2378<>();
    public static final class_2378<String> field_41178 = new class_2378<>();

    static {
        for (String item : new String[]{"stone", "dirt", "diamond", "emerald", "gold_ingot", "iron_ingot", "apple", "book", "paper", "compass", "clock", "diamond_sword", "player_head", "oak_sign"}) {
            class_2378.method_10230(field_41178, class_2960.method_60656(item), item);
        }
    }

    private class_7923() {}
}
