// Stand-in for Mojang's authlib, part of the Minecraft host: a player's identity.
package com.mojang.authlib;

/**
 * Equal only to itself here; authlib's profiles compare by id and name.
 */
public class GameProfile {
}
