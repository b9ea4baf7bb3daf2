// Stand-in for Forge, the mod loader that hosts the mod: posted as the server starts.
package net.minecraftforge.event.server;

public class ServerStartingEvent {
}
