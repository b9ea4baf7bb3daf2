// Stand-in for Brigadier, Minecraft's command library: registers literal commands and runs a typed one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Walks the literals word by word; an unknown, incomplete or refused command is an error. */
    public int execute(String input, S source) {
        LiteralArgumentBuilder<S> node = root;
        for (String word : input.trim().split("\\s+")) {
            node = node.children.get(word);
            if (node == null || !node.requirement.test(source)) {
                // Brigadier throws CommandSyntaxException here; this stub throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            }
        }
        if (node.command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.command.run(() -> source);
    }
}
