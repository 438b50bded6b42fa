/*
 * Lists the conversion jobs in the controller's current JobHistory, filtered by a search query,
 * and lets the user refresh, cancel a read, open diagnostics or a job's details, and open saved
 * reports. update() runs on every m_86600_ call and on each rebuild. It adopts a new history
 * object when the controller returns one, turns the end of a read into a notice, sets button
 * states, and rebuilds the row models when dirty. Child screens hold this screen as owner and come
 * back through returnFromDetails or owner.returnFromChild, and the navigating flag keeps m_7861_
 * from closing the session during those switches.
 */
package dev.raltelor.product.client;

import dev.raltelor.product.controller.ConversionController;
import dev.raltelor.product.history.HistoryPresentation;
import dev.raltelor.product.history.JobHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Searchable history of conversion jobs with access to their details and saved reports. */
@OnlyIn(Dist.CLIENT)
public final class HistoryScreen extends Screen {
    private final ConversionScreen owner;
    /**
     * Replaced in update() whenever the controller returns a different object, compared by
     * identity.
     */
    private JobHistory snapshot = JobHistory.notRead();
    private EditBox search;
    private ConversionEntryList rows;
    private Button refresh;
    private Button cancel;
    private Button details;
    private Button reports;
    /**
     * query and cursor carry the search box's text and caret across rebuilds.
     */
    private String query = "";
    private String notice = "";
    /**
     * A job id, or null for no selection; update() clears it when the filtered rows no longer
     * contain that job.
     */
    private UUID selected;
    private int cursor;
    private int focusIndex;
    private boolean initialized;
    /**
     * Set by search edits, new snapshots and rebuilds; the rows are rebuilt only on the next
     * update() that sees it.
     */
    private boolean dirty;
    /**
     * True from a refresh the controller accepted until an update() finds the controller no longer
     * busy.
     */
    private boolean reading;
    private boolean navigating;

    HistoryScreen(ConversionScreen owner) {
        super(text("title"));
        this.owner = owner;
    }

    @Override
    protected void m_7856_() {
        // Reset on every rebuild, including the one after returning from a child, so a later
        // m_7861_ without a navigation step closes the session.
        navigating = false;
        double scroll = rows == null ? 0 : rows.m_93517_();
        // Before the box is replaced, its text and caret are saved so the new box starts where the
        // old one was; the first call keeps the empty defaults.
        if (search != null) {
            query = search.m_94155_();
            cursor = search.m_94207_();
        }
        search = m_142416_(new EditBox(f_96547_, 8, 42, f_96543_ - 16, 18, text("search")));
        search.m_94199_(128);
        search.m_94144_(query);
        search.m_94196_(cursor);
        search.m_257771_(text("search"));
        // Each edit marks the rows for rebuild on the next update() and scrolls the list back to
        // the top.
        search.m_94151_(value -> {
            query = value;
            dirty = true;
            if (rows != null) {
                rows.m_93410_(0);
            }
        });

        // Three equal columns with 8-pixel margins and 4-pixel gaps: at width 324, third is 100,
        // so the columns start at 8, 112 and 216 and end at 316.
        int third = (f_96543_ - 24) / 3;
        refresh = m_142416_(
                Button.m_253074_(ConversionScreen.text("refresh"), button -> refresh())
                        .m_252987_(8, 65, third, 20)
                        .m_253136_());
        cancel = m_142416_(
                Button.m_253074_(ConversionScreen.text("cancel"), button -> {
                            // The notice reports whether the controller accepted the cancel
                            // request.
                            notice = ConversionScreen.text(
                                            owner.controller().cancel() ? "cancel_requested" : "cancel_unavailable")
                                    .getString();
                        })
                        .m_252987_(12 + third, 65, third, 20)
                        .m_253136_());
        m_142416_(
                Button.m_253074_(text("diagnostics"), button -> openDetails(Optional.empty()))
                        .m_252987_(16 + third * 2, 65, third, 20)
                        .m_253136_());
        rows = m_142416_(new ConversionEntryList(f_96541_, f_96543_ - 16, f_96544_, 101, f_96544_ - 37));
        rows.m_93507_(8);
        details = m_142416_(
                Button.m_253074_(
                                ConversionScreen.text("details"), button -> openDetails(selectedJob()))
                        .m_252987_(8, f_96544_ - 30, third, 20)
                        .m_253136_());
        reports = m_142416_(
                Button.m_253074_(Component.m_237115_("raltelor.saved_reports.title"), button -> selectedJob()
                                .ifPresent(job -> {
                                    navigating = true;
                                    f_96541_.m_91152_(new SavedReportScreen(this, job.jobId()));
                                }))
                        .m_252987_(12 + third, f_96544_ - 30, third, 20)
                        .m_253136_());
        m_142416_(
                Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
                        .m_252987_(16 + third * 2, f_96544_ - 30, third, 20)
                        .m_253136_());
        // Forces the new row list to be filled, while only the first m_7856_ starts a history
        // read.
        dirty = true;
        if (!initialized) {
            initialized = true;
            refresh();
        }
        update();
        // The offset is restored only after update() has filled the new rows.
        rows.m_93410_(scroll);
        m_264313_(m_6702_().get(Math.max(0, Math.min(focusIndex, m_6702_().size() - 1))));
    }

