// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A box that a press toggles; the stand-in draws it as [x] or [ ]. */
public class Checkbox extends AbstractButton {
    private boolean selected;
    private final boolean showLabel;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected, boolean showLabel) {
        super(x, y, width, height, message);
        this.selected = selected;
        this.showLabel = showLabel;
    }

    @Override
    public void m_5691_() {
        selected = !selected;
    }

    /** selected */
    public boolean m_93840_() {
        return selected;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280488_(Minecraft.m_91087_().f_91062_, selected ? "[x]" : "[ ]", m_252754_(), m_252907_(), 0xE0E0E0);
        if (showLabel) {
            graphics.m_280488_(Minecraft.m_91087_().f_91062_, m_6035_().getString(), m_252754_() + 24, m_252907_(),
                    0xE0E0E0);
        }
    }
}
