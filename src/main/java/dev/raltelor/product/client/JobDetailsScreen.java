/*
 * Shows a scrollable, word-wrapped text report about one inventory entry and/or one conversion
 * job, with four buttons that open job output paths, a copy button and a back button. details()
 * assembles the paragraphs from the owner's controller, the optional inventory entry and the job
 * looked up by id. update(), called from m_86600_ and after every rebuild, re-wraps the rows only
 * when the joined text changes and enables each report button by whether its path exists. The
 * returning flag separates going back to the owner from closing the whole session.
 */
package dev.raltelor.product.client;

import dev.raltelor.converter.service.InventoryResult;
import dev.raltelor.product.controller.ConversionController;
import dev.raltelor.product.controller.JobPathKind;
import dev.raltelor.product.controller.JobView;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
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
public final class JobDetailsScreen extends Screen {
    /**
     * Parent screen that supplies the controller, path opening and the return/close handling.
     */
    private final ConversionScreen owner;
    private final Optional<UUID> jobId;
    private final Optional<InventoryResult.Entry> inventory;
    /**
     * Indexed by creation order in m_7856_: 0 compatibility report, 1 transformation log, 2
     * conversion report, 3 result folder; update() depends on that order.
     */
    private final List<Button> reportButtons = new ArrayList<>();
    private DetailList lines;
    /**
     * Last joined details text, so rows are rebuilt only when the content actually changes.
     */
    private String lastText = "";
    /**
     * Message passed back by openJobPath; when non-blank it replaces the help text in the footer.
     */
    private String notice = "";
    /**
     * Set only by m_7379_ so that m_7861_ can tell a back action from any other close.
     */
    private boolean returning;
    /**
     * Index of the focused child, recorded by m_6574_ and reused by m_7856_.
     */
    private int focusIndex;

    JobDetailsScreen(ConversionScreen owner, Optional<UUID> jobId,
            Optional<InventoryResult.Entry> inventory) {
        super(ConversionScreen.text("details_title"));
        this.owner = owner;
        this.jobId = jobId;
        this.inventory = inventory;
    }

    /**
     * Reference comparison, so it is true only for the exact owner instance.
     */
    boolean isOwnedBy(ConversionScreen screen) {
        return owner == screen;
    }

    @Override
    protected void m_7856_() {
        // Keeps the old list's scroll value so a rebuild does not jump back to the top.
        double scroll = lines == null ? 0.0 : lines.m_93517_();
        lines = m_142416_(new DetailList());
        lines.m_93507_(8);
        reportButtons.clear();
        int content = f_96543_ - 16;
        // Four buttons share the width minus three 4-pixel gaps; with f_96543_ 400, content is
        // 384, each button is (384 - 12) / 4 = 93 wide, at x 8, 101, 194 and 287.
        int buttonWidth = (content - 12) / 4;
        addReportButton("open_compatibility", JobPathKind.COMPATIBILITY_REPORT, 8, buttonWidth);
        addReportButton("open_transformations", JobPathKind.TRANSFORMATION_LOG, 8 + buttonWidth + 4,
                buttonWidth);
        addReportButton("open_conversion", JobPathKind.CONVERSION_REPORT, 8 + (buttonWidth + 4) * 2,
                buttonWidth);
        addReportButton("open_result", JobPathKind.RESULT_FOLDER, 8 + (buttonWidth + 4) * 3,
                buttonWidth);
        // The two bottom buttons split the content in half with a 4-pixel gap: with content 384
        // each is 190 wide, at x 8 and 202.
        m_142416_(Button.m_253074_(ConversionScreen.text("copy_paths"),
                button -> f_96541_.f_91068_.m_90911_(
                        String.join("\n", details()))).m_252987_(8, f_96544_ - 29,
                        (content - 4) / 2, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"),
                button -> m_7379_()).m_252987_(12 + (content - 4) / 2, f_96544_ - 29,
                        (content - 4) / 2, 20).m_253136_());
        // Clearing lastText forces update() to fill the new, empty list even when the text is
        // unchanged.
        lastText = "";
        update();
        lines.m_93410_(scroll);
        // Clamps the recorded focus index into the current child range, so a stale index still
        // focuses the last child.
        m_264313_(m_6702_().get(Math.max(0,
                Math.min(focusIndex, m_6702_().size() - 1))));
    }

