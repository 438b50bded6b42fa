/*
 * Shows either one job's receipts or whole-snapshot diagnostics as a scrollable list of wrapped
 * text lines, opened from an owning HistoryScreen. paragraphs() builds the text: fixed warnings,
 * an ordering hint when a job is present, then one "label: value" line per HistoryPresentation
 * field. update() feeds that text to the Lines list, which wraps it to the list width, and also
 * enables the paging buttons. receiptIndex picks the receipt shown, and the paging buttons move
 * it. m_7861_ calls the owner's closeSession unless m_7379_ has first set returning and handed
 * control back to the owner.
 */
package dev.raltelor.product.client;

import dev.raltelor.product.history.HistoryPresentation;
import dev.raltelor.product.history.JobHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/** Complete receipt and aggregate diagnostics with a line-granularity selection model. */
@OnlyIn(Dist.CLIENT)
public final class HistoryDetailsScreen extends Screen {
    private final HistoryScreen owner;
    private final JobHistory snapshot;
    /**
     * Empty means diagnostics mode; the title, the paging button states and paragraphs() all
     * branch on it.
     */
    private final Optional<JobHistory.Job> job;
    private Lines lines;
    private Button previous;
    private Button next;
    /**
     * Kept within 0..receipts-1 by page(), and stays 0 when there is no job or no receipts.
     */
    private int receiptIndex;
    /**
     * Captured in m_6574_ before the widgets are rebuilt, so m_7856_ can put focus back on the
     * child at the same position.
     */
    private int focusIndex;
    /**
     * Set only by m_7379_, so that m_7861_ can tell a return to the owner from any other exit.
     */
    private boolean returning;

    HistoryDetailsScreen(HistoryScreen owner, JobHistory snapshot, Optional<JobHistory.Job> job) {
        super(HistoryScreen.text(job.isPresent() ? "receipt_title" : "diagnostics"));
        this.owner = owner;
        this.snapshot = snapshot;
        this.job = job;
    }

    boolean isOwnedBy(HistoryScreen screen) {
        return owner == screen;
    }

    @Override
    protected void m_7856_() {
        // The old list's offset is read before the list is replaced, so a rebuild keeps the
        // reading position; on the first call there is no list yet and it starts at 0.
        double scroll = lines == null ? 0 : lines.m_93517_();
        lines = m_142416_(new Lines());
        lines.m_93507_(8);
        // Two equal columns with 8-pixel margins and a 4-pixel gap: at width 320, half is 150, so
        // the right column starts at 162 and ends at 312.
        int half = (f_96543_ - 20) / 2;
        previous = m_142416_(
                        Button.m_253074_(HistoryScreen.text("previous"), button -> page(-1))
                                .m_252987_(8, f_96544_ - 54, half, 20)
                                .m_253136_());
        next = m_142416_(
                        Button.m_253074_(HistoryScreen.text("next"), button -> page(1))
                                .m_252987_(12 + half, f_96544_ - 54, half, 20)
                                .m_253136_());
        m_142416_(
                Button.m_253074_(HistoryScreen.text("copy"),
                                button -> f_96541_.f_91068_.m_90911_(String.join("\n", paragraphs())))
                        .m_252987_(8, f_96544_ - 30, half, 20)
                        .m_253136_());
        m_142416_(
                Button.m_253074_(net.minecraft.network.chat.Component.m_237115_("gui.back"), button -> m_7379_())
                        .m_252987_(12 + half, f_96544_ - 30, half, 20)
                        .m_253136_());
        // update() must run after previous and next exist because it sets their flags, and the
        // offset is reapplied only afterwards because update() refills the list.
        update();
        lines.m_93410_(scroll);
        // Clamps the saved position into the child list: with focusIndex 7 and five children,
        // index 4 gets focus, and a -1 from indexOf becomes 0.
        m_264313_(m_6702_().get(Math.max(0, Math.min(focusIndex, m_6702_().size() - 1))));
    }

    private void page(int movement) {
        int receipts = job.map(value -> value.receipts().size()).orElse(0);
        // With 3 receipts and receiptIndex 2, page(1) gives min(2, 3) = 2 and stays put; with no
        // job, receipts is 0 and the upper bound is max(0, -1) = 0.
        receiptIndex = Math.max(0, Math.min(Math.max(0, receipts - 1), receiptIndex + movement));
        update();
        // A page change returns to the top, unlike a rebuild, which keeps the offset.
        lines.m_93410_(0);
    }

    private void update() {
        previous.f_93623_ = job.isPresent() && receiptIndex > 0;
        // Enabled only while another receipt follows the current one.
        next.f_93623_ = job.isPresent() && receiptIndex + 1 < job.get().receipts().size();
        lines.update(paragraphs());
    }

