// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field; typing reaches it only while it is focused and editable. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setValue: cut to the maximum length, the cursor moves to the end. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94196_(value.length());
        changed();
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    /** getCursorPosition */
    public int m_94207_() {
        return cursorPos;
    }

    /** setCursorPosition, clamped to the text */
    public void m_94196_(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setResponder: called with the new value after every change. */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** tick: only the cursor blinks. */
    public void m_94120_() {
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        if (value.length() < maxLength) {
            value = value.substring(0, cursorPos) + codePoint + value.substring(cursorPos);
            m_94196_(cursorPos + 1);
            changed();
        }
        return true;
    }

    /** Backspace, delete, left, right, home and end. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 262 -> m_94196_(cursorPos + 1);
            case 263 -> m_94196_(cursorPos - 1);
            case 268 -> m_94196_(0);
            case 269 -> m_94196_(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty()) {
            if (hint != null && !m_93696_()) {
                graphics.m_280488_(font, hint.getString(), m_252754_() + 4, m_252907_() + (m_93694_() - 8) / 2, 0x707070);
            }
        } else {
            graphics.m_280488_(font, font.m_92834_(value, m_5711_() - 8), m_252754_() + 4,
                    m_252907_() + (m_93694_() - 8) / 2, editable ? 0xE0E0E0 : 0x707070);
        }
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && editable;
    }

    private void delete(int direction) {
        int other = Math.max(0, Math.min(value.length(), cursorPos + direction));
        int start = Math.min(cursorPos, other);
        int end = Math.max(cursorPos, other);
        if (start != end) {
            value = value.substring(0, start) + value.substring(end);
            m_94196_(start);
            changed();
        }
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }
}
