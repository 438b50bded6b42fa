// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.network.chat;

/** Text that can be laid out; this stand-in carries it as a plain string. */
public interface FormattedText {
    String getString();
}
