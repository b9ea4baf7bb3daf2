// Stand-in for Minecraft's player, part of the host: only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    private final GameProfile profile = new GameProfile();

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }
}
