// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** Chat text: a literal or a translation key, followed by appended siblings. */
public interface Component extends FormattedText {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    /** translatable, with arguments for the %s of the translation */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }

    /** The text with every translation resolved in the current language. */
    @Override
    String getString();

    /** copy */
    MutableComponent m_6881_();

    /** getVisualOrderText */
    FormattedCharSequence m_7532_();
}
