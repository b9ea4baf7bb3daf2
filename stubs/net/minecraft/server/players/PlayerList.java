// Stand-in for Minecraft's player list, part of the host: only what the mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;

public class PlayerList {
    public final Set<GameProfile> ops = new HashSet<>();

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile);
    }
}
