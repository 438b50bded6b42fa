/*
 * Shows a scrollable list of rows built from RowModel values, each drawing four text lines and,
 * when checkable, a checkbox. rows rebuilds every row from new models and reselects the one whose
 * key matches, while the rebuilding flag keeps the m_6987_ override from firing the select
 * callback. Rows run the model's activate callback on a left click in the checkbox column or on
 * Space or Enter, and m_142172_ joins the model text with a translated state key.
 */
package dev.raltelor.product.client;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class ConversionEntryList extends ObjectSelectionList<ConversionEntryList.Row> {
    /**
     * True only while rows runs, so rebuilt selections never reach a model's select callback.
     */
    private boolean rebuilding;

    /**
     * key is compared with equals on the selected key, so it must not be null.
     */
    public record RowModel(String key, String title, String subtitle, String detail, String fingerprint,
            boolean checkable, boolean checked, boolean enabled, int color,
            Runnable select, Runnable activate) {
    }

    public ConversionEntryList(Minecraft minecraft, int width, int height, int top, int bottom) {
        // A row height of 50 fits the four text lines drawn at offsets 3 to 39 from the row top.
        super(minecraft, width, height, top, bottom, 50);
        this.m_93488_(false);
        this.m_93496_(false);
    }

    @Override
    public int m_5759_() {
        return this.f_93388_ - 14;
    }

    @Override
    protected int m_5756_() {
        return this.getRight() - 6;
    }

    public Optional<Component> hoveredDescription() {
        return Optional.ofNullable(this.m_168795_()).map(Row::m_142172_);
    }

    public void rows(List<RowModel> models, String selectedKey) {
        // Scroll and focus are read before the rows are cleared, and the scroll is restored only
        // after the new rows exist.
        double previousScroll = this.m_93517_();
        boolean hadFocus = this.m_7222_() != null;
        this.rebuilding = true;
        this.m_7522_(null);
        this.m_93516_();
        Row selected = null;
        for (RowModel model : models) {
            Row row = new Row(model);
            this.m_7085_(row);
            // If several keys match, the last one wins; if none match, selected stays null.
            if (model.key().equals(selectedKey)) {
                selected = row;
            }
        }
        super.m_6987_(selected);
        // Focus is handed back only when a row held it before and a matching row exists.
        if (hadFocus && selected != null) {
            this.m_7522_(selected);
        }
        this.rebuilding = false;
        this.m_93410_(previousScroll);
    }

    @Override
    public void m_6987_(Row entry) {
        Row previous = this.m_93511_();
        super.m_6987_(entry);
        // Select runs only when the row actually changes outside a rebuild; choosing the same row
        // again or clearing the selection runs nothing.
        if (!this.rebuilding && entry != null && entry != previous) {
            entry.model.select().run();
        }
    }

    @OnlyIn(Dist.CLIENT)
    public final class Row extends ObjectSelectionList.Entry<ConversionEntryList.Row> {
        private final RowModel model;
        private final Checkbox checkbox;

        private Row(RowModel model) {
            this.model = model;
            this.checkbox = new Checkbox(0, 0, 20, 20, Component.m_237113_(model.title()),
                    model.checked(), false);
            this.checkbox.f_93623_ = model.enabled();
        }

        @Override
        public Component m_142172_() {
            // The checks run in order: a row that is not checkable always gets row_details, even
            // if disabled; a checkable, enabled, unchecked row gives raltelor.screen.unchecked.
            String state = !this.model.checkable() ? "row_details"
                    : !this.model.enabled() ? "ineligible"
                    : this.model.checked() ? "checked" : "unchecked";
            return Component.m_237113_(this.model.title() + ". " + this.model.subtitle() + ". "
                    + this.model.detail() + ". " + this.model.fingerprint() + ". ")
                    .m_7220_(Component.m_237115_("raltelor.screen." + state));
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Checkable rows shift text 25 past the 20-wide checkbox placed at the row's left
            // edge.
            int textLeft = left + (model.checkable() ? 25 : 4);
            if (model.checkable()) {
                checkbox.m_252865_(left);
                checkbox.m_253211_(top + 5);
                checkbox.m_93692_(m_93696_());
                checkbox.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
            // For example, a checkable row 200 wide leaves 200 - 25 - 7 = 168 for text, never less
            // than 20.
            int textWidth = Math.max(20, width - (textLeft - left) - 7);
            graphics.m_280488_(f_93386_.f_91062_, f_93386_.f_91062_.m_92834_(model.title(), textWidth),
                    textLeft, top + 3, model.color());
            graphics.m_280488_(f_93386_.f_91062_, f_93386_.f_91062_.m_92834_(model.subtitle(), textWidth),
                    textLeft, top + 15, 0xbbbbbb);
            graphics.m_280488_(f_93386_.f_91062_, f_93386_.f_91062_.m_92834_(model.detail(), textWidth),
                    textLeft, top + 27, 0xaaaaaa);
            graphics.m_280488_(f_93386_.f_91062_, f_93386_.f_91062_.m_92834_(model.fingerprint(), textWidth),
                    textLeft, top + 39, 0xaaaaaa);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Only the left button is handled; any other returns false.
            if (button != 0) {
                return false;
            }
            ConversionEntryList.this.m_7522_(this);
            // The checkbox x comes from the last render, so a click within 21 of the row's left
            // edge counts as a checkbox click.
            if (model.checkable() && model.enabled()
                    && mouseX < this.checkbox.m_252754_() + 21) {
                model.activate().run();
            }
            return true;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            if (keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
                return false;
            }
            // Rows that are not checkable always activate, checkable ones only when enabled, and
            // the key is consumed either way.
            if (!model.checkable() || model.enabled()) {
                model.activate().run();
            }
            return true;
        }
    }
}
