// Stand-in for Forge, the mod loader that hosts the mod: posted as the server stops.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
