// Stand-in for Brigadier, Minecraft's command library: only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public interface Command<S> {
    /**
     * Brigadier's run also throws CommandSyntaxException; this one declares no exception.
     */
    int run(CommandContext<S> context);
}
