// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

/**
 * A scrolling column of entries between y0 and y1. Rows are itemHeight apart, start 4 pixels
 * below the top, and only rows within the bounds are drawn. No field here may share a name with
 * the screens' own fields, which the screens' inner lists read unqualified.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>>
        extends AbstractContainerEventHandler implements Renderable, NarratableEntry {
    /** minecraft */
    protected final Minecraft f_93386_;
    /** width */
    protected int f_93388_;
    private final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private int y0;
    private int y1;
    private int x0;
    private int x1;
    private double scrollAmount;
    private E selected;
    private E hovered;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93386_ = minecraft;
        this.f_93388_ = width;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
        this.x0 = 0;
        this.x1 = width;
    }

    /** setRenderBackground: the stand-in draws no background either way. */
    public void m_93488_(boolean renderBackground) {
    }

    /** setRenderTopAndBottom: the stand-in draws no borders either way. */
    public void m_93496_(boolean renderTopAndBottom) {
    }

    /** getRowWidth */
    public int m_5759_() {
        return 220;
    }

    /** getSelected */
    public E m_93511_() {
        return selected;
    }

    /** setSelected */
    public void m_6987_(E entry) {
        selected = entry;
    }

    /** getFocused */
    @Override
    @SuppressWarnings("unchecked")
    public E m_7222_() {
        return (E) super.m_7222_();
    }

    /** setFocused: focusing one of the entries also selects it. */
    @Override
    public void m_7522_(GuiEventListener listener) {
        super.m_7522_(listener);
        int index = children.indexOf(listener);
        if (index >= 0) {
            m_6987_(children.get(index));
        }
    }

    @Override
    public final List<E> m_6702_() {
        return children;
    }

    /** clearEntries */
    protected final void m_93516_() {
        children.clear();
        selected = null;
    }

    /** addEntry */
    protected int m_7085_(E entry) {
        entry.f_93521_ = this;
        children.add(entry);
        return children.size() - 1;
    }

    /** getHovered: the entry under the pointer at the last render. */
    protected final E m_168795_() {
        return hovered;
    }

    /** getScrollbarPosition */
    protected int m_5756_() {
        return f_93388_ / 2 + 124;
    }

    /** getScrollAmount */
    public double m_93517_() {
        return scrollAmount;
    }

    /** setScrollAmount, clamped between 0 and the maximum scroll. */
    public void m_93410_(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, m_93518_()));
    }

    /** getMaxScroll */
    public int m_93518_() {
        return Math.max(0, children.size() * itemHeight - (y1 - y0 - 4));
    }

    /** setLeftPos */
    public void m_93507_(int left) {
        x0 = left;
        x1 = left + f_93388_;
    }

    public int getTop() {
        return y0;
    }

    public int getBottom() {
        return y1;
    }

    public int getLeft() {
        return x0;
    }

    public int getRight() {
        return x1;
    }

    /** getRowLeft */
    public int getRowLeft() {
        return x0 + f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    /** getRowTop */
    public int getRowTop(int index) {
        return y0 + 4 - (int) scrollAmount + index * itemHeight;
    }

    /** The height the rows are drawn with. */
    public int getRowHeight() {
        return itemHeight - 4;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= y0 && mouseY <= y1 && mouseX >= x0 && mouseX <= x1;
    }

    /** A click on an entry that takes it moves the focus, and so the selection, to that entry. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) {
            return false;
        }
        E entry = entryAt(mouseX, mouseY);
        if (entry != null) {
            if (entry.m_6375_(mouseX, mouseY, button)) {
                m_7522_(entry);
                return true;
            }
            return false;
        }
        return button == 0;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(m_93517_() - delta * itemHeight / 2.0);
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = m_5953_(mouseX, mouseY) ? entryAt(mouseX, mouseY) : null;
        int left = getRowLeft();
        int width = m_5759_();
        for (int index = 0; index < children.size(); index++) {
            int top = getRowTop(index);
            if (top + itemHeight >= y0 && top <= y1) {
                E entry = children.get(index);
                entry.m_6311_(graphics, index, top, left, width, itemHeight - 4, mouseX, mouseY,
                        Objects.equals(hovered, entry), partialTick);
            }
        }
    }

    private E entryAt(double mouseX, double mouseY) {
        int half = m_5759_() / 2;
        int centre = x0 + f_93388_ / 2;
        int offset = (int) Math.floor(mouseY - y0) + (int) scrollAmount - 4;
        int index = offset / itemHeight;
        return mouseX < m_5756_() && mouseX >= centre - half && mouseX <= centre + half && offset >= 0
                && index < children.size() ? children.get(index) : null;
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /** list */
        AbstractSelectionList<E> f_93521_;

        /** render */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick);

        @Override
        public void m_93692_(boolean focused) {
        }

        /** Focused while it is its list's focused entry. */
        @Override
        public boolean m_93696_() {
            return f_93521_.m_7222_() == this;
        }
    }
}
