/* Stand-in for Minecraft's PlayerInfo: a tab-list entry's profile. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_640(GameProfile method_2966) {
}
