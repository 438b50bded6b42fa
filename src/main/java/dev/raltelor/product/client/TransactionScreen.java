/*
 * Lets the user choose converted jobs to install, browse recent install transactions and read
 * detail text, then confirm and send apply, recovery or update-association requests to the
 * controller. Selections live in an ordered map from job id to an optional prior transaction that
 * the job should replace. On each tick, update builds a signature string from the controller's
 * views and rebuilds the list rows only when that string changes, then sets which buttons are
 * usable. Every request goes through a nested confirmation screen that returns here before its
 * action runs, so each action checks the world and busy state again. When an apply-and-close
 * operation finishes with a result that is safe to close, the tick handler closes the owner
 * session and stops the game.
 */
package dev.raltelor.product.client;

import dev.raltelor.converter.service.EngineError;
import dev.raltelor.product.controller.ConversionController;
import dev.raltelor.product.controller.JobState;
import dev.raltelor.product.controller.JobView;
import dev.raltelor.product.install.InstallSession;
import dev.raltelor.product.install.RecoveryAction;
import dev.raltelor.product.install.TransactionResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class TransactionScreen extends Screen {
    /**
     * DETAILS shows wrapped text lines and relies on detailSource to know whether it describes the
     * selected job or the selected transaction.
     */
    private enum Mode {
        JOBS, TRANSACTIONS, DETAILS
    }

    private final ConversionScreen owner;
    /**
     * Job id mapped to empty for a plain add, or to the path of a prior transaction the job
     * replaces; insertion order is kept, toggle and confirmApply cap it at four entries, and
     * update prunes it to eligible jobs.
     */
    private final Map<UUID, Optional<Path>> approvals = new LinkedHashMap<>();
    /**
     * Filled by m_7856_ with the current widgets, keyed by text key; update reads it to set enable
     * flags and rememberFocus reads it to store focus by name.
     */
    private final Map<String, Button> buttons = new LinkedHashMap<>();
    /**
     * Scroll offset for each mode, saved before widgets are rebuilt and restored by m_7856_, so
     * switching back to a mode keeps its position.
     */
    private final Map<Mode, Double> scroll = new LinkedHashMap<>();
    private Mode mode = Mode.JOBS;
    private Mode detailSource = Mode.JOBS;
    private EntryList rows;
    private UUID selectedJob;
    private Path selectedTransaction;
    /**
     * Operation id of a pending apply-and-close; the tick handler closes the game only if the
     * finished operation carries this id, and the field is cleared on back, on recovery and once
     * it has been examined.
     */
    private UUID closeOperation;
    /**
     * Makes sure the shutdown block in the tick handler runs at most once.
     */
    private boolean stopRequested;
    /**
     * Only the first layout build triggers a refresh, so later rebuilds for resizes or mode
     * changes do not send new requests.
     */
    private boolean started;
    /**
     * Both flags tell m_7861_ that leaving this screen is navigation rather than a close, so the
     * owner session stays open.
     */
    private boolean returning;
    private boolean childNavigation;
    private TransactionConfirmation confirmation;
    private String notice = "";
    /**
     * Last state string used to build the rows; any code that sets it to empty forces a rebuild on
     * the next update.
     */
    private String signature = "";
    /**
     * Key of the focused button, or "rows" for the list, restored after widgets are rebuilt.
     */
    private String focusName = "rows";

    /**
     * Takes over the controller's selected job only if it is eligible for installation; otherwise
     * update later picks the first eligible job.
     */
    TransactionScreen(ConversionScreen owner) {
        super(text("title"));
        this.owner = owner;
        owner.controller().selectedJob()
            .filter(TransactionScreen::eligible)
            .ifPresent(job -> selectedJob = job.id());
    }

    /**
     * True for this screen and for its current confirmation dialog, false for null, so the owner
     * can treat the dialog as part of this flow.
     */
    boolean owns(Screen screen) {
        return screen != null && (screen == this || screen == confirmation);
    }

    private ConversionController controller() { return owner.controller(); }

    /**
     * Every key used through this helper is prefixed with "raltelor.install.", e.g. "apply"
     * becomes "raltelor.install.apply".
     */
    static Component text(String key) {
        return Component.m_237115_("raltelor.install." + key);
    }

    private static String safe(String value) { return ConversionScreen.safe(value); }

    /**
     * Snapshot of the loaded mod ids and of each mod file path made absolute and normalized, plus
     * whether a world is open; replaceable compares installed paths in the same normalized form.
     */
    private InstallSession session() {
        ModList list = ModList.get();
        Set<String> ids = new LinkedHashSet<>();
        list.getMods().forEach(mod -> ids.add(mod.getModId()));
        Set<Path> files = new LinkedHashSet<>();
        list.getModFiles().forEach(mod -> files.add(mod.getFile().getFilePath().toAbsolutePath().normalize()));
        return new InstallSession(ids, files, !worldClosed());
    }

    /**
     * The world counts as closed only when all three client references are null.
     */
    private boolean worldClosed() {
        return f_96541_.f_91073_ == null
            && f_96541_.m_91092_() == null
            && f_96541_.m_91403_() == null;
    }

    /**
     * Rebuilds the whole layout for the current size and mode: buttons sit in three equal columns,
     * e.g. f_96543_ 400 gives width 384 and third (384 - 8) / 3 = 125, with columns at x 8, 137
     * and 266 and 4-pixel gaps. The action buttons exist only outside DETAILS.
     */
    @Override
    protected void m_7856_() {
        returning = false;
        // All widgets are added again below, so old entries would point at buttons that are no
        // longer on screen.
        buttons.clear();
        int width = f_96543_ - 16;
        int third = (width - 8) / 3;
        addButton("jobs", 8, 33, third, () -> changeMode(Mode.JOBS));
        addButton("transactions", 12 + third, 33, third, () -> changeMode(Mode.TRANSACTIONS));
        addButton("refresh", 16 + third * 2, 33, third, this::refresh);
        // The list is recreated on each build because its height and row height depend on the
        // mode.
        rows = m_142416_(new EntryList());
        rows.m_93507_(8);
        if (mode != Mode.DETAILS) {
            addButton("details", 8, f_96544_ - 106, third, this::showDetails);
            addButton("associate", 12 + third, f_96544_ - 106, third, this::associateUpdate)
                .m_257544_(Tooltip.m_257550_(text("associate_hint")));
            addButton("clear_updates", 16 + third * 2, f_96544_ - 106, third, () -> {
                // Turns every replacement back into a plain add while keeping all selected jobs.
                approvals.replaceAll((job, ignored) -> Optional.empty());
                notice = text("updates_cleared").getString();
                signature = "";
            });
            addButton("apply", 8, f_96544_ - 82, third, () -> confirmApply(false));
            addButton("resume", 12 + third, f_96544_ - 82, third,
                () -> confirmRecovery(RecoveryAction.RESUME));
            addButton("restore", 16 + third * 2, f_96544_ - 82, third,
                () -> confirmRecovery(RecoveryAction.RESTORE));
            addButton("apply_close", 8, f_96544_ - 58, width, () -> confirmApply(true))
                .m_257544_(Tooltip.m_257550_(text("apply_close_hint")));
        }
        // Sends the same lines that DETAILS shows, joined by newlines.
        addButton("copy_details", 8, f_96544_ - 34, (width - 4) / 2,
            () -> f_96541_.f_91068_.m_90911_(String.join("\n", details())));
        Button back = m_142416_(
            Button.m_253074_(Component.m_237115_("gui.back"), ignored -> m_7379_())
                .m_252987_(12 + (width - 4) / 2, f_96544_ - 34, (width - 4) / 2, 20)
                .m_253136_());
        buttons.put("back", back);
        // Refreshes only on the first build of this screen instance.
        if (!started) {
            started = true;
            refresh();
        }
        // Clearing the signature forces update to fill the new list right away; the scroll offset
        // is restored afterwards, once the rows exist.
        signature = "";
        update();
        rows.m_93410_(scroll.getOrDefault(mode, 0.0));
        // Falls back to the list when the remembered button does not exist in this mode, e.g.
        // "apply" remembered before switching to DETAILS.
        m_264313_(!focusName.equals("rows") && buttons.containsKey(focusName)
            ? buttons.get(focusName) : rows);
    }

    private Button addButton(String key, int x, int y, int width, Runnable action) {
        Button button = m_142416_(
            Button.m_253074_(text(key), ignored -> action.run()).m_252987_(x, y, width, 20).m_253136_());
        buttons.put(key, button);
        return button;
    }

    /**
     * Refused while a world is open; otherwise asks the controller to reload transactions for the
     * current session, and clears the notice if the request is accepted.
     */
    private void refresh() {
        if (!worldClosed()) {
            notice = text("world_open").getString();
            return;
        }
        notice = controller().refreshTransactions(session())
            ? ""
            : text("request_refused").getString();
    }

    /**
     * Stores the key of whichever known button is focused; if nothing matches, focusName keeps its
     * previous value.
     */
    private void rememberFocus() {
        if (m_7222_() == rows) {
            focusName = "rows";
            return;
        }
        buttons.entrySet().stream()
            .filter(entry -> entry.getValue() == m_7222_())
            .findFirst()
            .ifPresent(entry -> focusName = entry.getKey());
    }

    /**
     * Saves the old mode's scroll offset and focus before m_232761_, so the rebuilt screen can
     * restore them for whichever mode is shown next.
     */
    private void changeMode(Mode next) {
        if (mode == next) {
            return;
        }
        scroll.put(mode, rows.m_93517_());
        rememberFocus();
        mode = next;
        m_232761_();
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // rows is still null before the first layout build.
        if (rows != null) {
            scroll.put(mode, rows.m_93517_());
        }
        rememberFocus();
        super.m_6574_(minecraft, width, height);
    }

    /**
     * Runs update, then deals with a pending apply-and-close only once neither the install nor the
     * controller snapshot is busy.
     */
    @Override
    public void m_86600_() {
        update();
        ConversionController.InstallView install = controller().installation();
        if (closeOperation == null || install.busy() || controller().snapshot().busy()) {
            return;
        }
        UUID expected = closeOperation;
        // The pending id is cleared before the checks, so a refused close is reported once and
        // never retried.
        closeOperation = null;
        // Only shut the game down once the requested operation finished cleanly and is safe to close
        if (install.operationId().filter(expected::equals).isEmpty()
            || install.error().isPresent()
            || install.result()
                .filter(TransactionResult::safeToClose)
                .isEmpty()) {
            notice = text("close_refused").getString();
            return;
        }
        if (!worldClosed()) {
            notice = text("world_open").getString();
            return;
        }
        if (!stopRequested) {
            stopRequested = true;
            // The owner session is closed before the stop call on f_96541_.
            owner.closeSession();
            f_96541_.m_91395_();
        }
    }

    /**
     * Works out eligible jobs, prunes and defaults the selections, rebuilds rows when the
     * signature changes, then sets each button's f_93623_ flag from the busy state and the
     * selection.
     */
    private void update() {
        ConversionController.InstallView install = controller().installation();
        List<JobView> jobs = controller().jobs();
        Set<UUID> eligible = new LinkedHashSet<>();
        jobs.stream().filter(TransactionScreen::eligible)
            .forEach(job -> eligible.add(job.id()));
        // Pruning waits until no install is busy, so selections are not dropped from the map while
        // an operation is running.
        if (!install.busy()) {
            approvals.keySet().retainAll(eligible);
        }
        if (selectedJob == null) {
            jobs.stream().filter(TransactionScreen::eligible).findFirst()
                .ifPresent(job -> selectedJob = job.id());
        }
        // Defaults to the transaction of the latest install result; confirmApply clears this field
        // so the new result gets picked up.
        if (selectedTransaction == null) {
            install.result().ifPresent(result -> selectedTransaction = result.transaction());
        }
        // Rows are rebuilt only when the visible state changes
        String current = mode + "|" + approvals + "|" + selectedJob + "|"
            + selectedTransaction + "|" + jobs + "|" + install + "|"
            + controller().globalError();
        if (!current.equals(signature)) {
            signature = current;
            List<RowData> data = new ArrayList<>();
            String selected = "";
            if (mode == Mode.JOBS) {
                selected = selectedJob == null ? "" : selectedJob.toString();
                for (JobView job : jobs) {
                    // Ineligible jobs, and all jobs during an install, are shown but cannot be
                    // checked.
                    boolean chooseable = eligible(job) && !install.busy();
                    // Third line shows the replacement file name or the first eight characters of
                    // the id, e.g. "ADD | 3f2a9c1e"; fourth shows the staged artifact path, else
                    // the error code, else nothing.
                    data.add(new RowData(job.id().toString(), List.of(
                        safe(job.displayName()), Component.m_237115_(job.summaryKey()).getString(),
                        approvals.getOrDefault(job.id(), Optional.empty())
                            .map(path -> "UPDATE: " + path.getFileName())
                            .orElse("ADD | " + job.id().toString().substring(0, 8)),
                        safe(job.artifact().map(Path::toString)
                            .orElseGet(() -> job.error().map(EngineError::code).orElse("")))),
                        true, approvals.containsKey(job.id()), chooseable,
                        () -> selectedJob = job.id(), () -> toggle(job)));
                }
            } else if (mode == Mode.TRANSACTIONS) {
                selected = selectedTransaction == null ? "" : selectedTransaction.toString();
                for (TransactionResult result : transactions()) {
                    // Transaction rows have no checkbox and are always enabled; activating one
                    // opens its details.
                    data.add(new RowData(result.transaction().toString(), List.of(
                        result.status() + " | " + result.transaction().getFileName(),
                        safe(result.entries().stream()
                            .map(entry -> entry.modId() + " " + entry.version())
                            .reduce((left, right) -> left + ", " + right).orElse("?")),
                        safe(result.transaction().toString()),
                        result.error().map(EngineError::code)
                            .orElse(text("not_active").getString())),
                        false, false, true,
                        () -> selectedTransaction = result.transaction(), this::showDetails));
                }
            } else {
                // Each detail string is cut into pieces that fit the list width minus 12 (at least
                // 30); e.g. 100 characters where 40 fit become rows of 40, 40 and 20. lineNumber
                // caps the total at 256 rows across all strings.
                int lineNumber = 0;
                for (String detail : details()) {
                    String remaining = safe(detail);
                    while (!remaining.isEmpty() && lineNumber < 256) {
                        String line = f_96547_.m_92834_(remaining,
                            Math.max(30, rows.m_5759_() - 12));
                        // An empty fit means no character fits, so the loop stops instead of
                        // spinning.
                        if (line.isEmpty()) {
                            break;
                        }
                        data.add(new RowData("line-" + lineNumber++, List.of(line),
                            false, false, true, () -> {}, () -> {}));
                        remaining = remaining.substring(line.length());
                    }
                }
            }
            // In DETAILS the selected key is empty, so replace keeps whichever row was selected
            // before.
            rows.replace(data, selected);
        }
        // Idle means nothing is running and no close is pending; usable also requires the world to
        // be closed.
        boolean idle = !install.busy() && !controller().snapshot().busy() && closeOperation == null;
        boolean usable = idle && worldClosed();
        buttons.get("jobs").f_93623_ = mode != Mode.JOBS;
        buttons.get("transactions").f_93623_ = mode != Mode.TRANSACTIONS;
        buttons.get("refresh").f_93623_ = usable;
        buttons.get("back").f_93623_ = !controller().isInstalling();
        // No action buttons exist in DETAILS, so the lookups below would find nothing.
        if (mode == Mode.DETAILS) {
            return;
        }
        buttons.get("details").f_93623_ = selectedResult().isPresent()
            || selectedJob().isPresent()
            || install.error().isPresent()
            || controller().globalError().isPresent();
        // Association needs exactly one selected job and a selected transaction that replaceable
        // accepts.
        buttons.get("associate").f_93623_ = usable && mode == Mode.TRANSACTIONS
            && approvals.size() == 1 && selectedResult().filter(this::replaceable).isPresent();
        buttons.get("clear_updates").f_93623_ = idle
            && approvals.values().stream().anyMatch(Optional::isPresent);
        buttons.get("apply").f_93623_ = usable && !approvals.isEmpty();
        buttons.get("apply_close").f_93623_ = usable && !approvals.isEmpty();
        // Resume only for prepared, partial or recovery-required transactions; restore for any
        // status except restored and manual.
        buttons.get("resume").f_93623_ = usable && mode == Mode.TRANSACTIONS
            && selectedResult().filter(result -> result.status() == TransactionResult.Status.PREPARED
                || result.status() == TransactionResult.Status.PARTIAL
                || result.status() == TransactionResult.Status.RECOVERY_REQUIRED)
            .isPresent();
        buttons.get("restore").f_93623_ = usable && mode == Mode.TRANSACTIONS
            && selectedResult().filter(result -> result.status() != TransactionResult.Status.RESTORED
                && result.status() != TransactionResult.Status.MANUAL)
            .isPresent();
    }

    /**
     * Takes the first 32 listed transactions keyed by path (a repeated path overwrites the value
     * but keeps its first position), appends the current result only if its path is new, then
     * limits to 32 again, so that result is dropped when the list is already full.
     */
    private List<TransactionResult> transactions() {
        ConversionController.InstallView install = controller().installation();
        Map<Path, TransactionResult> values = new LinkedHashMap<>();
        install.transactions().stream().limit(32).forEach(value -> values.put(value.transaction(), value));
        install.result().ifPresent(value -> values.putIfAbsent(value.transaction(), value));
        return values.values().stream().limit(32).toList();
    }

    /**
     * Empty when nothing is selected or when the selected path is not among the 32 listed
     * transactions.
     */
    private Optional<TransactionResult> selectedResult() {
        return transactions().stream()
            .filter(value -> value.transaction().equals(selectedTransaction))
            .findFirst();
    }

    private Optional<JobView> selectedJob() {
        return controller().jobs().stream().filter(job -> job.id().equals(selectedJob)).findFirst();
    }

    /**
     * A job qualifies only when it is converted and has an artifact plus all three reports.
     */
    private static boolean eligible(JobView job) {
        return job.status() == JobState.CONVERTED
            && job.artifact().isPresent()
            && job.compatibilityReport().isPresent()
            && job.transformationLog().isPresent()
            && job.conversionReport().isPresent();
    }

    /**
     * Unchecks a checked job; otherwise adds it as a plain add unless four are already checked,
     * e.g. a fifth check is refused with a notice while unchecking still works.
     */
    private void toggle(JobView job) {
        if (!eligible(job) || controller().installation().busy()) {
            return;
        }
        if (approvals.remove(job.id()) == null) {
            if (approvals.size() >= 4) {
                notice = text("selection_limit").getString();
                return;
            }
            approvals.put(job.id(), Optional.empty());
        }
        // Forces a row rebuild so the checkbox shows the new state.
        signature = "";
    }

    /**
     * Since && binds tighter than ||, a transaction is rejected when it is neither a legacy
     * receipt nor a clean commit, or when it has no entries, or more than four. Every entry must
     * also be installed with a path, have no error, and match no loaded mod id or normalized
     * loaded file.
     */
    private boolean replaceable(TransactionResult result) {
        boolean legacyReceipt = result.status() == TransactionResult.Status.MANUAL
            && result.error()
                .filter(error -> error.code().equals("LEGACY_V1_RECEIPT"))
                .isPresent();
        if (!legacyReceipt
                && (result.status() != TransactionResult.Status.COMMITTED || result.error().isPresent())
                || result.entries().isEmpty()
                || result.entries().size() > 4) {
            return false;
        }
        InstallSession observed = session();
        return result.entries().stream().allMatch(entry -> entry.state()
            == TransactionResult.EntryState.INSTALLED
            && entry.installed().isPresent()
            && entry.error().isEmpty()
            && !observed.loadedModIds().contains(entry.modId())
            && !observed.loadedModFiles().contains(entry.installed().orElseThrow()
                .toAbsolutePath().normalize()));
    }

    private void associateUpdate() {
        // The same checks run again inside the confirmation action, because things can change
        // while the dialog is open.
        if (!worldClosed() || controller().installation().busy() || approvals.size() != 1) {
            notice = text("request_refused").getString();
            return;
        }
        selectedResult().filter(this::replaceable).ifPresent(prior -> {
            // With exactly one approval this is the only selected job; it must still be in the
            // controller's job list.
            UUID jobId = approvals.keySet().iterator().next();
            JobView job = controller().jobs().stream().filter(value -> value.id().equals(jobId))
                .findFirst().orElseThrow();
            confirm(text("associate"), Component.m_237110_(
                    "raltelor.install.associate_warning", shortName(job.displayName()),
                    prior.transaction().getFileName().toString(),
                    prior.entries().stream().map(entry -> shortName(entry.modId()))
                        .reduce((left, right) -> left + ", " + right).orElse("?")),
                () -> {
                    if (!worldClosed() || controller().installation().busy()
                            || !approvals.containsKey(jobId) || !replaceable(prior)) {
                        notice = text("request_refused").getString();
                        return;
                    }
                    // Links the only selected job to the prior transaction, so a later apply marks
                    // it [UPDATE].
                    approvals.put(jobId, Optional.of(prior.transaction()));
                    notice = text("update_associated").getString();
                    signature = "";
                });
        });
    }

    private void confirmApply(boolean close) {
        if (!worldClosed()) {
            notice = text("world_open").getString();
            return;
        }
        if (approvals.isEmpty() || approvals.size() > 4
                || controller().installation().busy()) {
            notice = text("request_refused").getString();
            return;
        }
        // Frozen copy of the selections, so what gets applied is exactly what the dialog listed,
        // even if the selections change later.
        Map<UUID, Optional<Path>> choices =
            Collections.unmodifiableMap(new LinkedHashMap<>(approvals));
        // One line per selected job in the controller's order, e.g. "Some Mod [ADD]" followed by
        // "Other Mod [UPDATE]".
        String names = controller().jobs().stream()
            .filter(job -> choices.containsKey(job.id()))
            .map(job -> shortName(job.displayName())
                + (choices.get(job.id()).isPresent() ? " [UPDATE]" : " [ADD]"))
            .reduce((left, right) -> left + "\n" + right).orElse("?");
        confirm(text(close ? "apply_close" : "apply"),
            Component.m_237110_("raltelor.install.apply_warning", names), () -> {
                if (!worldClosed()) {
                    notice = text("world_open").getString();
                    return;
                }
                Optional<UUID> operation = controller().applyJobs(choices, session());
                // Shutdown is armed only for apply-and-close and only when the controller returned
                // an operation id.
                closeOperation = close ? operation.orElse(null) : null;
                notice = operation.isPresent() ? "" : text("request_refused").getString();
                if (operation.isPresent()) {
                    // Clearing the selection lets update select the new result, and the switch
                    // shows the transaction list.
                    selectedTransaction = null;
                    changeMode(Mode.TRANSACTIONS);
                }
            });
    }

    private void confirmRecovery(RecoveryAction action) {
        if (!worldClosed()) {
            notice = text("world_open").getString();
            return;
        }
        // Does nothing when no transaction is selected.
        selectedResult().ifPresent(result -> confirm(
            text(action == RecoveryAction.RESUME ? "resume" : "restore"),
            Component.m_237110_("raltelor.install.recovery_warning",
                action.name(), result.transaction().getFileName().toString()), () -> {
                if (!worldClosed()) {
                    notice = text("world_open").getString();
                    return;
                }
                // A recovery never leads to shutdown, so any pending apply-and-close is dropped.
                closeOperation = null;
                Optional<UUID> operation =
                    controller().recoverTransaction(result.transaction(), action, session());
                notice = operation.isPresent() ? "" : text("request_refused").getString();
            }));
    }

    private void confirm(Component title, Component warning, Runnable action) {
        // Set before the switch so that this screen's m_7861_ does not close the owner session
        // while the dialog is shown.
        childNavigation = true;
        confirmation = new TransactionConfirmation(this, title, warning, action);
        f_96541_.m_91152_(confirmation);
    }

    /**
     * Flags the dialog so its own m_7861_ keeps the session open, returns to this screen, and runs
     * the action only on acceptance, after this screen is current again, so a mode change in the
     * action rebuilds this screen.
     */
    private void finishConfirmation(boolean accepted, Runnable action) {
        confirmation.returning = true;
        childNavigation = false;
        f_96541_.m_91152_(this);
        if (accepted) {
            action.run();
        }
    }

    private void showDetails() {
        // Keeps the original source when details are already showing, so back returns to the list
        // they came from.
        detailSource = mode == Mode.DETAILS ? detailSource : mode;
        changeMode(Mode.DETAILS);
    }

    /**
     * Two fixed header lines, then the operation id and any screen or install error, then the
     * selected job or transaction depending on which list is the source, with at most four file
     * entries; the list returned cannot be modified.
     */
    private List<String> details() {
        List<String> lines = new ArrayList<>();
        lines.add(text("not_active").getString());
        lines.add(text("shutdown_limit").getString());
        ConversionController.InstallView install = controller().installation();
        install.operationId().ifPresent(id -> lines.add("OPERATION: " + id));
        controller().globalError().ifPresent(error -> addError(lines, "SCREEN ERROR", error));
        install.error().ifPresent(error -> addError(lines, "INSTALL ERROR", error));
        Mode source = mode == Mode.DETAILS ? detailSource : mode;
        if (source == Mode.JOBS) {
            selectedJob().ifPresent(job -> {
                lines.add("JOB: " + job.id());
                lines.add(safe(job.displayName()));
                lines.add(Component.m_237115_(job.summaryKey()).getString());
                lines.add("INPUT: " + safe(job.input().toString()));
                job.artifact().ifPresent(path -> lines.add("STAGED: " + safe(path.toString())));
                approvals.getOrDefault(job.id(), Optional.empty())
                    .ifPresent(path -> lines.add("EXPLICIT REPLACEMENT: " + safe(path.toString())));
                job.error().ifPresent(error -> addError(lines, "JOB ERROR", error));
            });
        } else {
            selectedResult().ifPresent(result -> {
                lines.add("TRANSACTION: " + safe(result.transaction().toString()));
                lines.add("STATUS: " + result.status());
                lines.add("SAFE TO CLOSE: " + result.safeToClose());
                result.error().ifPresent(error -> addError(lines, "TRANSACTION ERROR", error));
                result.entries().stream().limit(4).forEach(entry -> {
                    lines.add("FILE " + entry.index() + ": " + safe(entry.modId()) + " " + safe(entry.version()));
                    lines.add("STATE: " + entry.state());
                    lines.add("SHA-256: " + safe(entry.sha256()));
                    entry.installed().ifPresent(path -> lines.add("INSTALLED: " + safe(path.toString())));
                    entry.error().ifPresent(error -> addError(lines, "FILE ERROR", error));
                });
            });
        }
        return List.copyOf(lines);
    }

    /**
     * Each error adds three lines: kind and code, message, remediation.
     */
    private static void addError(List<String> lines, String kind, EngineError error) {
        lines.add(kind + ": " + safe(error.code()));
        lines.add(safe(error.message()));
        lines.add(safe(error.remediation()));
    }

    /**
     * Names longer than 42 characters are cut to 42 and get "...", e.g. 50 characters become 45.
     */
    private static String shortName(String value) {
        String clean = safe(value);
        return clean.length() <= 42 ? clean : clean.substring(0, 42) + "...";
    }

    /**
     * Ignored during an install; in DETAILS goes back to the source list; otherwise drops any
     * pending close and hands control back to the owner.
     */
    @Override
    public void m_7379_() {
        if (controller().isInstalling()) {
            return;
        }
        if (mode == Mode.DETAILS) {
            changeMode(detailSource);
            return;
        }
        closeOperation = null;
        returning = true;
        owner.returnFromChild();
    }

    /**
     * Closes the owner session unless this screen is being left by back navigation or for a
     * confirmation dialog.
     */
    @Override
    public void m_7861_() {
        if (!returning && !childNavigation) {
            owner.closeSession();
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Page up / page down scroll the list by one visible page
        if (m_7222_() == rows && (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN)) {
            // One page is the list's visible height, between getTop and getBottom.
            rows.m_93410_(rows.m_93517_()
                + (keyCode == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * (rows.getBottom() - rows.getTop()));
            return true;
        }
        // Home / end jump to the start or end of the list
        if (m_7222_() == rows && (keyCode == GLFW.GLFW_KEY_HOME || keyCode == GLFW.GLFW_KEY_END)) {
            rows.m_93410_(keyCode == GLFW.GLFW_KEY_HOME ? 0.0 : rows.m_93518_());
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * The bottom status line uses the first that applies: screen error, install error, busy text
     * (the closing text while a close is pending), the snapshot's busy message, the notice, the
     * last result status, and finally a default text.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 6, 0xffffff);
        String hintText = mode == Mode.JOBS
            ? Component.m_237110_("raltelor.install.selection", approvals.size()).getString()
            : mode == Mode.TRANSACTIONS ? text("transactions_hint").getString() : text("details_hint").getString();
        graphics.m_280137_(f_96547_, f_96547_.m_92834_(hintText, f_96543_ - 16), f_96543_ / 2, 20, 0xbbbbbb);
        // Dark translucent panel behind the list area.
        graphics.m_280509_(8, rows.getTop(), f_96543_ - 8, rows.getBottom(), 0x88000000);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (rows.m_6702_().isEmpty()) {
            graphics.m_280137_(f_96547_, f_96547_.m_92834_(text("empty").getString(), f_96543_ - 24), f_96543_ / 2, 66, 0xbbbbbb);
        }
        ConversionController.InstallView install = controller().installation();
        ConversionController.View snapshot = controller().snapshot();
        String status = controller().globalError()
            .or(install::error)
            .map(error -> error.code() + ": " + safe(error.message()))
            .orElseGet(() -> install.busy()
                ? text(closeOperation == null ? "busy" : "closing_after_commit").getString()
                : snapshot.busy()
                    ? snapshot.message()
                    : !notice.isBlank()
                        ? notice
                        : install.result()
                            .map(result -> result.status() + " | " + text("not_active").getString())
                            .orElse(text("not_active").getString()));
        graphics.m_280488_(f_96547_, f_96547_.m_92834_(safe(status), f_96543_ - 16), 8, f_96544_ - 9, 0xd7c4ab);
        // Tooltips appear only while the pointer is within the list's vertical bounds.
        if (mouseY >= rows.getTop() && mouseY <= rows.getBottom()) {
            rows.hoveredDescription()
                .ifPresent(description -> renderRowTooltip(graphics, description, mouseX, mouseY));
        }
    }

    /**
     * Wraps the row text to at most 360 pixels; maxLines is (height - 24) / 10, capped at 12, e.g.
     * height 100 gives 7. When there are more lines, the first maxLines - 1 are kept and a "...
     * details" line is added.
     */
    private void renderRowTooltip(
        GuiGraphics graphics,
        Component description,
        int mouseX,
        int mouseY
    ) {
        int tooltipWidth = Math.max(1, Math.min(360, f_96543_ - 24));
        int maxLines = Math.max(1, Math.min(12, (f_96544_ - 24) / 10));
        List<FormattedCharSequence> lines =
            new ArrayList<>(f_96547_.m_92923_(description, tooltipWidth));
        if (lines.size() > maxLines) {
            lines.subList(maxLines - 1, lines.size()).clear();
            lines.add(Component.m_237113_("... ").m_7220_(text("details")).m_7532_());
        }
        graphics.m_280245_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * The list spans y 61 to height - 39 in DETAILS and to height - 111 otherwise, keeping it
     * clear of the action rows that start at height - 106; rows are 12 pixels high for text lines
     * and 50 for job and transaction rows.
     */
    @OnlyIn(Dist.CLIENT)
    private final class EntryList extends ObjectSelectionList<EntryRow> {
        private boolean rebuilding;

        private EntryList() {
            super(TransactionScreen.this.f_96541_, TransactionScreen.this.f_96543_ - 16,
                TransactionScreen.this.f_96544_, 61,
                TransactionScreen.this.f_96544_ - (TransactionScreen.this.mode
                    == Mode.DETAILS ? 39 : 111),
                TransactionScreen.this.mode == Mode.DETAILS ? 12 : 50);
            m_93488_(false);
            m_93496_(false);
        }

        /**
         * update wraps detail text to this width minus 12.
         */
        @Override
        public int m_5759_() { return f_93388_ - 14; }

        @Override
        protected int m_5756_() { return getRight() - 6; }

        /**
         * Shows the hovered row's narration text as its tooltip.
         */
        private Optional<Component> hoveredDescription() {
            return Optional.ofNullable(m_168795_())
                .map(row -> row.m_142172_());
        }

        /**
         * Rebuilds all entries and selects the row matching selectedKey, or else the previously
         * selected key. While rebuilding is set, select callbacks do not fire. Focus moves to that
         * row only if the list had focus, and the old scroll offset is restored.
         */
        private void replace(List<RowData> data, String selectedKey) {
            double offset = m_93517_();
            String selected = m_93511_() == null ? "" : m_93511_().data.key();
            boolean focused = m_7222_() != null;
            rebuilding = true;
            m_7522_(null);
            m_93516_();
            m_6987_(null);
            for (RowData row : data) {
                EntryRow entry = new EntryRow(row);
                m_7085_(entry);
                if (row.key().equals(selectedKey.isEmpty() ? selected : selectedKey)) {
                    m_6987_(entry);
                    if (focused) {
                        m_7522_(entry);
                    }
                }
            }
            rebuilding = false;
            m_93410_(offset);
        }

        /**
         * Runs the row's select callback only for changes outside a rebuild to a different,
         * non-null row.
         */
        @Override
        public void m_6987_(EntryRow entry) {
            EntryRow old = m_93511_();
            super.m_6987_(entry);
            if (!rebuilding && entry != null && entry != old) {
                entry.data.select().run();
            }
        }
    }

    /**
     * key identifies a row across rebuilds; the first entry of lines also labels the checkbox;
     * activate runs only when enabled is true.
     */
    private record RowData(
        String key,
        List<String> lines,
        boolean checkable,
        boolean checked,
        boolean enabled,
        Runnable select,
        Runnable activate
    ) {}

    @OnlyIn(Dist.CLIENT)
    private final class EntryRow extends ObjectSelectionList.Entry<EntryRow> {
        private final RowData data;
        private final Checkbox check;

        private EntryRow(RowData data) {
            this.data = data;
            check = new Checkbox(0, 0, 20, 20, Component.m_237113_(data.lines().get(0)),
                data.checked(), false);
            // The checkbox follows the row's enabled flag, so ineligible jobs show a disabled box.
            check.f_93623_ = data.enabled();
        }

        /**
         * Checkable rows add their state: ineligible, checked or unchecked.
         */
        @Override
        public Component m_142172_() {
            Component narration = Component.m_237113_(String.join(". ", data.lines()));
            if (!data.checkable()) {
                return narration;
            }
            return narration.m_6881_().m_130946_(". ").m_7220_(text(!data.enabled()
                ? "ineligible"
                : data.checked() ? "checked" : "unchecked"));
        }

        @Override
        public void m_6311_(GuiGraphics graphics, int index, int y, int x, int width,
                int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            if (data.checkable()) {
                check.m_252865_(x);
                check.m_253211_(y + 5);
                check.m_93692_(m_93696_());
                check.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
            int textX = x + (data.checkable() ? 25 : 4);
            for (int line = 0; line < data.lines().size(); ++line) {
                graphics.m_280488_(f_96547_, f_96547_.m_92834_(data.lines().get(line),
                        Math.max(20, width - (textX - x) - 7)), textX, y + 2 + line * 12,
                    line == 0 ? 0xdeebff : 0xbbbbbb);
            }
        }

        /**
         * Only button 0 is handled. Any such click focuses the row and is consumed, but only a
         * click within 21 pixels of the checkbox's x toggles an enabled checkable row.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (button != 0) {
                return false;
            }
            rows.m_7522_(this);
            // Clicks on the checkbox area toggle the row
            if (data.checkable() && data.enabled() && mouseX < check.m_252754_() + 21) {
                data.activate().run();
            }
            return true;
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            // Space, enter and keypad enter activate the row
            if (keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
                return false;
            }
            // Returns true even for disabled rows, so these keys are still consumed.
            if (data.enabled()) {
                data.activate().run();
            }
            return true;
        }
    }

    /**
     * Wraps the shared confirm screen so its result goes to finishConfirmation with the stored
     * action; unless finishConfirmation has set returning, leaving this dialog closes the owner
     * session.
     */
    @OnlyIn(Dist.CLIENT)
    private static final class TransactionConfirmation extends ConfirmScreen {
        private final TransactionScreen owner;
        private boolean returning;

        private TransactionConfirmation(
            TransactionScreen owner,
            Component title,
            Component warning,
            Runnable action
        ) {
            super(result -> owner.finishConfirmation(result, action), title, warning,
                text("confirm"), Component.m_237115_("gui.cancel"));
            this.owner = owner;
        }

        @Override
        public void m_7379_() { f_95649_.accept(false); }

        @Override
        public void m_7861_() {
            if (!returning) {
                owner.owner.closeSession();
            }
        }
    }
}
