/* Stand-in for Minecraft's built-in SoundEvents: the two vanilla sounds the mod plays. */
package net.minecraft;

public final class class_3417 {
    public static final class_6880<class_3414> field_34375 = new class_6880<>(class_3414.method_47908(class_2960.method_60656("block.amethyst_block.chime")));
    public static final class_3414 field_34376 = class_3414.method_47908(class_2960.method_60656("block.amethyst_block.hit"));

    private class_3417() {}
}
