// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** The stand-in font is fixed-width: every character is 6 pixels wide. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    /** width */
    public int m_92895_(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** plainSubstrByWidth: the longest prefix no wider than maxWidth; may be empty. */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** split: wraps at spaces (a longer word is cut) and at line breaks, into lines of maxWidth. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > chars) {
                int cut = rest.lastIndexOf(' ', chars);
                String line = cut > 0 ? rest.substring(0, cut) : rest.substring(0, chars);
                lines.add(() -> line);
                rest = cut > 0 ? rest.substring(cut + 1) : rest.substring(chars);
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }
}