    private void refresh() {
        // If the controller refuses the read, reading stays false and the busy notice is shown
        // instead.
        reading = owner.controller().refreshHistory();
        notice = reading ? "" : text("busy").getString();
    }

    @Override
    public void m_86600_() {
        search.m_94120_();
        update();
    }

    private void update() {
        JobHistory observed = owner.controller().history();
        if (snapshot != observed) {
            snapshot = observed;
            dirty = true;
        }
        var view = owner.controller().snapshot();
        boolean busy = view.busy();
        // Runs once per read, when it ends: a cancelled phase gives the cancelled notice,
        // otherwise the controller's global error if there is one, otherwise the notice is
        // cleared.
        if (reading && !busy) {
            if (view.phase() == ConversionController.Phase.CANCELLED) {
                notice = text("cancelled").getString();
            } else {
                notice = owner.controller()
                        .globalError()
                        .map(error -> text(
                                        "failed",
                                        error.code(),
                                        HistoryPresentation.safe(error.message()))
                                .getString())
                        .orElse("");
            }
            reading = false;
        }
        refresh.f_93623_ = !busy;
        // Cancel is offered only for a read started from this screen that the controller says can
        // still be cancelled.
        cancel.f_93623_ = reading && owner.controller().canCancel();
        if (dirty) {
            dirty = false;
            List<JobHistory.Job> visible = HistoryPresentation.search(snapshot, query);
            // Drops a selection that the current filter hides, so the details and reports buttons
            // cannot act on an invisible job.
            if (visible.stream().noneMatch(job -> job.jobId().equals(selected))) {
                selected = null;
            }
            List<ConversionEntryList.RowModel> models = new ArrayList<>();
            for (JobHistory.Job job : visible) {
                // The first receipt's input, or a dash for a job with no receipts.
                String input = job.receipts().isEmpty()
                        ? "—"
                        : HistoryPresentation.safe(job.receipts().get(0).input());
                String state = job.highestRecorded()
                        .map(receipt -> text("recorded", receipt.recordedState())
                                .getString())
                        .orElse(text("no_latest").getString());
                // The last two arguments set this job as the selection and open its details.
                models.add(new ConversionEntryList.RowModel(
                        job.jobId().toString(),
                        input,
                        job.jobId().toString(),
                        text("row", job.receipts().size(), job.ordering()).getString(),
                        state,
                        false,
                        false,
                        true,
                        0xD6EDFF,
                        () -> selected = job.jobId(),
                        () -> openDetails(Optional.of(job))));
            }
            // An empty string is passed when nothing is selected.
            rows.rows(models, selected == null ? "" : selected.toString());
        }
        // Details needs a selected job with at least one receipt, so a receipt-less job cannot
        // reach the diagnostics fallback this way.
        details.f_93623_ =
                selectedJob().filter(job -> !job.receipts().isEmpty()).isPresent();
        // Reports needs an idle controller, a COMPLETE snapshot and a recorded receipt on the
        // selected job.
        reports.f_93623_ = !busy
                && snapshot.status() == JobHistory.Status.COMPLETE
                && selectedJob().flatMap(JobHistory.Job::highestRecorded).isPresent();
    }

