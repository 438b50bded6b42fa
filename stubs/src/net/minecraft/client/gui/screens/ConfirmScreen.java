// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A question with a yes and a no button; the callback gets the answer. */
public class ConfirmScreen extends Screen {
    /** callback */
    protected final BooleanConsumer f_95649_;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton,
            Component noButton) {
        super(title);
        this.f_95649_ = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void m_7856_() {
        int lines = f_96547_.m_92923_(message, f_96543_ - 50).size();
        int y = Math.max(f_96544_ / 6 + 96, Math.min(f_96544_ - 24, lines * 9 + f_96544_ / 2));
        m_142416_(Button.m_253074_(yesButton, button -> f_95649_.accept(true))
                .m_252987_(f_96543_ / 2 - 155, y, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(noButton, button -> f_95649_.accept(false))
                .m_252987_(f_96543_ / 2 - 155 + 160, y, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 70, 0xFFFFFF);
        int y = 90;
        for (FormattedCharSequence line : f_96547_.m_92923_(message, f_96543_ - 50)) {
            graphics.m_280137_(f_96547_, line.text(), f_96543_ / 2, y, 0xFFFFFF);
            y += 9;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
