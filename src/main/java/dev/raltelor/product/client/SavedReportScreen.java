/*
 * Reads one saved report of a chosen kind for a single job and shows it page by page. Picking a
 * kind asks the owner's controller to read it; reading stays true until a tick finds the
 * controller idle. The report is then taken only if its job id matches; otherwise a notice is
 * built from the global error code. The page text is wrapped into a scrolling list. Previous and
 * next move through the report's pages, and copy puts the current raw page on the clipboard. Back
 * cancels a pending read and returns to the history screen; any other removal closes the owner's
 * session.
 */
package dev.raltelor.product.client;

import dev.raltelor.converter.service.EngineError;
import dev.raltelor.product.history.SavedReport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class SavedReportScreen extends Screen {

    private final HistoryScreen owner;
    /**
     * Identifies the job whose reports are requested; a loaded report for another job is
     * discarded.
     */
    private final UUID job;
    /**
     * One button per report kind; they are enabled and disabled together.
     */
    private final List<Button> selectors = new ArrayList<>();
    private Lines lines;
    private Button previous;
    private Button next;
    private Button copy;
    private Button cancel;
    private SavedReport report;
    /**
     * Zero-based page within report; it is shown one-based.
     */
    private int page;
    private int focusIndex;
    /**
     * True from a successful read request until a tick sees the controller idle.
     */
    private boolean reading;
    private boolean returning;
    private String notice = "";

    SavedReportScreen(HistoryScreen owner, UUID job) {
        super(text("title"));
        this.owner = owner;
        this.job = job;
    }

    /**
     * Compares by identity, not equals.
     */
    boolean isOwnedBy(HistoryScreen screen) { return owner == screen; }

    private static Component text(String key, Object... arguments) {
        return Component.m_237110_("raltelor.saved_reports." + key, arguments);
    }

    @Override
    protected void m_7856_() {
        double scroll = lines == null ? 0 : lines.m_93517_();
        selectors.clear();
        // For a width of 324 each column is 100 wide with 4-pixel gaps: the selectors and the
        // previous, next and cancel buttons sit at x 8, 112 and 216.
        int width = (this.f_96543_ - 24) / 3;
        int index = 0;
        for (SavedReport.Kind kind : SavedReport.Kind.values()) {
            // index++ places the kinds in declaration order, one column each.
            selectors.add(m_142416_(Button.m_253074_(text(kind.name()), button -> read(kind))
                    .m_252987_(8 + (width + 4) * index++, 43, width, 20).m_253136_()));
        }
        lines = m_142416_(new Lines());
        lines.m_93507_(8);
        previous = m_142416_(Button.m_253074_(HistoryScreen.text("previous"), button -> changePage(-1))
                .m_252987_(8, this.f_96544_ - 54, width, 20).m_253136_());
        next = m_142416_(Button.m_253074_(HistoryScreen.text("next"), button -> changePage(1))
                .m_252987_(12 + width, this.f_96544_ - 54, width, 20).m_253136_());
        cancel = m_142416_(Button.m_253074_(ConversionScreen.text("cancel"), button -> {
            // The button only acts while this screen's read is pending.
            if (reading) notice = ConversionScreen.text(owner.controller().cancel()
                    ? "cancel_requested" : "cancel_unavailable").getString();
        }).m_252987_(16 + width * 2, this.f_96544_ - 54, width, 20).m_253136_());
        copy = m_142416_(Button.m_253074_(text("copy_page"), button -> {
            if (report != null) this.f_96541_.f_91068_.m_90911_(report.page(page));
        }).m_252987_(8, this.f_96544_ - 30, (this.f_96543_ - 20) / 2, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
                .m_252987_(12 + (this.f_96543_ - 20) / 2, this.f_96544_ - 30,
                        (this.f_96543_ - 20) / 2, 20).m_253136_());
        // showPage fills the new list before the old scroll offset is reapplied.
        showPage();
        update();
        lines.m_93410_(scroll);
        m_264313_(m_6702_().get(Math.max(0, Math.min(focusIndex, m_6702_().size() - 1))));
    }

    private void read(SavedReport.Kind kind) {
        // A second request while one is pending is ignored; a refused request shows "busy" and
        // keeps the current report.
        if (reading) return;
        if (!owner.controller().readSavedReport(job, kind)) {
            notice = text("busy").getString();
            return;
        }
        reading = true;
        report = null;
        page = 0;
        notice = text("reading").getString();
        showPage();
        update();
    }

    @Override
    public void m_86600_() { update(); }

    private void update() {
        // Completion is found by polling: the read counts as done once the controller is no longer
        // busy.
        if (reading && !owner.controller().snapshot().busy()) {
            reading = false;
            report = owner.controller().savedReport()
                    .filter(value -> value.jobId().equals(job)).orElse(null);
            if (report == null) {
                String code = owner.controller().globalError().map(EngineError::code)
                        .orElse("CANCELLED");
                // Maps the error code to a message group, e.g. "REPORT_CHANGED" gives "changed".
                // No global error counts as "CANCELLED", which falls to "retry".
                notice = text("error", code, text(switch (code) {
                    case "REPORT_INDEX_MISSING", "REPORT_NOT_RECORDED" -> "missing";
                    case "REPORT_HASH_MISMATCH", "REPORT_CHANGED" -> "changed";
                    case "REPORT_TOO_LARGE", "REPORT_TIME_LIMIT" -> "limit";
                    case "REPORT_JSON_INVALID", "REPORT_UTF8_INVALID", "REPORT_INDEX_INVALID",
                            "REPORT_INDEX_SCHEMA" -> "invalid";
                    default -> "retry";
                }).getString()).getString();
            } else {
                notice = text("hash_match").getString();
            }
            if (report != null && report.displaySanitized()) {
                notice += " | " + text("sanitized").getString();
            }
            showPage();
        }
        // Selectors are locked during this screen's read and while the controller is busy with
        // anything else.
        selectors.forEach(button -> button.f_93623_ = !reading && !owner.controller().snapshot().busy());
        previous.f_93623_ = report != null && page > 0;
        // With 3 pages, next is enabled on pages 0 and 1 and disabled on page 2.
        next.f_93623_ = report != null && page + 1 < report.pages();
        copy.f_93623_ = report != null;
        cancel.f_93623_ = reading && owner.controller().canCancel();
    }

    private void changePage(int delta) {
        if (report == null) return;
        // Clamped into range, e.g. page 2 of 3 plus 1 stays 2; with 0 pages the upper bound is -1
        // and the result is 0.
        page = Math.max(0, Math.min(report.pages() - 1, page + delta));
        showPage();
        // A new page starts at the top, after showPage has filled the list.
        lines.m_93410_(0);
        update();
    }

    private void showPage() {
        if (lines != null) {
            // Without a report the list shows the notice, or the "select" prompt if the notice is
            // blank.
            lines.update(report == null ? notice.isBlank() ? text("select").getString() : notice
                    : report.page(page));
        }
    }

    @Override
    public void m_6574_(Minecraft client, int width, int height) {
        // Captures the focused widget's index before the resize rebuild; -1 if nothing is focused.
        focusIndex = m_6702_().indexOf(m_7222_());
        super.m_6574_(client, width, height);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 7, 0xFFFFFF);
        graphics.m_280137_(this.f_96547_, this.f_96547_.m_92834_(text("warning").getString(),
                Math.max(20, this.f_96543_ - 16)), this.f_96543_ / 2, 21, 0xFFD2A0);
        // With a report, the status gives the one-based page number and page count followed by the
        // notice.
        String status = report == null ? notice : text("page", page + 1, report.pages()).getString()
                + " | " + notice;
        graphics.m_280488_(this.f_96547_, this.f_96547_.m_92834_(status, Math.max(20, this.f_96543_ - 16)),
                8, 67, 0xBBBBBB);
        if (!selectors.isEmpty()) {
            // The drawn status is cut to the screen width, so the first selector's tooltip carries
            // it in full, plus the report's hash.
            selectors.get(0).m_257544_(Tooltip.m_257550_(Component.m_237113_(status
                    + (report == null ? "" : " | SHA-256: " + report.sha256()))));
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (m_7222_() == lines && (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN)) {
            // Scrolls by the height minus 145, at least 12: height 240 gives 95 pixels.
            lines.m_93410_(lines.m_93517_() + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1)
                    * Math.max(12, this.f_96544_ - 145));
            return true;
        }
        if (m_7222_() == lines && (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END)) {
            lines.m_93410_(key == GLFW.GLFW_KEY_HOME ? 0 : lines.m_93518_());
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7379_() {
        // Back cancels only a pending read, then marks the return so the removal hook keeps the
        // session.
        if (reading) owner.controller().cancel();
        returning = true;
        owner.returnFromDetails();
    }

    @Override
    public void m_7861_() { if (!returning) owner.closeSession(); }

    @OnlyIn(Dist.CLIENT)
    private final class Lines extends ObjectSelectionList<Line> {
        private Lines() {
            super(SavedReportScreen.this.f_96541_, SavedReportScreen.this.f_96543_ - 16,
                    SavedReportScreen.this.f_96544_, 81, SavedReportScreen.this.f_96544_ - 60, 12);
            m_93488_(false);
            m_93496_(false);
        }
        @Override public int m_5759_() { return this.f_93388_ - 14; }
        @Override protected int m_5756_() { return this.getRight() - 6; }

        /**
         * Unlike the preparation list, this refill does not keep the scroll; callers set it
         * afterwards.
         */
        private void update(String content) {
            m_7522_(null);
            m_93516_();
            m_6987_(null);
            // Wraps each paragraph into rows that fit the list width.
            for (String paragraph : content.split("\n", -1)) {
                // Tabs become four spaces before the width measure.
                String remaining = paragraph.replace("\t", "    ");
                do {
                    String line = SavedReportScreen.this.f_96547_.m_92834_(remaining,
                            Math.max(20, m_5759_() - 10));
                    m_7085_(new Line(line));
                    // An empty cut ends the loop, so blank lines give one row and text too wide to
                    // fit cannot loop forever.
                    remaining = line.isEmpty() ? "" : remaining.substring(line.length());
                } while (!remaining.isEmpty());
            }
        }
    }

    /**
     * One wrapped row: drawn with a 3-pixel indent, narrated as its text, and selected (focusing
     * the list) on a left click.
     */
    @OnlyIn(Dist.CLIENT)
    private final class Line extends ObjectSelectionList.Entry<Line> {
        private final String value;
        private Line(String value) { this.value = value; }
        @Override public Component m_142172_() { return Component.m_237113_(value); }
        @Override public void m_6311_(GuiGraphics graphics, int index, int y, int x, int width,
                int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.m_280488_(SavedReportScreen.this.f_96547_, value, x + 3, y + 2, 0xDDDDDD);
        }
        @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (button != 0) return false;
            SavedReportScreen.this.lines.m_7522_(this);
            return true;
        }
    }
}