    private void addReportButton(String key, JobPathKind kind, int x, int width) {
        // The click does nothing without a job id; otherwise the owner opens the path and reports
        // back through the notice callback.
        Button button = m_142416_(Button.m_253074_(ConversionScreen.text(key), ignored ->
                jobId.ifPresent(id -> owner.openJobPath(id, kind,
                        message -> notice = message)))
                .m_252987_(x, f_96544_ - 53, width, 20)
                .m_257505_(Tooltip.m_257550_(ConversionScreen.text(key + "_hint")))
                .m_253136_());
        reportButtons.add(button);
    }

    /**
     * Searches the controller's current job list each call, so the view follows job changes and
     * turns empty once the job is gone.
     */
    private Optional<JobView> job() {
        return jobId.flatMap(id -> owner.controller().jobs().stream()
                .filter(value -> value.id().equals(id)).findFirst());
    }

    @Override
    public void m_86600_() {
        update();
    }

    private void update() {
        List<String> details = details();
        String text = String.join("\n", details);
        if (!text.equals(lastText)) {
            lastText = text;
            lines.update(details);
        }
        Optional<JobView> value = job();
        // Each report button is enabled only while the job exists and exposes its path; the result
        // folder needs either a staged artifact or an installed path.
        reportButtons.get(0).f_93623_ = value.flatMap(JobView::compatibilityReport).isPresent();
        reportButtons.get(1).f_93623_ = value.flatMap(JobView::transformationLog).isPresent();
        reportButtons.get(2).f_93623_ = value.flatMap(JobView::conversionReport).isPresent();
        reportButtons.get(3).f_93623_ = value
                .filter(job -> job.artifact().isPresent() || job.installed().isPresent())
                .isPresent();
    }

    /**
     * Fixed lines come first and last; the global error, inventory entry and job blocks appear
     * only when present, and the list is returned as an unmodifiable copy.
     */
    private List<String> details() {
        List<String> text = new ArrayList<>();
        text.add(ConversionScreen.text("profile_limit").getString());
        owner.controller().globalError().ifPresent(error -> {
            text.add("SCREEN ERROR: " + safe(error.code()));
            text.add(safe(error.message()));
            text.add(safe(error.remediation()));
        });
        inventory.ifPresent(entry -> {
            text.add("FILE: " + safe(entry.path().getFileName().toString()));
            text.add("PATH: " + safe(entry.path().toString()));
            text.add("MODS: " + ConversionScreen.identities(entry));
            // Only the first eight mod names are listed, to keep long jars from flooding the
            // report.
            entry.mods().stream().limit(8).forEach(mod ->
                    text.add("NAME: " + safe(mod.displayName())));
            text.add(ConversionScreen.inventoryText(
                    ConversionController.classify(entry)).getString());
            text.add("SOURCE: " + entry.sourceProfile());
            text.add("COMPLEXITY: " + entry.complexity() + " / RISK SCORE: "
                    + entry.riskScore());
            entry.fingerprint().ifPresent(fingerprint -> {
                text.add("SIZE: " + fingerprint.sizeBytes() + " bytes");
                text.add("SHA-256: " + fingerprint.sha256());
            });
            entry.error().ifPresent(error -> {
                text.add(error.code() + ": " + safe(error.message()));
                text.add(safe(error.remediation()));
            });
        });
        job().ifPresent(job -> {
            text.add("JOB: " + job.id());
            text.add("FILE: " + safe(job.displayName()));
            text.add("INPUT: " + safe(job.input().toString()));
            text.add(Component.m_237115_(job.summaryKey()).getString());
            job.progress().ifPresent(progress -> {
                // A negative total prints as unknown: completed 3 with total -1 gives "3/?", and
                // total 10 gives "3/10".
                text.add("STAGE: " + progress.stage() + " " + progress.completed()
                        + (progress.total() < 0 ? "/?" : "/" + progress.total()));
                text.add(safe(progress.detail()));
            });
            job.error().ifPresent(error -> {
                text.add(error.code() + ": " + safe(error.message()));
                text.add(safe(error.remediation()));
            });
            addPath(text, "STAGED JAR", job.artifact());
            addPath(text, "COMPATIBILITY REPORT", job.compatibilityReport());
            addPath(text, "TRANSFORMATION LOG", job.transformationLog());
            addPath(text, "CONVERSION REPORT", job.conversionReport());
            addPath(text, "INSTALLED FOR NEXT LAUNCH", job.installed());
        });
        // An id that no longer matches a job means the controller no longer holds it, so an
        // explanatory line is added in place of the job block.
        if (jobId.isPresent() && job().isEmpty()) {
            text.add(ConversionScreen.text("job_not_retained").getString());
        }
        text.add(ConversionScreen.text("risk_not_percentage").getString());
        text.add(ConversionScreen.text("restart_manual").getString());
        return List.copyOf(text);
    }

