/* Stand-in for Minecraft's Player: a profile and whether it sleeps. */
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public abstract class class_1657 {
    private final GameProfile profile;
    public boolean sleeping;

    protected class_1657(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_7334() { return profile; }
    public UUID method_5667() { return profile.id(); }
    public String method_5845() { return profile.id().toString(); }
    /**
     * A plain flag here; the game checks for a sleeping position.
     */
    public boolean method_6113() { return sleeping; }
}
