// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Draws nothing: it keeps every string drawn, in order, so the stand-in client can print a frame. */
public class GuiGraphics {
    private final List<String> strings = new ArrayList<>();

    /** drawString; returns the x after the text. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        if (text == null) {
            return 0;
        }
        strings.add(text);
        return x + font.m_92895_(text);
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        strings.add(text.getString());
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        strings.add(text);
    }

    /** fill */
    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** renderTooltip */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        strings.add(text.getString());
    }

    /** renderTooltip, one string per line */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        lines.forEach(line -> strings.add(line.text()));
    }

    /** The strings drawn so far. */
    public List<String> strings() {
        return List.copyOf(strings);
    }
}