    private Optional<JobHistory.Job> selectedJob() {
        // Searches the whole snapshot, not just the filtered rows; a null selection matches no
        // job.
        return snapshot.jobs().stream()
                .filter(job -> job.jobId().equals(selected))
                .findFirst();
    }

    private void openDetails(Optional<JobHistory.Job> job) {
        // Set before the switch so this screen's m_7861_ leaves the session open.
        navigating = true;
        f_96541_.m_91152_(new HistoryDetailsScreen(this, snapshot, job));
    }

    void returnFromDetails() {
        navigating = false;
        f_96541_.m_91152_(this);
    }

    void closeSession() {
        owner.closeSession();
    }

    ConversionController controller() {
        return owner.controller();
    }

    boolean owns(Screen screen) {
        // True for this screen or for a details or report screen created with this screen as
        // owner.
        return screen == this
                || screen instanceof HistoryDetailsScreen details && details.isOwnedBy(this)
                || screen instanceof SavedReportScreen report && report.isOwnedBy(this);
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        focusIndex = m_6702_().indexOf(m_7222_());
        super.m_6574_(minecraft, width, height);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 6, 0xFFFFFF);
        graphics.m_280137_(
                f_96547_, fit(text("warning").getString()), f_96543_ / 2, 20, 0xFFD2A0);
        graphics.m_280137_(
                f_96547_, fit(text("inert_paths").getString()), f_96543_ / 2, 31, 0xAAAAAA);
        // While reading, the status shows a reading message instead of the snapshot's status and
        // job count.
        String status = reading
                ? text("reading").getString()
                : text("scan", snapshot.status(), snapshot.jobs().size()).getString();
        if (!notice.isEmpty()) {
            status += " | " + notice;
        }
        graphics.m_280488_(f_96547_, fit(status), 8, 89, 0xCCCCCC);
        // The tooltip carries the full status, which the line drawn above may cut short.
        refresh.m_257544_(Tooltip.m_257550_(Component.m_237113_(status)));
        graphics.m_280509_(8, 101, f_96543_ - 8, f_96544_ - 37, 0x77000000);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        // The empty message is drawn after the list, over the top of the list area.
        if (rows.m_6702_().isEmpty()) {
            graphics.m_280137_(
                    f_96547_, fit(text("empty").getString()), f_96543_ / 2, 109, 0xAAAAAA);
        }
        // The hovered row's description is shown only while the mouse is within the list's
        // vertical bounds.
        if (mouseY >= rows.getTop() && mouseY <= rows.getBottom()) {
            rows.hoveredDescription().ifPresent(value -> graphics.m_280557_(f_96547_, value, mouseX, mouseY));
        }
    }

    private String fit(String value) {
        // Clips to the screen width less the margins, but never below 20 pixels.
        return f_96547_.m_92834_(value, Math.max(20, f_96543_ - 16));
    }

    static Component text(String key, Object... arguments) {
        // Every key gets the raltelor.history. prefix, and the arguments fill the translation's
        // placeholders.
        return Component.m_237110_("raltelor.history." + key, arguments);
    }

    @Override
    public void m_7379_() {
        navigating = true;
        owner.returnFromChild();
    }

    @Override
    public void m_7861_() {
        // The focused child's position is also saved here, so m_7856_ can restore focus when a
        // child screen returns.
        focusIndex = m_6702_().indexOf(m_7222_());
        if (!navigating) {
            owner.closeSession();
        }
    }
}
