// Stand-in for Minecraft's chat text, part of the host: only what the mod calls.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** literal */
    static Component m_237113_(String text) {
        return () -> text;
    }
}
