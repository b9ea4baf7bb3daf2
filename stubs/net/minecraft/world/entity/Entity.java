// Stand-in for Minecraft's entity, part of the host.
package net.minecraft.world.entity;

public class Entity {
}