    private List<String> paragraphs() {
        List<String> result = new ArrayList<>();
        result.add(HistoryScreen.text("warning").getString());
        result.add(HistoryScreen.text("details_warning").getString());
        result.add(HistoryScreen.text("inert_paths").getString());
        result.add(HistoryScreen.text("snapshot_warning").getString());
        if (job.isPresent()) {
            result.add(HistoryScreen.text("ordering_hint").getString());
        }
        // A job with receipts shows the receipt at receiptIndex; a missing job or one with no
        // receipts falls back to the snapshot diagnostics.
        List<HistoryPresentation.Field> fields = job.filter(value -> !value.receipts().isEmpty())
                .map(value -> HistoryPresentation.receipt(value, receiptIndex))
                .orElseGet(() -> HistoryPresentation.diagnostics(snapshot));
        for (var field : fields) {
            result.add(HistoryScreen.text("field." + field.key()).getString()
                    + ": " + field.value());
        }
        // Returns an unmodifiable copy, which both the list and the copy button consume.
        return List.copyOf(result);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // Records the focused child's position before super.m_6574_ runs, or -1 when nothing is
        // focused.
        focusIndex = m_6702_().indexOf(m_7222_());
        super.m_6574_(minecraft, width, height);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFFF);
        // The backdrop spans the same vertical range (26 to height minus 60) that Lines is given.
        graphics.m_280509_(8, 26, f_96543_ - 8, f_96544_ - 60, 0x88000000);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (m_7222_() == lines) {
            // Page Down scrolls forward and Page Up back by one page of the screen height minus 100, but
            // never less than 12.
            if (key == GLFW.GLFW_KEY_PAGE_DOWN || key == GLFW.GLFW_KEY_PAGE_UP) {
                lines.m_93410_(
                        lines.m_93517_() + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * Math.max(12, f_96544_ - 100));
                return true;
            }
            // Home jumps to offset 0 and End to m_93518_.
            if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                lines.m_93410_(key == GLFW.GLFW_KEY_HOME ? 0 : lines.m_93518_());
                return true;
            }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7379_() {
        // Set before the owner switches screens, so the m_7861_ check sees it and leaves the
        // session open.
        returning = true;
        owner.returnFromDetails();
    }

    @Override
    public void m_7861_() {
        if (!returning) {
            owner.closeSession();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private final class Lines extends ObjectSelectionList<Line> {
        private Lines() {
            super(
                    HistoryDetailsScreen.this.f_96541_,
                    HistoryDetailsScreen.this.f_96543_ - 16,
                    HistoryDetailsScreen.this.f_96544_,
                    26,
                    HistoryDetailsScreen.this.f_96544_ - 60,
                    12);
            m_93488_(false);
            m_93496_(false);
        }

        @Override
        public int m_5759_() {
            // Row width is derived from f_93388_ less 14, and the wrapping in update() uses this
            // width less another 10.
            return f_93388_ - 14;
        }

        @Override
        protected int m_5756_() {
            return getRight() - 6;
        }

        private void update(List<String> paragraphs) {
            // Clears the current line and all entries before refilling, so no stale line stays
            // marked after paging or a rebuild.
            m_7522_(null);
            m_93516_();
            m_6987_(null);
            int count = 0;
            for (String paragraph : paragraphs) {
                String remaining = paragraph;
                while (!remaining.isEmpty()) {
                    // Caps output at 2048 wrapped lines across all paragraphs and then appends one
                    // display_limit line, so the list holds at most 2049 entries; empty paragraphs
                    // add nothing.
                    if (count++ >= 2048) {
                        m_7085_(new Line(HistoryScreen.text("display_limit").getString()));
                        return;
                    }
                    String line = HistoryDetailsScreen.this
                            .f_96547_
                            .m_92834_(remaining, Math.max(30, m_5759_() - 10));
                    // An empty prefix means not even one character fits, and stopping here keeps
                    // the loop from repeating forever on the same text.
                    if (line.isEmpty()) {
                        m_7085_(new Line(
                                HistoryScreen.text("display_limit").getString()));
                        return;
                    }
                    m_7085_(new Line(line));
                    remaining = remaining.substring(line.length());
                }
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    private final class Line extends ObjectSelectionList.Entry<Line> {
        private final String value;

        private Line(String value) {
            this.value = value;
        }

        @Override
        public net.minecraft.network.chat.Component m_142172_() {
            return net.minecraft.network.chat.Component.m_237113_(value);
        }

        @Override
        public void m_6311_(
                GuiGraphics graphics,
                int row,
                int top,
                int left,
                int width,
                int height,
                int mouseX,
                int mouseY,
                boolean hovered,
                float partialTicks) {
            // The text is drawn inset 3 pixels from the left and 2 from the top of the row.
            graphics.m_280488_(HistoryDetailsScreen.this.f_96547_, value, left + 3, top + 2, 0xDDDDDD);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Only button 0 selects a line; any other button is left unhandled.
            if (button != 0) {
                return false;
            }
            // Marks this line through the same list call that update() makes with null to clear
            // the mark.
            HistoryDetailsScreen.this.lines.m_7522_(this);
            return true;
        }
    }
}
