// Stand-in for Brigadier, Minecraft's command library: only what the mod calls.
package com.mojang.brigadier.context;

public interface CommandContext<S> {
    S getSource();
}