    private static void addPath(List<String> text, String label, Optional<Path> path) {
        path.ifPresent(value -> text.add(label + ": " + safe(value.toString())));
    }

    private static String safe(String text) {
        return ConversionScreen.safe(text);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // Records which child has focus before the superclass handles the new size, so the rebuild
        // can restore it.
        focusIndex = m_6702_().indexOf(m_7222_());
        super.m_6574_(minecraft, width, height);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, 0xFFFFFF);
        graphics.m_280509_(8, 26, f_96543_ - 8, f_96544_ - 59, 0x88000000);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The footer is trimmed to the width minus 16 so long notices stay on one line.
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(notice.isBlank()
                ? ConversionScreen.text("details_help").getString() : safe(notice), f_96543_ - 16),
                8, f_96544_ - 8, 0xBBBBBB);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Page and Home/End keys scroll only while the detail list has focus; other keys and other
        // children fall through to the default handling.
        if (m_7222_() == lines) {
            if (key == GLFW.GLFW_KEY_PAGE_DOWN || key == GLFW.GLFW_KEY_PAGE_UP) {
                // A page is the height minus 100: with f_96544_ 300, each press moves the scroll
                // value by 200 in either direction.
                lines.m_93410_(lines.m_93517_()
                        + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * (f_96544_ - 100));
                return true;
            }
            if (key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                lines.m_93410_(key == GLFW.GLFW_KEY_HOME ? 0.0 : lines.m_93518_());
                return true;
            }
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // The flag must be set before returning to the owner, because leaving this screen runs
        // m_7861_, which would otherwise close the session.
        returning = true;
        owner.returnFromChild();
    }

    @Override
    public void m_7861_() {
        // Any exit other than back ends the owner's session.
        if (!returning) owner.closeSession();
    }

    @OnlyIn(Dist.CLIENT)
    private final class DetailList extends ObjectSelectionList<DetailLine> {
        private DetailList() {
            super(JobDetailsScreen.this.f_96541_, JobDetailsScreen.this.f_96543_ - 16,
                    JobDetailsScreen.this.f_96544_, 26, JobDetailsScreen.this.f_96544_ - 59, 12);
            m_93488_(false);
            m_93496_(false);
        }

        @Override
        public int m_5759_() {
            // Row width is 14 less than the list value f_93388_.
            return f_93388_ - 14;
        }

        @Override
        protected int m_5756_() {
            return getRight() - 6;
        }

        private void update(List<String> paragraphs) {
            // Scroll, selected row index and focus are captured first because the rows are cleared
            // below.
            double scroll = m_93517_();
            int selectedIndex = m_6702_().indexOf(m_93511_());
            boolean hadFocus = m_7222_() != null;
            m_7522_(null);
            m_93516_();
            m_6987_(null);
            int count = 0;
            // Wrap each paragraph into rows that fit the list, at most 256 rows in total.
            for (String paragraph : paragraphs) {
                String remaining = safe(paragraph);
                while (!remaining.isEmpty() && count < 256) {
                    // Wrapping width never drops below 30, even on a very narrow list.
                    String line = f_96547_.m_92834_(remaining, Math.max(30,
                            m_5759_() - 10));
                    // An empty wrapped piece means no further character fits, so the loop stops
                    // instead of repeating forever.
                    if (line.isEmpty()) break;
                    m_7085_(new DetailLine(line));
                    remaining = remaining.substring(line.length());
                    count++;
                }
                // Stops the outer loop too once the 256-row cap is reached, dropping all later
                // paragraphs.
                if (count >= 256) break;
            }
            if (selectedIndex >= 0 && !m_6702_().isEmpty()) {
                // The old index is clamped to the new row count: if row 40 was selected and only
                // 30 rows remain, row 29 is selected.
                DetailLine selection = m_6702_().get(Math.min(selectedIndex, m_6702_().size() - 1));
                m_6987_(selection);
                // Focus is given back only if the list had a focused child before clearing.
                if (hadFocus) m_7522_(selection);
            }
            m_93410_(scroll);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private final class DetailLine extends ObjectSelectionList.Entry<DetailLine> {
        private final String text;

        private DetailLine(String text) {
            this.text = text;
        }

        @Override
        public Component m_142172_() {
            return Component.m_237113_(text);
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int y, int x, int rowWidth,
                int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.m_280488_(f_96547_, text, x + 3, y + 2, 0xDDDDDD);
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            // Only the primary mouse button selects a row; other buttons are left unhandled.
            if (button != 0) return false;
            lines.m_7522_(this);
            return true;
        }
    }
}
