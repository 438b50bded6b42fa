// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.util;

/** One laid-out line of text, ready to draw. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters of the line (a stand-in member: the game hands them to a sink). */
    String text();
}
