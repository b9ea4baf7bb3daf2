// Stand-in for Minecraft's command source, part of the host: who typed a command, and where its answers go.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Entity entity;
    private final MinecraftServer server;
    private final Consumer<String> output;

    public CommandSourceStack(int permissionLevel, Entity entity, MinecraftServer server, Consumer<String> output) {
        this.permissionLevel = permissionLevel;
        this.entity = entity;
        this.server = server;
        this.output = output;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept(message.getString());
    }

    /**
     * broadcastToAdmins is ignored here, while Minecraft can also relay the message to operators
     * when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }
}
