/*
 * Coordinates every operation the conversion UI can trigger: inventory, analysis, conversion,
 * inspections, history reads, preserved preparation, install and update, and journaled
 * transactions. Each public entry point checks the closed, running and pending flags under the
 * `gate` monitor, then calls `start`. `start` marks the controller busy, publishes a busy `View`
 * and submits the work to a one-thread coordinator with a one-slot queue. Engine calls go through
 * `await`, which registers the active job so `cancel` can reach it. Workers report through
 * `terminal`, which sets the final phase and updates the active job record. The finally block in
 * `start` writes job receipts, settles any inspection view still RUNNING, releases the install
 * lease and starts the next queued conversion job.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.conversion.CohortTargetPlanner;
import dev.raltelor.converter.conversion.ConversionResult;
import dev.raltelor.converter.operation.OperationProgress;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.report.CompatibilityReport;
import dev.raltelor.converter.report.SourceProfile;
import dev.raltelor.converter.service.CohortInspectionRequest;
import dev.raltelor.converter.service.CohortPlanningRequest;
import dev.raltelor.converter.service.CompositionPreview;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.EngineJob;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.InventoryResult;
import dev.raltelor.converter.service.LegacyEngineService;
import dev.raltelor.converter.service.MappingData;
import dev.raltelor.converter.service.MappingDataReview;
import dev.raltelor.converter.service.PreservedArtifactInspection;
import dev.raltelor.converter.service.PreservedArtifactRequest;
import dev.raltelor.product.history.JobHistory;
import dev.raltelor.product.history.JobHistoryReader;
import dev.raltelor.product.history.PreservedInstallReceipts;
import dev.raltelor.product.history.PreservedUpdateReceipts;
import dev.raltelor.product.history.SavedReport;
import dev.raltelor.product.history.SavedReportStore;
import dev.raltelor.product.install.InstallException;
import dev.raltelor.product.install.InstallSelection;
import dev.raltelor.product.install.InstallSession;
import dev.raltelor.product.install.PreservedAddOnlyInstaller;
import dev.raltelor.product.install.PreservedAdmissionResult;
import dev.raltelor.product.install.PreservedAdmissionStore;
import dev.raltelor.product.install.PreservedInstallApproval;
import dev.raltelor.product.install.PreservedInstallResult;
import dev.raltelor.product.install.PreservedUpdateApproval;
import dev.raltelor.product.install.PreservedUpdateInstaller;
import dev.raltelor.product.install.PreservedUpdatePreview;
import dev.raltelor.product.install.RecoveryAction;
import dev.raltelor.product.install.TransactionResult;
import dev.raltelor.product.install.TransactionalInstaller;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Thread-safe integration boundary for the product conversion UI. */
public final class ConversionController implements AutoCloseable {
    /**
     * Caps the number of session job records. `enqueue` refuses when the distinct new indices plus
     * existing records exceed it, for example 30 records plus 3 new indices gives 33.
     * `startSelected` refuses a direct run when exactly this many records exist and none is
     * already active.
     */
    public static final int MAX_JOBS = 32;

    /**
     * `start` sets INVENTORY, ANALYSIS or CONVERSION while work runs, and `terminal` later sets
     * RESULT, ERROR or CANCELLED. READY comes from the initial state, `select`, a finished
     * inventory and the queue drain. Preserved preparation and review reuse ANALYSIS, and installs
     * reuse CONVERSION.
     */
    public enum Phase { READY, INVENTORY, ANALYSIS, CONVERSION, RESULT, ERROR, CANCELLED }

    /** Immutable state consumed by the native screen. */
    public record InstallView(
            Optional<UUID> operationId,
            boolean busy,
            Optional<TransactionResult> result,
            Optional<EngineError> error,
            List<TransactionResult> transactions) {
        /**
         * `List.copyOf` makes the snapshot's list unmodifiable, so later changes to the
         * controller's `transactions` field cannot show through. It throws on a null list or a
         * null element.
         */
        public InstallView {
            transactions = List.copyOf(transactions);
        }
    }

    /**
     * `selected` is -1 when nothing is chosen, otherwise an index into `entries`. `progress` is
     * filled live by `snapshot` from the running engine job, and `terminal` clears it.
     */
    public record View(
            Phase phase, boolean busy, List<InventoryResult.Entry> entries, int selected,
            boolean inventoryTruncated, String message, Optional<EngineError> error,
            Optional<Path> artifact, Optional<Path> report, Optional<OperationProgress> progress) {
        /**
         * Copies the entry list and passes the message through `safeText`, which keeps at most 512
         * code points and blanks control and format characters. The range check lets -1 through
         * but rejects an index equal to the size. With three entries, `selected` = 3 throws and 2
         * is accepted.
         */
        public View {
            entries = List.copyOf(entries);
            message = safeText(message);
            Objects.requireNonNull(phase);
            Objects.requireNonNull(error);
            Objects.requireNonNull(artifact);
            Objects.requireNonNull(report);
            Objects.requireNonNull(progress);
            if (selected < -1 || selected >= entries.size()) throw new IllegalArgumentException("Invalid selection");
        }
        /**
         * A negative `selected` can only be -1 here, because the compact constructor already
         * rejected anything lower.
         */
        public Optional<InventoryResult.Entry> selection() {
            return selected < 0 ? Optional.empty() : Optional.of(entries.get(selected));
        }
    }

    /**
     * Absolute and normalized by the main constructor. It is the root handed to every workspace,
     * installer, receipt and report call.
     */
    private final Path gameDir;
    private final LegacyEngineService engine;
    /**
     * Receives the journaled apply, list and recover calls. The public constructor wraps a
     * `TransactionalInstaller`; other constructors can substitute it.
     */
    private final InstallOperations installer;
    /**
     * Called with the game directory and a cancellation probe that reads `closed` and
     * `cancelRequested` under the gate.
     */
    private final BiFunction<Path, BooleanSupplier, JobHistory> historyReader;
    private final SavedReportReader savedReportReader;
    /**
     * Replaced only by a successful, uncancelled `refreshHistory`. `readSavedReport` requires its
     * status to be COMPLETE.
     */
    private JobHistory history = JobHistory.notRead();
    private Optional<SavedReport> savedReport = Optional.empty();
    private CompositionInspectionView compositionInspection = CompositionInspectionView.notRequested();
    private CohortInspectionView cohortInspection = CohortInspectionView.notRequested();
    private MappingDataView mappingDataReview = MappingDataView.initial();
    /**
     * Set only by a successful `reviewMappingData`. `selectedMappingData` reuses it when a later
     * request names the same normalized absolute bundle path, so the pinned hash carries over.
     */
    private MappingData reviewedMappingSelection;
    /**
     * Runs every controller operation, one at a time, on a single daemon thread. Its queue holds
     * one waiting task, which is what lets `drainNext` submit the next job from inside the
     * finishing task.
     */
    private final ThreadPoolExecutor coordinator;
    /**
     * Separate from the coordinator, so opening folders and reports stays available while a long
     * engine job runs.
     */
    private final ThreadPoolExecutor pathWorker;
    /**
     * Guards every mutable field below that is not atomic or volatile. Worker code takes it only
     * for short updates and releases it before blocking engine or filesystem calls.
     */
    private final Object gate = new Object();
    /**
     * Holds the current screen state. It is replaced as a whole, through `set` or `updateAndGet`,
     * and never edited in place.
     */
    private final AtomicReference<View> state = new AtomicReference<>(new View(
            Phase.READY, false, List.of(), -1, false,
            "Only simple-content-v1. Originals belong in raltelor/input, not mods.",
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
    /**
     * Set by `await` while an engine job runs and cleared when it completes. It is volatile so
     * snapshot readers can take its live progress, and `cancel` forwards to it.
     */
    private volatile EngineJob<?> activeJob;
    private boolean closed;
    /**
     * True from a successful `start` until that task's finally block; every entry point refuses
     * while it is set. `cancellable` is toggled around each interruptible step, and
     * `cancelRequested` is cleared by each `start`.
     */
    private boolean running;
    private boolean cancelRequested;
    private boolean cancellable;

    /**
     * Insertion-ordered. `jobs()` lists records in creation order, and `clearFinished` falls back
     * to the first surviving record.
     */
    private final Map<UUID, JobRecord> jobRecords = new LinkedHashMap<>();
    /**
     * FIFO of records from `enqueue`. `drainNext` takes from the head only when nothing is
     * running.
     */
    private final ArrayDeque<JobRecord> pending = new ArrayDeque<>();
    private UUID selectedJobId;
    /**
     * The record the running operation reports into. `terminal` writes its status, error and
     * paths, and the finally block in `start` clears it.
     */
    private JobRecord activeRecord;
    private Optional<EngineError> globalError = Optional.empty();
    private boolean installing;
    private UUID installOperation;
    private TransactionResult installResult;
    private Optional<EngineError> installError = Optional.empty();
    private List<TransactionResult> transactions = List.of();
    private List<JobRecord> installationRecords = List.of();
    private String installationAction;
    /**
     * Stays null unless a preserved constructor supplied it; every preserved entry point returns
     * empty or false while it is null. When set, it supplies the host's loader and world snapshot.
     */
    private Supplier<InstallSession> preservedSession;
    private PreservedOperations preservedOperations = new RealPreservedOperations();
    private PreservedReceiptWriter preservedReceiptWriter = new PreservedInstallReceipts()::write;
    /**
     * Replaced as a whole by review, confirm and refusal paths. `preparePreserved` resets it so an
     * older review outcome is not shown next to a new preparation.
     */
    private PreservedInstallView preservedView = PreservedInstallView.initial(false);
    private PreservedReview preservedReview;
    private PreservedInstallReceipts.History preservedHistory = PreservedInstallReceipts.History.notRead();
    private UpdateOperations updateOperations = new RealUpdateOperations();
    private UpdateReceiptWriter updateReceiptWriter = new PreservedUpdateReceipts()::write;
    private PreservedUpdateSelection updateSelection;
    private Optional<PreservedUpdatePreview> updatePreview = Optional.empty();
    private PreservedUpdateReceipts.History updateHistory = PreservedUpdateReceipts.History.notRead();
    private PreservedPreparationView preparationView = PreservedPreparationView.initial(false);
    private PreservedPreparationRequest preparationRequest;
    private PreservedAdmissionStore.Preparation admissionPreparation;
    /**
     * Fed by the admission preparation's progress callback. `preparation()` reports it when no
     * engine job is active.
     */
    private final AtomicReference<OperationProgress> preparationProgress = new AtomicReference<>();
    private PreparationHook preparationHook = stage -> {};
    /**
     * Acquired by `reserveInstallation`. It is released in the finally block of `start`, or
     * immediately when the coordinator refuses the operation.
     */
    private InstallationShutdownBarrier.Lease installationLease;

    /**
     * Builds the default controller through `this(root)`, then enables preserved operations with
     * the given session supplier and stage hook.
     */
    ConversionController(Path root, Supplier<InstallSession> session, PreparationHook hook) {
        this(root);
        preservedSession = Objects.requireNonNull(session);
        preparationHook = Objects.requireNonNull(hook);
        preservedView = PreservedInstallView.initial(true);
    }

    /** Current preparation snapshot; progress is only reported while a preparation stage runs. */
    public PreservedPreparationView preparation() {
        // A DISABLED view paired with a present session is reported as the enabled initial view.
        // Progress is attached only while a task runs and the state ordinal lies between ANALYZING
        // and WRITING_REPORTS inclusive, so this depends on the declaration order of that enum. It
        // prefers the engine job's progress and falls back to the admission callback value.
        synchronized (gate) {
            PreservedPreparationView v = preparationView;
            if (v.state() == PreservedPreparationView.State.DISABLED && preservedSession != null) {
                return PreservedPreparationView.initial(true);
            }
            Optional<OperationProgress> progress = activeJob == null
                    ? Optional.ofNullable(preparationProgress.get()) : activeJob.latestProgress();
            return new PreservedPreparationView(v.state(), v.operationId(), v.candidate(), v.admission(),
                    v.reports(),
                    running && v.state().ordinal() >= PreservedPreparationView.State.ANALYZING.ordinal()
                            && v.state().ordinal() <= PreservedPreparationView.State.WRITING_REPORTS.ordinal()
                            ? progress : Optional.empty(),
                    v.error());
        }
    }

    /** Selection for the given finished preparation, only while it is READY and idle. */
    public Optional<PreservedInstallSelection> preparedSelection(UUID operation) {
        // Requires the given ID to name the current READY preparation and the controller to be
        // idle. A READY state is only set after admission succeeded, so the admission, its
        // transaction and its plan hash are taken as present.
        synchronized (gate) {
            if (closed || running || preparationView.state() != PreservedPreparationView.State.READY
                    || preparationView.operationId().filter(operation::equals).isEmpty()) {
                return Optional.empty();
            }
            PreservedAdmissionResult result = preparationView.admission().orElseThrow();
            return Optional.of(new PreservedInstallSelection(result.transaction().orElseThrow(),
                    result.planSha256().orElseThrow(), preparationRequest.data(), Optional.empty()));
        }
    }

    /** Starts preserved preparation of one original; nothing is installed or activated. */
    public Optional<UUID> preparePreserved(PreservedPreparationRequest request) {
        // Refuses without a preserved session, when closed, or while any operation runs or is
        // queued. An open world is refused through `preservedRefusal`, which marks the preserved
        // view BLOCKED.
        Objects.requireNonNull(request);
        synchronized (gate) {
            if (preservedSession == null || closed || running || !pending.isEmpty()) return Optional.empty();
            InstallSession session = preservedSnapshot();
            if (session == null) return Optional.empty();
            if (session.worldOpen()) {
                preservedRefusal("WORLD_OPEN", "Close the current world/connection before preserved preparation.");
                return Optional.empty();
            }
            UUID operation = UUID.randomUUID();
            // Clears any earlier install review and update selection so neither can be confirmed
            // against this new preparation, and clears stale admission progress.
            preparationRequest = request;
            preservedReview = null;
            preservedView = PreservedInstallView.initial(true);
            updateSelection = null;
            updatePreview = Optional.empty();
            preparationProgress.set(null);
            preparationView = new PreservedPreparationView(PreservedPreparationView.State.ANALYZING,
                    Optional.of(operation), Optional.empty(), Optional.empty(), Map.of(), Optional.empty(),
                    Optional.empty());
            boolean accepted = start(Phase.ANALYSIS,
                    "Preparing finite preserved content; no installation or activation.",
                    () -> preparePreservedWorker(request, session));
            // `start` refused, either because the controller closed or because the coordinator
            // queue was full. In the latter case `start` has already set `globalError`, which the
            // FAILED view carries.
            if (!accepted) {
                preparationView = new PreservedPreparationView(PreservedPreparationView.State.FAILED,
                        Optional.of(operation), Optional.empty(), Optional.empty(), Map.of(), Optional.empty(),
                        globalError);
            }
            return accepted ? Optional.of(operation) : Optional.empty();
        }
    }

    /**
     * Cancellation is checked before every stage except WRITING_REPORTS, so the final summary is
     * still written after a cancel. Each stage clears the displayed progress and error, and the
     * hook runs after the gate is released.
     */
    private void preparationStage(PreservedPreparationView.State stage) throws Exception {
        synchronized (gate) {
            if (stage != PreservedPreparationView.State.WRITING_REPORTS) {
                checkCancelled();
                cancellable = true;
            }
            PreservedPreparationView v = preparationView;
            preparationView = new PreservedPreparationView(stage, v.operationId(), v.candidate(), v.admission(),
                    v.reports(), Optional.empty(), Optional.empty());
        }
        preparationHook.reached(stage);
    }

    /**
     * Revalidates the operation directory before writing. The content must be a map with text
     * keys, and it is copied into an ordered tree first. A non-map report or a non-text key throws
     * an IOException and is counted as a preparation failure.
     */
    private void preparationReport(BridgeWorkspace workspace, Path directory, String name, Object content)
            throws IOException {
        revalidateOperation(workspace, directory);
        Path path = directory.resolve(name + ".json");
        CanonicalReportWriter writer = new CanonicalReportWriter();
        if (!(content instanceof Map<?, ?> values)) throw new IOException("Report is not a JSON object");
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (!(entry.getKey() instanceof String key)) throw new IOException("Report key is not text");
            tree.put(key, entry.getValue());
        }
        // The report is recorded in the view only after the atomic write returns, so the listed
        // report paths name files that were fully written.
        writer.writeJsonAtomically(path, writer.toJsonTree(tree), false, gameDir);
        synchronized (gate) {
            PreservedPreparationView v = preparationView;
            Map<String, Path> reports = new LinkedHashMap<>(v.reports());
            reports.put(name, path);
            preparationView = new PreservedPreparationView(v.state(), v.operationId(), v.candidate(), v.admission(),
                    reports, Optional.empty(), v.error());
        }
    }

    /** Requires a real regular file under a real area that aliases no loaded mod. */
    private static void preparationInput(Path file, Path area, InstallSession session) throws Exception {
        // The file must lie strictly inside the area and equal its own real path, so a path
        // reached through a link or a relative alias is refused. It must also be a regular file,
        // not a symbolic link.
        if (!file.startsWith(area) || file.equals(area) || !file.equals(file.toRealPath())
                || Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw failure("UNSAFE_PREPARATION_INPUT", "Selected file is outside its canonical workspace area.");
        }
        // Checks every ancestor up to and including the area itself, because `startsWith(area)` is
        // also true for the area. A linked or aliased directory anywhere on that chain is refused.
        for (Path parent = file.getParent(); parent != null && parent.startsWith(area); parent = parent.getParent()) {
            if (Files.isSymbolicLink(parent) || !Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)
                    || !parent.equals(parent.toRealPath())) {
                throw failure("UNSAFE_PREPARATION_INPUT", "Selected file has an unsafe parent.");
            }
        }
        // `isSameFile` also catches a second path that resolves to the same file as a loaded mod,
        // not only an identical path string.
        for (Path loaded : session.loadedModFiles()) {
            if (file.equals(loaded) || Files.isSameFile(file, loaded)) {
                throw failure("LOADED_PREPARATION_INPUT",
                        "Original/candidate aliases an actually loaded mod; close/reconfigure the instance first.");
            }
        }
    }

    /**
     * Runs on the coordinator and moves through the stages ANALYZING, CONVERTING (skipped when a
     * candidate was given), INSPECTING and ADMITTING. The outcome starts as FAILED and becomes
     * READY only after admission succeeds. The finally block always publishes the final view and
     * calls `terminal`, and it writes the summary report whenever the reports directory was
     * created.
     */
    private void preparePreservedWorker(PreservedPreparationRequest request, InstallSession session)
            throws Exception {
        BridgeWorkspace workspace = null;
        Path reports = null;
        Path staging = null;
        EngineError problem = null;
        PreservedPreparationView.State outcome = PreservedPreparationView.State.FAILED;
        try {
            workspace = workspace();
            preparationInput(request.original(), workspace.input(), session);
            if (request.candidate().isPresent()) {
                preparationInput(request.candidate().orElseThrow().path(), workspace.staging(), session);
            }
            // The reports directory is created before analysis, so the finally block can still
            // write a summary if analysis fails.
            reports = operationDirectory(workspace, workspace.reports());
            preparationStage(PreservedPreparationView.State.ANALYZING);
            EngineOutcome<CompatibilityReport> analysis = await(() -> engine.analyze(request.original()));
            if (analysis.status() != EngineOutcome.Status.COMPLETED) {
                throw new ControllerFailure(analysis.error().orElseThrow());
            }
            // Compares the engine-observed hash against the caller's explicit pin, so a file
            // replaced after selection is refused before anything is written.
            if (!analysis.value().orElseThrow().input().sha256().equals(request.originalSha256())) {
                throw failure("INPUT_CHANGED", "Selected original no longer matches its explicit SHA-256.");
            }
            Path analysisPath = reports.resolve("analysis.json");
            revalidateOperation(workspace, reports);
            new CanonicalReportWriter().writeAtomically(analysisPath, analysis.value().orElseThrow(), false,
                    gameDir);
            synchronized (gate) {
                PreservedPreparationView v = preparationView;
                // `Map.of` replaces any earlier report list, so the analysis report becomes the
                // first entry for this operation.
                preparationView = new PreservedPreparationView(v.state(), v.operationId(), v.candidate(),
                        v.admission(), Map.of("analysis", analysisPath), Optional.empty(), Optional.empty());
            }
            checkCancelled();
            PreservedPreparationRequest.Candidate candidate;
            if (request.candidate().isPresent()) {
                candidate = request.candidate().orElseThrow();
            } else {
                preparationStage(PreservedPreparationView.State.CONVERTING);
                staging = operationDirectory(workspace, workspace.staging());
                Path target = staging.resolve("converted.jar");
                EngineOutcome<ConversionResult> converted = await(() -> engine.convert(new ConversionRequest(
                        request.original(), target, request.data(), Optional.of(request.originalSha256()),
                        ConversionProfile.LOGIC_PRESERVING_V1)));
                // A converted result must report `output.sha256` as text. Otherwise the candidate
                // fingerprint cannot be pinned and preparation fails with OUTPUT_HASH_MISSING.
                if (converted.value().filter(ConversionResult::converted).isPresent()) {
                    Object output = converted.value().orElseThrow().report().get("output");
                    if (!(output instanceof Map<?, ?> info) || !(info.get("sha256") instanceof String hash)) {
                        throw failure("OUTPUT_HASH_MISSING",
                                "Engine did not supply the completed candidate fingerprint.");
                    }
                    candidate = new PreservedPreparationRequest.Candidate(target, hash);
                    synchronized (gate) {
                        PreservedPreparationView v = preparationView;
                        preparationView = new PreservedPreparationView(v.state(), v.operationId(),
                                Optional.of(candidate), v.admission(), v.reports(), Optional.empty(),
                                Optional.empty());
                    }
                } else {
                    candidate = null;
                }
                // Conversion and transformation reports are saved whenever the engine returned a
                // value, including a refused conversion. The refusal error is raised only after
                // they are written.
                if (converted.value().isPresent()) {
                    Map<String, Object> report = converted.value().orElseThrow().report();
                    preparationReport(workspace, reports, "conversion", report);
                    Object log = report.get("transformationLog");
                    if (log != null) preparationReport(workspace, reports, "transformation-log", log);
                }
                if (candidate == null) throw new ControllerFailure(converted.error().orElseThrow());
            }
            synchronized (gate) {
                PreservedPreparationView v = preparationView;
                preparationView = new PreservedPreparationView(v.state(), v.operationId(),
                        Optional.of(candidate), v.admission(), v.reports(), Optional.empty(), Optional.empty());
            }
            // Runs for both paths. An engine-produced output and a caller-supplied candidate both
            // go through the same staging-area and loaded-mod checks before inspection.
            preparationInput(candidate.path(), workspace.staging(), session);
            PreservedArtifactRequest selected = new PreservedArtifactRequest(request.original(),
                    request.originalSha256(), candidate.path(), candidate.sha256(), request.data());
            preparationStage(PreservedPreparationView.State.INSPECTING);
            EngineOutcome<PreservedArtifactInspection> inspection =
                    await(() -> engine.inspectPreservedArtifact(selected));
            // The inspection report is kept even when the inspection did not complete, so the
            // failure can still be examined.
            if (inspection.value().isPresent()) {
                preparationReport(workspace, reports, "inspection", inspection.value().orElseThrow().toTree());
            }
            if (inspection.status() != EngineOutcome.Status.COMPLETED) {
                throw new ControllerFailure(inspection.error().orElseThrow());
            }
            preparationStage(PreservedPreparationView.State.ADMITTING);
            // Under the gate, the host session is compared with the one captured at start. Any
            // loader or world change fails the operation with SESSION_CHANGED. The preparation is
            // stored and `cancellable` is raised, so `cancel` can reach the admission run, which
            // then happens outside the lock.
            synchronized (gate) {
                checkCancelled();
                InstallSession current = preservedSnapshot();
                if (current == null) throw new ControllerFailure(globalError.orElseThrow());
                if (!session.equals(current)) {
                    throw failure("SESSION_CHANGED", "Host session changed before admission preparation.");
                }
                admissionPreparation = new PreservedAdmissionStore().preparation(preparationProgress::set);
                cancellable = true;
            }
            PreservedAdmissionResult admitted = admissionPreparation.run(gameDir, selected);
            // The admission result is published, including its error, before that error is raised,
            // so the view keeps the admission details.
            synchronized (gate) {
                admissionPreparation = null;
                cancellable = false;
                PreservedPreparationView v = preparationView;
                preparationView = new PreservedPreparationView(v.state(), v.operationId(), v.candidate(),
                        Optional.of(admitted), v.reports(), Optional.empty(), admitted.error());
            }
            if (admitted.error().isPresent()) throw new ControllerFailure(admitted.error().orElseThrow());
            outcome = PreservedPreparationView.State.READY;
        } catch (Exception failure) {
            // A typed failure keeps its own error; any other exception becomes PREPARATION_FAILED
            // with a sanitized message.
            problem = failure instanceof ControllerFailure controllerFailure ? controllerFailure.error
                    : new EngineError("PREPARATION_FAILED", safeText(String.valueOf(failure.getMessage())),
                            "Inspect the retained reports and private recovery files; nothing was installed. Do not delete unknown files.");
            synchronized (gate) {
                // Cancellation wins over every other classification. A cancel flag, a closed
                // controller or a CANCELLED code gives CANCELLED; codes in `blocked` give BLOCKED;
                // everything else gives FAILED.
                outcome = !cancelRequested && !closed && !problem.code().equals("CANCELLED")
                        ? blocked(problem.code()) ? PreservedPreparationView.State.BLOCKED
                                : PreservedPreparationView.State.FAILED
                        : PreservedPreparationView.State.CANCELLED;
            }
        } finally {
            synchronized (gate) {
                admissionPreparation = null;
                cancellable = false;
            }
            try {
                // Removes the staging directory only when it is still empty, for example when
                // conversion wrote no output.
                if (staging != null) cleanEmptyDirectory(staging);
                if (reports != null) {
                    preparationStage(PreservedPreparationView.State.WRITING_REPORTS);
                    // The stage call above refreshed the view. The summary reads it back through
                    // the public snapshot, so it shows the candidate, admission and report paths
                    // published so far.
                    PreservedPreparationView v = preparation();
                    Map<String, Object> summary = new LinkedHashMap<>();
                    summary.put("schemaVersion", 1);
                    summary.put("reportType", "LEGACY_PRESERVED_PREPARATION");
                    summary.put("operationId", v.operationId().orElseThrow().toString());
                    summary.put("state", outcome.name());
                    summary.put("profile", "logic-preserving-v1");
                    summary.put("original", request.original().toString());
                    summary.put("originalSha256", request.originalSha256());
                    // `orElseThrow` requires the request's data to carry an expected manifest
                    // hash. If it does not, the throw lands in the catch below as
                    // PREPARATION_REPORT_FAILED.
                    summary.put("dataManifestSha256", request.data().expectedManifestSha256().orElseThrow());
                    summary.put("candidate", v.candidate().map(c -> c.path().toString()).orElse(null));
                    summary.put("candidateSha256",
                            v.candidate().map(PreservedPreparationRequest.Candidate::sha256).orElse(null));
                    summary.put("admission",
                            v.admission().flatMap(a -> a.transaction()).map(Path::toString).orElse(null));
                    summary.put("admissionPlanSha256", v.admission().flatMap(a -> a.planSha256()).orElse(null));
                    summary.put("reports", v.reports().entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toString())));
                    summary.put("error", problem == null ? null
                            : Map.of("code", problem.code(), "message", problem.message(),
                                    "remediation", problem.remediation()));
                    summary.put("installationAllowed", false);
                    summary.put("activation", "NOT_OBSERVED");
                    summary.put("runtimeValidation", "NOT_RUN");
                    preparationReport(workspace, reports, "preparation", summary);
                }
            } catch (Exception failure) {
                // Any cleanup or summary failure turns the outcome into FAILED and keeps the
                // earlier code in front of the message. For example, INPUT_CHANGED followed by a
                // write error "disk full" gives "INPUT_CHANGED: disk full".
                problem = new EngineError("PREPARATION_REPORT_FAILED",
                        safeText((problem == null ? "" : problem.code() + ": ") + failure.getMessage()),
                        "Complete candidates/admission recovery files may remain; no ready selection was granted. Inspect files and retry explicitly.");
                outcome = PreservedPreparationView.State.FAILED;
            }
            // The final view uses the chosen outcome, and `terminal` maps READY to RESULT and
            // CANCELLED to CANCELLED; every other state maps to ERROR. The candidate path becomes
            // the artifact, and the preparation summary becomes the report when it was written.
            synchronized (gate) {
                PreservedPreparationView v = preparationView;
                preparationView = new PreservedPreparationView(outcome, v.operationId(), v.candidate(),
                        v.admission(), v.reports(), Optional.empty(), Optional.ofNullable(problem));
                terminal(outcome == PreservedPreparationView.State.READY ? Phase.RESULT
                                : outcome == PreservedPreparationView.State.CANCELLED ? Phase.CANCELLED : Phase.ERROR,
                        "Preserved preparation: " + outcome + ". No installation, activation or runtime validation.",
                        Optional.ofNullable(problem), v.candidate().map(PreservedPreparationRequest.Candidate::path),
                        v.reports().containsKey("preparation") ? Optional.of(v.reports().get("preparation"))
                                : Optional.empty());
            }
        }
    }

    /**
     * Wires the real preserved installer and receipt writer to the given game directory and host
     * session supplier.
     */
    public static ConversionController forPreservedDevelopment(Path gameDir, Supplier<InstallSession> currentSession) {
        return new ConversionController(gameDir, currentSession, new RealPreservedOperations(),
                new PreservedInstallReceipts()::write);
    }

    /**
     * Allows the preserved operations and receipt writer to be replaced, while keeping the default
     * transactional installer and readers.
     */
    ConversionController(Path gameDir, Supplier<InstallSession> currentSession, PreservedOperations operations,
            PreservedReceiptWriter receiptWriter) {
        this(gameDir);
        preservedSession = Objects.requireNonNull(currentSession);
        preservedOperations = Objects.requireNonNull(operations);
        preservedReceiptWriter = Objects.requireNonNull(receiptWriter);
        preservedView = PreservedInstallView.initial(true);
    }

    public ConversionController(Path gameDir) {
        // Forwards each call unchanged to one `TransactionalInstaller` held for the controller's
        // lifetime.
        this(gameDir, new InstallOperations() {
            private final TransactionalInstaller delegate = new TransactionalInstaller();
            @Override public TransactionResult apply(Path root, List<InstallSelection> selected, InstallSession session)
                    throws InstallException { return delegate.apply(root, selected, session); }
            @Override public List<TransactionResult> list(Path root, InstallSession session) throws InstallException {
                return delegate.list(root, session);
            }
            @Override public TransactionResult recover(
                    Path root, Path transaction, InstallSession session, RecoveryAction action)
                    throws InstallException {
                return delegate.recover(root, transaction, session, action);
            }
        });
    }

    ConversionController(Path gameDir, InstallOperations installer) {
        // Supplies the default receipt-history reader.
        this(gameDir, installer, new JobHistoryReader()::read);
    }

    ConversionController(
            Path gameDir,
            InstallOperations installer,
            BiFunction<Path, BooleanSupplier, JobHistory> historyReader) {
        // Supplies the default saved-report reader.
        this(gameDir, installer, historyReader, new SavedReportStore()::read);
    }

    ConversionController(
            Path gameDir,
            InstallOperations installer,
            BiFunction<Path, BooleanSupplier, JobHistory> historyReader,
            SavedReportReader savedReportReader) {
        Objects.requireNonNull(gameDir, "gameDir");
        // A relative root is refused rather than resolved, so the controller cannot quietly work
        // against the process working directory.
        if (!gameDir.isAbsolute()) throw new IllegalArgumentException("gameDir must be explicitly absolute");
        this.gameDir = gameDir.normalize();
        this.installer = Objects.requireNonNull(installer);
        this.historyReader = Objects.requireNonNull(historyReader);
        this.savedReportReader = Objects.requireNonNull(savedReportReader);
        // Each controller owns its engine service, and `close` closes it.
        this.engine = new LegacyEngineService();
        // One thread with a one-slot queue and `AbortPolicy`. A submission while one task runs and
        // another waits throws RejectedExecutionException, which `start` reports as QUEUE_FULL.
        // The daemon threads do not keep the JVM alive.
        coordinator = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
                task -> {
                    Thread thread = new Thread(task, "raltelor-controller");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // One thread with four waiting slots, so a fifth pending path request is rejected and
        // `requestPath` returns false.
        pathWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4),
                task -> {
                    Thread thread = new Thread(task, "raltelor-path-action");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Copies the stored view but swaps in the running engine job's latest progress, because the
     * stored progress is only refreshed by `terminal`.
     */
    public View snapshot() {
        synchronized (gate) {
            View value = state.get();
            EngineJob<?> job = activeJob;
            return new View(value.phase(), value.busy(), value.entries(), value.selected(),
                    value.inventoryTruncated(), value.message(), value.error(), value.artifact(), value.report(),
                    job == null ? value.progress() : job.latestProgress());
        }
    }

    public boolean isStopped() {
        // True only after `close` shut down both executors and their remaining tasks finished.
        return coordinator.isTerminated() && pathWorker.isTerminated();
    }

    /** Classifies one already-observed zero-execution File entry. */
    public static InventoryKind classify(InventoryResult.Entry entry) {
        // Checks run in priority order: invalid, then duplicate, then already converted, then the
        // source profile. An entry that is both a duplicate and already converted is classed as
        // DUPLICATE.
        if (entry.error().isPresent() || entry.fingerprint().isEmpty()) return InventoryKind.INVALID;
        if (entry.duplicateModId()) return InventoryKind.DUPLICATE;
        if (entry.alreadyConverted()) return InventoryKind.ALREADY_CONVERTED;
        return entry.sourceProfile() == SourceProfile.FORGE_1_16_5_CANDIDATE
                ? InventoryKind.CANDIDATE
                : InventoryKind.INCOMPATIBLE;
    }

    public List<JobView> jobs() {
        synchronized (gate) {
            // Builds views under the gate, so status and progress are read consistently with the
            // worker's updates.
            return jobRecords.values().stream().map(this::jobView).toList();
        }
    }

    /** Last explicitly read receipt history; never a scan by this navigation call. */
    public JobHistory history() {
        synchronized (gate) { return history; }
    }

    /** Optional closed, bounded report content explicitly read on this controller. */
    public Optional<SavedReport> savedReport() {
        synchronized (gate) { return savedReport; }
    }

    /** Reads one saved report by a closed enum and receipt ID only. */
    public boolean readSavedReport(UUID jobId, SavedReport.Kind kind) {
        Objects.requireNonNull(kind);
        synchronized (gate) {
            // Needs an idle controller and a COMPLETE history. The receipt is the highest recorded
            // one for the first history job with this ID; an unknown ID returns false without
            // starting anything.
            if (closed || running || !pending.isEmpty()
                    || history.status() != JobHistory.Status.COMPLETE) return false;
            Optional<JobHistory.Receipt> receipt = history.jobs().stream()
                    .filter(job -> job.jobId().equals(jobId))
                    .flatMap(job -> job.highestRecorded().stream())
                    .findFirst();
            if (receipt.isEmpty()) return false;
            // Cleared before the read starts, so a failed or cancelled read leaves no earlier
            // report showing.
            savedReport = Optional.empty();
            return start(Phase.ANALYSIS,
                    "Reading a saved report; hashes are not proof of authenticity or activation.", () -> {
                EngineOutcome<SavedReport> result = savedReportReader.read(
                        gameDir, receipt.orElseThrow(), kind,
                        () -> {
                            synchronized (gate) { return closed || cancelRequested; }
                        });
                // A cancel during the read makes `checkCancelled` throw before the result is
                // stored, and `start` then reports CANCELLED.
                synchronized (gate) {
                    checkCancelled();
                    savedReport = result.value();
                    cancellable = false;
                    terminal(result.value().isPresent() ? Phase.RESULT : Phase.ERROR,
                            "Saved report read finished; installation authority is unchanged.",
                            result.error(), Optional.empty(), Optional.empty());
                }
            });
        }
    }

    /** Latest current-session composition inspection; never persisted or installable. */
    public CompositionInspectionView compositionInspection() {
        synchronized (gate) { return compositionInspection; }
    }

    /** Latest current-session exact-cohort preview; never persisted or installable. */
    public CohortInspectionView cohortInspection() {
        synchronized (gate) { return cohortInspection; }
    }

    /** Current in-memory mapping-data review state. */
    public MappingDataView mappingDataReview() {
        synchronized (gate) { return mappingDataReview; }
    }

    /** Explicitly reviews the selected absolute local bundle directory. */
    public boolean reviewMappingData(String explicitBundleDirectory) {
        Objects.requireNonNull(explicitBundleDirectory);
        synchronized (gate) {
            // The view is set to RUNNING before `start`. If `start` refuses, the finally block of
            // `start` does not run, so this state is only settled by a later operation's finally
            // block.
            if (closed || running || !pending.isEmpty()) return false;
            mappingDataReview = new MappingDataView(
                    MappingDataView.Status.RUNNING, Optional.empty(), Optional.empty());
            return start(Phase.ANALYSIS,
                    "Reviewing local mapping data; no mod compatibility or installation approval.", () -> {
                try {
                    // Path rules are checked on the worker: a blank path or one longer than 4096
                    // characters is refused, then a relative path is refused. Both cases give
                    // INVALID_MAPPING_PATH.
                    if (explicitBundleDirectory.isBlank() || explicitBundleDirectory.length() > 4096) {
                        throw failure("INVALID_MAPPING_PATH",
                                "Select an explicit prepared local bundle to review; simple and exact-cohort data are already included.");
                    }
                    Path path = Path.of(explicitBundleDirectory);
                    if (!path.isAbsolute()) {
                        throw failure("INVALID_MAPPING_PATH", "Select an absolute local bundle directory.");
                    }
                    EngineOutcome<MappingDataReview> outcome = await(() ->
                            engine.inspectMappingData(MappingData.bundle(path)));
                    synchronized (gate) {
                        checkCancelled();
                        cancellable = false;
                        // A returned review wins. Otherwise the engine status picks CANCELLED or
                        // FAILED. Only a successful review updates the pinned selection used by
                        // later conversions.
                        mappingDataReview = new MappingDataView(
                                outcome.value().isPresent() ? MappingDataView.Status.REVIEWED
                                : outcome.status() == EngineOutcome.Status.CANCELLED
                                        ? MappingDataView.Status.CANCELLED : MappingDataView.Status.FAILED,
                                outcome.value(), outcome.error());
                        outcome.value().ifPresent(review -> reviewedMappingSelection = review.selection());
                    }
                    if (outcome.value().isEmpty()) finish(outcome);
                    else terminal(Phase.RESULT,
                            "Local data reviewed and hash pinned for this session. Not mod compatibility or installation approval.",
                            Optional.empty(), Optional.empty(), Optional.empty());
                } catch (Exception failure) {
                    // Records the failure in the review view and then rethrows, so `start` still
                    // reports it through `terminal`.
                    synchronized (gate) {
                        mappingDataReview = new MappingDataView(
                                cancelRequested || closed
                                        ? MappingDataView.Status.CANCELLED : MappingDataView.Status.FAILED,
                                Optional.empty(), Optional.of(failure instanceof ControllerFailure typed
                                        ? typed.error
                                        : new EngineError("DATA_REVIEW_FAILED",
                                                "Local data review failed: " + failure.getClass().getSimpleName(),
                                                "Check the data path and rights; retry explicitly.")));
                    }
                    throw failure;
                }
            });
        }
    }

    /**
     * The pinned review is reused only for the same normalized absolute path; any other path gets
     * an unreviewed bundle reference. The pinned data must carry a path, because `orElseThrow` is
     * applied to it.
     */
    private MappingData selectedMappingData(Path path) {
        synchronized (gate) {
            return Optional.ofNullable(reviewedMappingSelection)
                    .filter(data -> data.path().orElseThrow().equals(path.toAbsolutePath().normalize()))
                    .orElseGet(() -> MappingData.bundle(path));
        }
    }

    /** Plans an explicit deterministic cohort; no conversion, staging or installation occurs. */
    public boolean inspectCohort(List<InventoryResult.Entry> selected, String explicitBundleDirectory) {
        Objects.requireNonNull(selected);
        Objects.requireNonNull(explicitBundleDirectory);
        // Cheap argument checks run before taking the lock: empty, over the view's input limit, or
        // containing null gives false.
        if (selected.isEmpty() || selected.size() > CohortInspectionView.MAX_INPUTS || selected.stream().anyMatch(Objects::isNull)) {
            return false;
        }
        List<InventoryResult.Entry> observed = List.copyOf(selected);
        synchronized (gate) {
            // Under the gate, the inputs must be distinct and all present in the current
            // inventory, so a stale selection from an earlier inventory is refused.
            if (closed || running || !pending.isEmpty()
                    || observed.stream().distinct().count() != observed.size()
                    || !state.get().entries().containsAll(observed)) return false;
            // `selection` captures this RUNNING view for the worker. Its inputs become the
            // planning artifacts, and `from` builds the final view from it.
            cohortInspection = CohortInspectionView.review(observed).state(
                    CohortInspectionView.Status.RUNNING, Optional.empty());
            CohortInspectionView selection = cohortInspection;
            boolean started = start(Phase.ANALYSIS,
                    "Planning selected cohort privately; no public JAR or installation.", () -> {
                if (observed.stream().anyMatch(
                        entry -> classify(entry) != InventoryKind.CANDIDATE)) {
                    throw failure("INELIGIBLE_COHORT_INPUT",
                            "Select unique, valid original Forge 1.16.5 candidates and refresh the inventory.");
                }
                if (explicitBundleDirectory.length() > 4096) {
                    throw failure("INVALID_MAPPING_PATH", "Mapping path is too long.");
                }
                // A blank bundle path plans with the built-in cohort data, and a non-blank one
                // must be absolute.
                MappingData data = MappingData.builtinCohortPreview();
                if (!explicitBundleDirectory.isBlank()) {
                    Path bundle = Path.of(explicitBundleDirectory);
                    if (!bundle.isAbsolute()) {
                        throw failure("INVALID_MAPPING_PATH", "Select an absolute local bundle directory.");
                    }
                    data = selectedMappingData(bundle);
                }
                BridgeWorkspace workspace = workspace();
                // Each input is rechecked against the real input directory, with a cancellation
                // check before each one.
                for (InventoryResult.Entry entry : observed) {
                    checkCancelled();
                    validateObservedInput(entry, workspace);
                }
                List<CohortInspectionRequest.Artifact> artifacts = selection.inputs().stream()
                        .map(i -> new CohortInspectionRequest.Artifact(
                                i.artifactId(), i.path(), i.sha256().orElseThrow()))
                        .toList();
                CohortPlanningRequest request = new CohortPlanningRequest(
                        new CohortInspectionRequest(artifacts, data));
                EngineOutcome<CohortTargetPlanner.Result> outcome =
                        await(() -> engine.planCohort(request));
                if (outcome.value().isEmpty()) { finish(outcome); return; }
                CohortTargetPlanner.Result result = outcome.value().orElseThrow();
                // The last cancellation check. After this the report is written without
                // interruption, and `cancellable` stays false.
                synchronized (gate) { checkCancelled(); cancellable = false; }
                Path directory = operationDirectory(workspace, workspace.reports());
                try {
                    Path report = directory.resolve("cohort-preview.json");
                    CohortInspectionView view =
                            CohortInspectionView.from(selection, result, report, outcome.error());
                    Map<String, Object> envelope = new LinkedHashMap<>();
                    envelope.put("schemaVersion", 1);
                    envelope.put("reportType", "PRODUCT_COHORT_PREVIEW");
                    envelope.put("status", view.status().name());
                    envelope.put("publicConversionAllowed", false);
                    envelope.put("installationAllowed", false);
                    envelope.put("runtimeModId", view.runtimeModId());
                    envelope.put("runtimeVersion", view.runtimeVersion());
                    envelope.put("remainingGates",
                            view.remainingGates().stream().map(Enum::name).toList());
                    envelope.put("selectedInputs", selection.inputs().stream()
                            .map(i -> Map.of(
                                    "artifactId", i.artifactId(),
                                    "path", i.path().toString(),
                                    "expectedSha256", i.sha256().orElseThrow(),
                                    "observedIdentity", i.observedIdentity()))
                            .toList());
                    envelope.put("engineReport", result.toTree());
                    CanonicalReportWriter writer = new CanonicalReportWriter();
                    String json = writer.toJsonTree(envelope);
                    // The limit is 2 × 1024 × 1024 = 2,097,152 UTF-8 bytes of serialized JSON,
                    // checked before anything is written.
                    if (json.getBytes(StandardCharsets.UTF_8).length
                            > 2 * 1024 * 1024) {
                        throw failure("COHORT_REPORT_LIMIT",
                                "Cohort report exceeds 2 MiB; no report or JAR published.");
                    }
                    revalidateOperation(workspace, directory);
                    writer.writeJsonAtomically(report, json, false, observed.get(0).path());
                    synchronized (gate) { cohortInspection = view; }
                    // RESULT only when the planner validated the cohort, otherwise ERROR; the
                    // report path is attached in both cases.
                    terminal(result.validated() ? Phase.RESULT : Phase.ERROR,
                            "Cohort proof saved. Public conversion, installation and native qualification remain blocked.",
                            outcome.error(), Optional.empty(), Optional.of(report));
                } finally {
                    // Removes the per-operation directory only when it is still empty, for example
                    // after the size limit refused the report.
                    cleanEmptyDirectory(directory);
                }
            });
            // A refused start never runs the worker's finally block, so the RUNNING view is
            // settled here using the phase `start` just published.
            if (!started) finishCohortInspection();
            return started;
        }
    }

    private void finishCohortInspection() {
        // Must run with the gate held. It only changes a RUNNING view, choosing CANCELLED when the
        // current phase is CANCELLED and FAILED otherwise, with the current error attached.
        if (cohortInspection.status() != CohortInspectionView.Status.RUNNING) return;
        cohortInspection = cohortInspection.state(
                state.get().phase() == Phase.CANCELLED
                        ? CohortInspectionView.Status.CANCELLED
                        : CohortInspectionView.Status.FAILED,
                state.get().error());
    }

    /** Starts an in-memory inspection for only the inventory-selected candidate. */
    public boolean inspectSelectedComposition(String explicitBundleDirectory) {
        Objects.requireNonNull(explicitBundleDirectory);
        synchronized (gate) {
            // Requires an idle controller and an inventory selection. The RUNNING view records the
            // input path and its observed hash before any work starts.
            if (closed || running || !pending.isEmpty()) return false;
            Optional<InventoryResult.Entry> selected = state.get().selection();
            if (selected.isEmpty()) return false;
            InventoryResult.Entry entry = selected.orElseThrow();
            compositionInspection = new CompositionInspectionView(
                    CompositionInspectionView.Status.RUNNING,
                    Optional.of(entry.path()),
                    entry.fingerprint().map(value -> value.sha256()),
                    List.of(), Optional.empty(), Optional.empty());
            boolean started = start(Phase.ANALYSIS,
                    "Inspecting logic + recipes; no JAR or installation will be produced.", () -> {
                if (classify(entry) != InventoryKind.CANDIDATE) {
                    throw failure("INELIGIBLE_COMPOSITION_INPUT",
                            "Select a unique, valid, original Forge 1.16.5 candidate and refresh its inventory.");
                }
                // Unlike cohort planning, this inspection has no built-in data, so a blank bundle
                // path is refused.
                if (explicitBundleDirectory.isBlank()) {
                    throw failure("COMPOSITION_MAPPING_DATA_REQUIRED",
                            "Composition inspection requires an explicitly prepared full local bundle. Included data covers simple-content and the exact cohort only; no automatic download.");
                }
                if (explicitBundleDirectory.length() > 4096) {
                    throw failure("INVALID_MAPPING_PATH", "Mapping path is too long.");
                }
                Path bundle = Path.of(explicitBundleDirectory);
                if (!bundle.isAbsolute()) {
                    throw failure("INVALID_MAPPING_PATH", "Select an absolute local bundle directory.");
                }
                BridgeWorkspace workspace = workspace();
                validateObservedInput(entry, workspace);
                // A fresh, unused staging file name for the preview request, which comes back as a
                // report rather than a published JAR.
                Path prospectiveOutput = workspace.staging().resolve(
                        "inspection-" + UUID.randomUUID() + ".jar");
                EngineOutcome<CompositionPreview> outcome = await(() ->
                        engine.previewLogicWithRecipes(new ConversionRequest(
                                entry.path(), prospectiveOutput, selectedMappingData(bundle),
                                Optional.of(entry.fingerprint().orElseThrow().sha256()),
                                ConversionProfile.LOGIC_PRESERVING_V1)));
                if (outcome.value().isEmpty()) { finish(outcome); return; }
                CompositionPreview preview = outcome.value().orElseThrow();
                // The last cancellation point. Report writing afterwards cannot be interrupted.
                synchronized (gate) { checkCancelled(); cancellable = false; }
                Path directory = operationDirectory(workspace, workspace.reports());
                try {
                    Path report = directory.resolve("composition-preview.json");
                    CompositionInspectionView view = CompositionInspectionView.from(
                            entry.path(), preview, report, outcome.error());
                    Map<String, Object> envelope = new LinkedHashMap<>();
                    envelope.put("schemaVersion", 1);
                    envelope.put("reportType", "PRODUCT_COMPOSITION_INSPECTION");
                    envelope.put("status", view.status().name());
                    envelope.put("publicConversionAllowed", view.publicConversionAllowed());
                    envelope.put("installationAllowed", view.installationAllowed());
                    envelope.put("runtimeModId", view.runtimeModId());
                    envelope.put("runtimeVersion", view.runtimeVersion());
                    envelope.put("remainingGates",
                            view.remainingGates().stream().map(Enum::name).toList());
                    envelope.put("engineReport", preview.report());
                    CanonicalReportWriter writer = new CanonicalReportWriter();
                    String json = writer.toJsonTree(envelope);
                    // Same 2,097,152-byte ceiling as the cohort report, checked before any file is
                    // written.
                    if (json.getBytes(StandardCharsets.UTF_8).length
                            > 2 * 1024 * 1024) {
                        throw failure("COMPOSITION_REPORT_LIMIT",
                                "Inspection report exceeds the 2 MiB product limit; no report/JAR was published.");
                    }
                    revalidateOperation(workspace, directory);
                    writer.writeJsonAtomically(report, json, false, entry.path());
                    synchronized (gate) { compositionInspection = view; }
                    // RESULT only when the preview was statically admitted, otherwise ERROR; the
                    // saved report is attached in both cases.
                    terminal(preview.staticallyAdmitted() ? Phase.RESULT : Phase.ERROR,
                            "Inspection report saved. Public composition conversion and installation remain blocked.",
                            outcome.error(), Optional.empty(), Optional.of(report));
                } finally {
                    cleanEmptyDirectory(directory);
                }
            });
            if (!started) finishCompositionInspection();
            return started;
        }
    }

    private void finishCompositionInspection() {
        // Must run with the gate held. It keeps the input path and hash, drops any findings, and
        // copies the current error.
        if (compositionInspection.status() != CompositionInspectionView.Status.RUNNING) return;
        CompositionInspectionView previous = compositionInspection;
        compositionInspection = new CompositionInspectionView(
                state.get().phase() == Phase.CANCELLED
                        ? CompositionInspectionView.Status.CANCELLED
                        : CompositionInspectionView.Status.FAILED,
                previous.input(), previous.inputSha256(), List.of(), Optional.empty(),
                state.get().error());
    }

    /** Explicitly reads the validated inert receipt store on the shared controller queue. */
    public boolean refreshHistory() {
        synchronized (gate) {
            // Runs only when idle. The reader's cancellation probe sees `closed` and
            // `cancelRequested`, and a CANCELLED status is turned into a CANCELLED failure so the
            // previous history is kept.
            if (closed || running || !pending.isEmpty()) return false;
            return start(Phase.ANALYSIS,
                    "Reading inert job receipts; installation and activation are not inferred.", () -> {
                JobHistory observed = historyReader.apply(gameDir, () -> {
                    synchronized (gate) { return cancelRequested || closed; }
                });
                synchronized (gate) {
                    checkCancelled();
                    if (observed.status() == JobHistory.Status.CANCELLED) {
                        throw failure("CANCELLED", "Receipt history read cancelled.");
                    }
                    history = observed;
                    cancellable = false;
                    // Only a COMPLETE read counts as RESULT. Any other status is reported as
                    // HISTORY_INCOMPLETE while still replacing the stored history.
                    terminal(observed.status() == JobHistory.Status.COMPLETE ? Phase.RESULT : Phase.ERROR,
                            "Receipt history: " + observed.status()
                                    + ". This is not proof of installation or activation.",
                            observed.status() == JobHistory.Status.COMPLETE ? Optional.empty()
                                    : Optional.of(new EngineError("HISTORY_INCOMPLETE",
                                            "Some receipts could not be trusted or the bounded scan did not finish.",
                                            "Inspect history diagnostics. Do not infer a latest outcome or approve installation from receipts.")),
                            Optional.empty(), Optional.empty());
                }
            });
        }
    }

    public Optional<EngineError> globalError() {
        synchronized (gate) { return globalError; }
    }

    public boolean isInstalling() {
        synchronized (gate) { return installing; }
    }

    public InstallView installation() {
        synchronized (gate) {
            // Assembled under the gate, so the operation ID, busy flag, result and error all come
            // from the same moment.
            return new InstallView(Optional.ofNullable(installOperation), installing,
                    Optional.ofNullable(installResult), installError, transactions);
        }
    }

    /** Read-only preserved-install presentation snapshot. */
    public PreservedInstallView preservedInstallation() {
        synchronized (gate) { return preservedView; }
    }

    /** Last explicitly read preserved-install receipt history; never current proof. */
    public PreservedInstallReceipts.History preservedHistory() {
        synchronized (gate) { return preservedHistory; }
    }

    public PreservedUpdateView preservedUpdate() {
        synchronized (gate) {
            // Combines the current update selection and preview with the shared preserved view.
            return new PreservedUpdateView(
                    Optional.ofNullable(updateSelection), updatePreview, preservedView);
        }
    }

    public PreservedUpdateReceipts.History preservedUpdateHistory() {
        synchronized (gate) { return updateHistory; }
    }

    public Optional<UUID> reviewPreservedUpdate(PreservedUpdateSelection selection) {
        Objects.requireNonNull(selection);
        // An update is reviewed through its replacement install selection, with the update kept
        // alongside it.
        return reviewPreserved(selection.replacement(), selection);
    }

    /**
     * Captures a fresh single-coordinator admission/live-session review;
     * neither review nor a later button click closes the world.
     */
    public Optional<UUID> reviewPreservedInstall(PreservedInstallSelection selection) {
        return reviewPreserved(selection, null);
    }

    private Optional<UUID> reviewPreserved(
            PreservedInstallSelection selection, PreservedUpdateSelection update) {
        Objects.requireNonNull(selection);
        synchronized (gate) {
            // Clears any earlier review before reserving, so a refused review cannot be confirmed
            // later.
            if (preservedSession == null || closed || running || !pending.isEmpty()) {
                return Optional.empty();
            }
            preservedReview = null;
            updateSelection = update;
            updatePreview = Optional.empty();
            InstallSession session = preservedSnapshot();
            if (session == null) return Optional.empty();
            // Idle, closed and pending were already checked above, so a failed reservation here
            // means an open world or an unavailable shutdown guard. Both set `installError`, which
            // is why `orElseThrow` holds.
            if (!reserveInstallation(session)) {
                preservedRefusal(installError.orElseThrow().code(), installError.orElseThrow().message());
                return Optional.empty();
            }
            UUID reviewId = UUID.randomUUID();
            // Passes no approval ID or known admission, because a review only rechecks the
            // admission and does not apply it.
            return startPreserved(selection, update, reviewId, session, true, null, Optional.empty());
        }
    }

    /** Requires the reviewed session to be unchanged, then applies the reviewed admission. */
    public Optional<UUID> confirmPreservedInstall(UUID reviewId) {
        return confirmPreserved(reviewId, false);
    }

    public Optional<UUID> confirmPreservedUpdate(UUID reviewId) {
        return confirmPreserved(reviewId, true);
    }

    private Optional<UUID> confirmPreserved(UUID reviewId, boolean update) {
        Objects.requireNonNull(reviewId);
        synchronized (gate) {
            // The review ID must match and its kind must match the call. For example, confirming
            // an install review through `confirmPreservedUpdate` returns empty.
            if (preservedSession == null || closed || running || !pending.isEmpty()
                    || preservedReview == null || !preservedReview.id().equals(reviewId)
                    || (preservedReview.update() != null) != update) return Optional.empty();
            PreservedReview reviewed = preservedReview;
            InstallSession session = preservedSnapshot();
            if (session == null) { preservedReview = null; return Optional.empty(); }
            // Any change in loaded files or world state since the review discards it, so the user
            // has to review again.
            if (!session.equals(reviewed.session())) {
                preservedReview = null;
                preservedRefusal("SESSION_CHANGED",
                        "The loaded set or world state changed. Request a fresh review.");
                return Optional.empty();
            }
            // When the reservation is refused, the review is kept, so the same ID can be confirmed
            // again once the refusal clears.
            if (!reserveInstallation(session)) return Optional.empty();
            preservedReview = null;
            // A recovery reuses the approval ID recorded with the interrupted operation; a fresh
            // apply gets a new one.
            UUID approval = reviewed.selection().recovery()
                    .map(PreservedInstallSelection.Recovery::priorApprovalId)
                    .orElseGet(UUID::randomUUID);
            return startPreserved(reviewed.selection(), reviewed.update(), reviewId, session, false,
                    approval, Optional.of(reviewed.admission()));
        }
    }

    /** Explicitly reads preserved-install receipts on the shared controller queue. */
    public boolean refreshPreservedHistory() {
        synchronized (gate) {
            // Like `refreshHistory`, but the read result is stored even when the read was
            // incomplete. An incomplete read is reported as ERROR with its diagnostic code.
            if (preservedSession == null || closed || running || !pending.isEmpty()) return false;
            return start(Phase.ANALYSIS,
                    "Reading inert preserved-install receipts; no approval or activation is inferred.", () -> {
                PreservedInstallReceipts.History observed = new PreservedInstallReceipts().read(gameDir,
                        () -> {
                            synchronized (gate) { return closed || cancelRequested; }
                        });
                synchronized (gate) {
                    checkCancelled();
                    cancellable = false;
                    preservedHistory = observed;
                    terminal(observed.status() == PreservedInstallReceipts.Status.COMPLETE
                            ? Phase.RESULT : Phase.ERROR,
                            "Preserved history: " + observed.status()
                                    + ". No current file or runtime validation.",
                            observed.diagnostic().map(code -> new EngineError(code,
                                    "Preserved history is incomplete.",
                                    "Inspect the retained files; no latest result or installation consent is inferred.")),
                            Optional.empty(), Optional.empty());
                }
            });
        }
    }

    /**
     * Mirrors the install-history refresh for update receipts. Its status is compared against the
     * install receipts' COMPLETE constant.
     */
    public boolean refreshPreservedUpdateHistory() {
        synchronized (gate) {
            if (preservedSession == null || closed || running || !pending.isEmpty()) return false;
            return start(Phase.ANALYSIS,
                    "Reading inert update receipts; no consent or activation is inferred.", () -> {
                PreservedUpdateReceipts.History observed = new PreservedUpdateReceipts().read(gameDir,
                        () -> {
                            synchronized (gate) { return closed || cancelRequested; }
                        });
                synchronized (gate) {
                    checkCancelled();
                    cancellable = false;
                    updateHistory = observed;
                    terminal(observed.status() == PreservedInstallReceipts.Status.COMPLETE
                            ? Phase.RESULT : Phase.ERROR,
                            "Preserved update history: " + observed.status()
                                    + ". No current file or runtime validation.",
                            observed.diagnostic().map(code -> new EngineError(code,
                                    "Update history is incomplete.",
                                    "Inspect retained files; history never restores consent.")),
                            Optional.empty(), Optional.empty());
                }
            });
        }
    }

    /**
     * Must be called with the gate held. A thrown exception or a null snapshot is recorded as
     * SESSION_UNAVAILABLE and returned as null, so callers return empty.
     */
    private InstallSession preservedSnapshot() {
        try {
            return Objects.requireNonNull(preservedSession.get());
        } catch (Exception error) {
            preservedRefusal("SESSION_UNAVAILABLE",
                    "The trusted host could not supply the current loader/world snapshot.");
            return null;
        }
    }

    /**
     * Sets the install error, the global error and a BLOCKED preserved view together, so all three
     * surfaces show the same refusal.
     */
    private void preservedRefusal(String code, String message) {
        EngineError error = new EngineError(code, message,
                "Return to the title screen and review explicitly; do not reuse saved approval.");
        installError = Optional.of(error);
        globalError = installError;
        preservedView = new PreservedInstallView(PreservedInstallView.State.BLOCKED,
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), installError);
    }

    private Optional<UUID> startPreserved(PreservedInstallSelection selection,
            PreservedUpdateSelection update, UUID reviewId, InstallSession session, boolean review,
            UUID approvalId, Optional<PreservedAdmissionResult> knownAdmission) {
        // `reserveInstallation` has just assigned this ID, so the preserved view and the install
        // view share one operation ID.
        UUID operation = installOperation;
        // The receipt action is "REVIEW_" for reviews, followed by the recovery action name or
        // APPLY. A review of a RESUME recovery becomes REVIEW_RESUME. Each combination must exist
        // as a constant, or `valueOf` throws.
        PreservedInstallReceipts.Action action = PreservedInstallReceipts.Action.valueOf(
                (review ? "REVIEW_" : "")
                + selection.recovery().map(r -> r.action().name()).orElse("APPLY"));
        preservedView = new PreservedInstallView(
                review ? PreservedInstallView.State.REVIEWING
                        : PreservedInstallView.State.INSTALLING,
                Optional.of(reviewId), Optional.of(operation), knownAdmission, Optional.empty(),
                Optional.empty(), Optional.empty());
        // `installing` is already true, so `start` leaves this operation non-cancellable and skips
        // its initial cancellation check.
        boolean accepted = start(review ? Phase.ANALYSIS : Phase.CONVERSION,
                review ? "Rechecking preserved admission on the coordinator; this is not installation consent."
                        : "Applying the explicitly approved preserved operation; next launch only, no automatic restart.",
                () -> {
                    Optional<PreservedAdmissionResult> admission = knownAdmission;
                    Optional<PreservedUpdatePreview> preview = Optional.empty();
                    Optional<PreservedInstallResult> result = Optional.empty();
                    Optional<EngineError> error = Optional.empty();
                    PreservedInstallView.State outcome = PreservedInstallView.State.FAILED;
                    try {
                        // Checks the host session again when the worker actually runs, because the
                        // world may have opened between the button press and execution.
                        if (!session.equals(Objects.requireNonNull(preservedSession.get()))
                                || session.worldOpen()) {
                            throw failure("SESSION_CHANGED",
                                    "Loader/world state changed before worker execution; re-review required.");
                        }
                        if (review) {
                            // The fresh admission readback must end in RECHECKED_NOT_INSTALLABLE.
                            // An error-free result in any other state is still blocked as
                            // ADMISSION_INCOMPLETE.
                            PreservedAdmissionResult checked =
                                    preservedOperations.review(gameDir, selection);
                            admission = Optional.of(checked);
                            error = checked.error();
                            if (error.isEmpty() && checked.state()
                                    != PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE) {
                                error = Optional.of(new EngineError("ADMISSION_INCOMPLETE",
                                        "Fresh complete admission readback is missing.",
                                        "Inspect the admission; do not apply."));
                            }
                            // An update preflight runs only for a fresh update. Recoveries skip it
                            // and are judged by the transaction inspection below.
                            if (error.isEmpty() && update != null && selection.recovery().isEmpty()) {
                                PreservedUpdatePreview observed = updateOperations.preview(
                                        gameDir, update, session);
                                preview = Optional.of(observed);
                                error = observed.error();
                                if (error.isEmpty() && !observed.reviewed()) {
                                    error = Optional.of(new EngineError(
                                            "UPDATE_REVIEW_INCOMPLETE",
                                            "Fresh predecessor/replacement preflight is missing.",
                                            "Review both selected pins again; no consent was issued."));
                                }
                            }
                            if (error.isEmpty() && selection.recovery().isPresent()) {
                                PreservedInstallSelection.Recovery recovery =
                                        selection.recovery().orElseThrow();
                                // Recovery inspects the existing transaction using the approval
                                // recorded for it. RESUME is refused once that transaction is
                                // restoring or restored, so a rollback is not reapplied.
                                PreservedInstallResult checkedInstall = update == null
                                        ? preservedOperations.inspect(gameDir, selection, session)
                                        : updateOperations.inspect(gameDir, update, session);
                                result = Optional.of(checkedInstall);
                                error = checkedInstall.error();
                                if (error.isEmpty()
                                        && recovery.action() == RecoveryAction.RESUME
                                        && (checkedInstall.state()
                                                == PreservedInstallResult.State.RESTORING
                                                || checkedInstall.state()
                                                == PreservedInstallResult.State.RESTORED)) {
                                    error = Optional.of(new EngineError("RESTORE_ALREADY_STARTED",
                                            "RESUME cannot reapply a restoring/restored operation.",
                                            "Select RESTORE explicitly."));
                                }
                            }
                            // An error from any check turns the review into BLOCKED; otherwise it
                            // becomes REVIEWED and can be confirmed.
                            outcome = error.isEmpty()
                                    ? PreservedInstallView.State.REVIEWED : PreservedInstallView.State.BLOCKED;
                        } else {
                            PreservedInstallResult installed = update == null
                                    ? preservedOperations.install(gameDir, selection, approvalId, session)
                                    : updateOperations.install(gameDir, update, approvalId, session);
                            result = Optional.of(installed);
                            error = installed.error();
                            // A terminal result maps COMMITTED to PENDING_RESTART and any other
                            // terminal state to RESTORED. A nonterminal result is FAILED and gets
                            // INSTALL_INCOMPLETE when no error came with it.
                            outcome = installed.safeToClose()
                                    ? installed.state() == PreservedInstallResult.State.COMMITTED
                                            ? PreservedInstallView.State.PENDING_RESTART
                                            : PreservedInstallView.State.RESTORED
                                    : PreservedInstallView.State.FAILED;
                            if (error.isEmpty() && !installed.safeToClose()) {
                                error = Optional.of(new EngineError("INSTALL_INCOMPLETE",
                                        "A nonterminal installation outcome was returned.",
                                        "Inspect the transaction; absence of an installed path does not prove nothing was published."));
                            }
                        }
                    } catch (Exception failure) {
                        // Typed failures keep their code; anything else becomes
                        // PRESERVED_OUTCOME_UNKNOWN, because the operation may have partly run.
                        error = Optional.of(failure instanceof ControllerFailure typed
                                ? typed.error
                                : new EngineError("PRESERVED_OUTCOME_UNKNOWN",
                                        "Preserved operation did not return a verified outcome: "
                                                + failure.getClass().getSimpleName(),
                                        "Inspect retained transactions before retrying; no automatic close or rollback."));
                    }
                    PreservedInstallView completed = new PreservedInstallView(
                            outcome, Optional.of(reviewId), Optional.of(operation), admission, result,
                            Optional.empty(), error);
                    // A receipt is attempted for every outcome, including failures. If writing it
                    // fails, the view becomes FAILED and the receipt error replaces the operation
                    // error, while the result and admission are kept.
                    try {
                        Path receipt = update == null
                                ? preservedReceiptWriter.write(
                                        gameDir, selection, action, approvalId, completed)
                                : updateReceiptWriter.write(
                                        gameDir, update, action, approvalId, completed);
                        completed = new PreservedInstallView(outcome, completed.reviewId(),
                                completed.operationId(), admission, result, Optional.of(receipt), error);
                    } catch (Exception failure) {
                        error = Optional.of(new EngineError("PRESERVED_RECEIPT_WRITE_FAILED",
                                "Installation observation retained but its presentation receipt could not be saved.",
                                "Inspect the transaction and report permissions. Do not assume the committed result was undone; re-review explicitly."));
                        completed = new PreservedInstallView(PreservedInstallView.State.FAILED,
                                completed.reviewId(), completed.operationId(), admission, result,
                                Optional.empty(), error);
                    }
                    synchronized (gate) {
                        preservedView = completed;
                        installError = error;
                        if (review && update != null) updatePreview = preview;
                        // Only a REVIEWED outcome on an open controller is stored for
                        // `confirmPreserved`, together with the session it was checked against.
                        if (review && completed.state() == PreservedInstallView.State.REVIEWED
                                && !closed) {
                            preservedReview = new PreservedReview(
                                    reviewId, selection, update, session, admission.orElseThrow());
                        }
                        terminal(error.isEmpty() ? Phase.RESULT : Phase.ERROR,
                                "Preserved operation: " + completed.state()
                                        + ". Activation NOT_OBSERVED; reopen using the launcher after applying.",
                                error, Optional.empty(), completed.receipt());
                    }
                });
        // Undoes the reservation when `start` refused. Every refusal is reported as QUEUE_FULL
        // here.
        if (!accepted) {
            installing = false;
            installationLease.close();
            installationLease = null;
            preservedRefusal("QUEUE_FULL", "The shared coordinator refused the operation.");
            return Optional.empty();
        }
        return Optional.of(operation);
    }

    /**
     * Pins what a confirmation must match: the review ID, the selections, the session captured at
     * review and the admission that was read back.
     */
    private record PreservedReview(UUID id, PreservedInstallSelection selection,
            PreservedUpdateSelection update, InstallSession session,
            PreservedAdmissionResult admission) {}

    /**
     * The three preserved steps the worker calls. The package-private constructor can replace
     * them.
     */
    interface PreservedOperations {
        PreservedAdmissionResult review(Path root, PreservedInstallSelection selection);
        PreservedInstallResult inspect(Path root, PreservedInstallSelection selection,
                InstallSession session);
        PreservedInstallResult install(Path root, PreservedInstallSelection selection,
                UUID approvalId, InstallSession session);
    }

    static final class RealPreservedOperations implements PreservedOperations {
        @Override public PreservedAdmissionResult review(Path root, PreservedInstallSelection s) {
            // A review only reads the admission back against its pinned hash and data.
            return new PreservedAdmissionStore().inspect(root, s.admission(), s.admissionSha256(), s.data());
        }
        @Override public PreservedInstallResult inspect(
                Path root, PreservedInstallSelection s, InstallSession session) {
            // Callers use `inspect` only for recoveries, so the recovery selection is taken as
            // present.
            PreservedInstallSelection.Recovery r = s.recovery().orElseThrow();
            return new PreservedAddOnlyInstaller().inspect(root, r.transaction(), r.planSha256(),
                    new PreservedInstallApproval(s.admission(), s.admissionSha256(),
                            r.priorApprovalId()), s.data(), session);
        }
        @Override public PreservedInstallResult install(
                Path root, PreservedInstallSelection s, UUID approval, InstallSession session) {
            PreservedInstallApproval consent = new PreservedInstallApproval(
                    s.admission(), s.admissionSha256(), approval);
            PreservedAddOnlyInstaller installer = new PreservedAddOnlyInstaller();
            // A fresh selection is applied; a recovery selection is recovered with its chosen
            // action, using the same approval.
            if (s.recovery().isEmpty()) return installer.apply(root, consent, s.data(), session);
            PreservedInstallSelection.Recovery r = s.recovery().orElseThrow();
            return installer.recover(root, r.transaction(), r.planSha256(), consent,
                    s.data(), session, r.action());
        }
    }

    @FunctionalInterface
    interface PreservedReceiptWriter {
        /**
         * Returns the path of the written receipt, which the preserved view then carries.
         */
        Path write(Path root, PreservedInstallSelection selection,
                PreservedInstallReceipts.Action action, UUID approvalId,
                PreservedInstallView view) throws IOException;
    }

    /**
     * The update counterparts of the preserved steps.
     */
    interface UpdateOperations {
        PreservedUpdatePreview preview(Path root, PreservedUpdateSelection update, InstallSession session);
        PreservedInstallResult inspect(Path root, PreservedUpdateSelection update, InstallSession session);
        PreservedInstallResult install(Path root, PreservedUpdateSelection update, UUID approvalId,
                InstallSession session);
    }

    /**
     * Swaps in the update operations and their receipt writer, and uses the real preserved
     * operations.
     */
    ConversionController(Path root, Supplier<InstallSession> session, UpdateOperations operations,
            UpdateReceiptWriter writer) {
        this(root, session, new RealPreservedOperations(), new PreservedInstallReceipts()::write);
        updateOperations = Objects.requireNonNull(operations);
        updateReceiptWriter = Objects.requireNonNull(writer);
    }

    static final class RealUpdateOperations implements UpdateOperations {
        @Override public PreservedUpdatePreview preview(
                Path root, PreservedUpdateSelection update, InstallSession session) {
            PreservedInstallSelection s = update.replacement();
            return new PreservedUpdateInstaller().preview(root,
                    update.previousInstallation(), update.previousPlanSha256(), s.admission(),
                    s.admissionSha256(), s.data(), session);
        }
        /**
         * Builds the update approval from the replacement's admission pins together with the
         * previous installation and its plan hash.
         */
        private PreservedUpdateApproval approval(PreservedUpdateSelection update, UUID nonce) {
            PreservedInstallSelection s = update.replacement();
            return new PreservedUpdateApproval(new PreservedInstallApproval(
                    s.admission(), s.admissionSha256(), nonce),
                    update.previousInstallation(), update.previousPlanSha256());
        }
        @Override public PreservedInstallResult inspect(
                Path root, PreservedUpdateSelection update, InstallSession session) {
            PreservedInstallSelection s = update.replacement();
            PreservedInstallSelection.Recovery r = s.recovery().orElseThrow();
            return new PreservedUpdateInstaller().inspect(root, r.transaction(), r.planSha256(),
                    approval(update, r.priorApprovalId()), s.data(), session);
        }
        @Override public PreservedInstallResult install(
                Path root, PreservedUpdateSelection update, UUID nonce, InstallSession session) {
            PreservedInstallSelection s = update.replacement();
            PreservedUpdateInstaller installer = new PreservedUpdateInstaller();
            PreservedUpdateApproval consent = approval(update, nonce);
            if (s.recovery().isEmpty()) return installer.apply(root, consent, s.data(), session);
            PreservedInstallSelection.Recovery r = s.recovery().orElseThrow();
            return installer.recover(root, r.transaction(), r.planSha256(), consent, s.data(),
                    session, r.action());
        }
    }

    @FunctionalInterface
    interface UpdateReceiptWriter {
        Path write(Path root, PreservedUpdateSelection update,
                PreservedInstallReceipts.Action action, UUID approvalId,
                PreservedInstallView view) throws IOException;
    }

    /**
     * Body of one installation run; its result or InstallException is handled by
     * `startInstallation`.
     */
    @FunctionalInterface
    private interface InstallAction {
        TransactionResult run() throws Exception;
    }

    /**
     * The transactional install seam that the public constructor backs with
     * `TransactionalInstaller`.
     */
    interface InstallOperations {
        TransactionResult apply(Path root, List<InstallSelection> selected, InstallSession session)
                throws InstallException;
        List<TransactionResult> list(Path root, InstallSession session) throws InstallException;
        TransactionResult recover(Path root, Path transaction, InstallSession session, RecoveryAction action)
                throws InstallException;
    }

    public Optional<JobView> selectedJob() {
        // A null or removed selection ID finds no record, and the result is empty.
        synchronized (gate) { return Optional.ofNullable(jobRecords.get(selectedJobId)).map(this::jobView); }
    }

    /** Selects an existing session-local job; an unknown ID preserves the current detail. */
    public boolean selectJob(UUID id) {
        synchronized (gate) {
            // Refused after close; any known ID can be selected while work runs.
            if (closed || !jobRecords.containsKey(id)) return false;
            selectedJobId = id;
            return true;
        }
    }

    public boolean enqueue(List<Integer> indices, String bundle) {
        Objects.requireNonNull(indices); Objects.requireNonNull(bundle);
        synchronized (gate) {
            // `running && activeRecord == null` is grouped first. Enqueueing is allowed while a
            // queued job runs, but not during other operations or after close. The raw index count
            // is capped before duplicates are removed.
            if (closed || running && activeRecord == null || bundle.length() > 4096
                    || indices.size() > MAX_JOBS) return false;
            // Duplicate indices collapse, so [2, 2, 5] creates two records. An index is checked
            // against null and the entry range before it is unboxed.
            List<Integer> unique = indices.stream().distinct().toList();
            View view = state.get();
            if (unique.isEmpty() || unique.size() + jobRecords.size() > MAX_JOBS
                    || unique.stream().anyMatch(index -> index == null || index < 0
                    || index >= view.entries().size())) return false;
            for (int index : unique) {
                JobRecord record = new JobRecord(view.entries().get(index), bundle, false);
                // Each new record is queued and selected in turn, so the last one stays selected.
                // `drainNext` starts the head only if nothing is running.
                jobRecords.put(record.id, record); pending.addLast(record); selectedJobId = record.id;
            }
            drainNext(); return true;
        }
    }

    public boolean cancelJob(UUID id) {
        synchronized (gate) {
            JobRecord record = jobRecords.get(id);
            if (record == null) return false;
            // A queued job is removed and marked cancelled at once. The running job is cancelled
            // through `cancel`. A finished job returns false.
            if (pending.remove(record)) {
                record.status = JobState.CANCELLED; record.error = cancellation(); return true;
            }
            return activeRecord == record && cancel();
        }
    }

    public boolean clearFinished() {
        synchronized (gate) {
            if (closed || installing) return false;
            // Keeps only the active and queued records. If the selected record is gone, the first
            // remaining one is selected, or none.
            jobRecords.values().removeIf(record -> record != activeRecord && !pending.contains(record));
            if (!jobRecords.containsKey(selectedJobId)) selectedJobId = jobRecords.keySet().stream().findFirst().orElse(null);
            return true;
        }
    }

    public boolean refresh() {
        // Unlike most entry points, this one has no pending-queue check; `start` alone refuses
        // while running or closed.
        return start(Phase.INVENTORY, "Inspecting the input folder without loading mod classes.", () -> {
            BridgeWorkspace workspace = workspace();
            EngineOutcome<InventoryResult> outcome = await(() -> engine.inventory(workspace.input()));
            if (outcome.status() != EngineOutcome.Status.COMPLETED) { finish(outcome); return; }
            InventoryResult inventory = outcome.value().orElseThrow();
            // Writes READY directly instead of calling `terminal`, so the active record and
            // `globalError` are left alone. The view is still marked busy until the finally block
            // of `start` clears it, and the first row is selected when there are any.
            state.set(new View(Phase.READY, true, inventory.entries(),
                    inventory.entries().isEmpty() ? -1 : 0, inventory.truncated(),
                    inventory.truncated()
                            ? "Inventory limit reached; move fewer candidates into input."
                            : "Select one candidate. Analysis is not a promise that it can be converted.",
                    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
        });
    }

    public boolean select(int index) {
        synchronized (gate) {
            View value = state.get();
            if (closed || running || index < 0 || index >= value.entries().size()) return false;
            // Reselecting the same row keeps the existing message and result; choosing a new row
            // clears them.
            if (index == value.selected()) return true;
            state.set(new View(Phase.READY, false, value.entries(), index, value.inventoryTruncated(),
                    "Selected a different candidate. Analyze or convert it to obtain its own result; previous files remain unchanged.",
                    Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
            return true;
        }
    }

    public boolean analyzeSelected() {
        return startSelected(Phase.ANALYSIS, "Analyzing selected input; no code is executed.", (entry, workspace) -> {
            EngineOutcome<CompatibilityReport> outcome = await(() -> engine.analyze(entry.path()));
            if (outcome.status() != EngineOutcome.Status.COMPLETED) { finish(outcome); return; }
            CompatibilityReport report = outcome.value().orElseThrow();
            // The engine re-hashes the file, so a file changed since inventory is caught before a
            // report is written for it.
            if (!entry.fingerprint().orElseThrow().sha256().equals(report.input().sha256())) {
                throw failure("INPUT_CHANGED", "The selected input changed after inventory. Refresh before retrying.");
            }
            Path reportDirectory = operationDirectory(workspace, workspace.reports());
            Path target = reportDirectory.resolve("analysis.json");
            try {
                revalidateOperation(workspace, reportDirectory);
                new CanonicalReportWriter().writeAtomically(target, report, false, entry.path());
                // Only a job record receives the report path; a direct analysis still returns it
                // through the view.
                synchronized (gate) { if (activeRecord != null) activeRecord.compatibilityReport = target; }
            } catch (IOException error) {
                // The report directory is removed only if nothing was written to it, then the
                // write failure is reported as REPORT_WRITE_FAILED.
                cleanEmptyDirectory(reportDirectory);
                throw failure("REPORT_WRITE_FAILED",
                        "Analysis completed but its report could not be saved: " + error.getMessage());
            }
            terminal(Phase.RESULT,
                    "Analysis saved. " + report.complexity()
                            + "; conversion remains a separate validation.",
                    Optional.empty(), Optional.empty(), Optional.of(target));
        });
    }

    public boolean convertSelected(String explicitBundleDirectory) {
        String selectedBundle = Objects.requireNonNull(explicitBundleDirectory, "explicitBundleDirectory");
        // Runs when the user converts the selected row, and also for each queued job. The job
        // passes through ANALYZING, ANALYZED and CONVERTING; a fresh analysis and its report are
        // required before conversion.
        return startSelected(Phase.CONVERSION, "Converting into staging only; this session's mods cannot change.", (entry, workspace) -> {
            if (selectedBundle.length() > 4096) {
                throw failure("INVALID_MAPPING_PATH", "Mapping path is too long.");
            }
            MappingData mappingData;
            // A blank path uses the built-in simple-content data; any other path must be absolute
            // and may reuse a pinned review.
            if (selectedBundle.isBlank()) mappingData = MappingData.builtinSimpleContent();
            else {
                Path bundle = Path.of(selectedBundle);
                if (!bundle.isAbsolute()) throw failure("INVALID_MAPPING_PATH", "Select an absolute local bundle directory.");
                mappingData = selectedMappingData(bundle);
            }
            // The same checks as `classify`, applied on the worker. Validity was already checked
            // by `startSelected`, and these raise specific blocking codes.
            if (entry.duplicateModId()) throw failure("DUPLICATE_MOD_ID", "More than one inventoried input declares this mod ID.");
            if (entry.sourceProfile() != SourceProfile.FORGE_1_16_5_CANDIDATE) {
                throw failure("SOURCE_PROFILE_UNCONFIRMED", "Inventory did not identify a Forge 1.16.5 candidate.");
            }
            if (entry.alreadyConverted()) {
                throw failure("ALREADY_CONVERTED",
                        "This input carries converted-product metadata; do not convert it again.");
            }
            // `startSelected` or `drainNext` always set `activeRecord` before this runs, so it is
            // non-null here.
            synchronized (gate) { activeRecord.status = JobState.ANALYZING; }
            EngineOutcome<CompatibilityReport> analysis = await(() -> engine.analyze(entry.path()));
            if (analysis.status() != EngineOutcome.Status.COMPLETED) { finish(analysis); return; }
            CompatibilityReport compatibility = analysis.value().orElseThrow();
            if (!entry.fingerprint().orElseThrow().sha256().equals(compatibility.input().sha256())) {
                throw failure("INPUT_CHANGED", "The selected input changed after inventory. Refresh before retrying.");
            }
            checkCancelled();
            Path analysisDirectory = operationDirectory(workspace, workspace.reports());
            Path analysisPath = analysisDirectory.resolve("analysis.json");
            try {
                new CanonicalReportWriter().writeAtomically(analysisPath, compatibility, false, entry.path());
            } catch (IOException failure) {
                cleanEmptyDirectory(analysisDirectory); throw failure;
            }
            synchronized (gate) {
                activeRecord.compatibilityReport = analysisPath; activeRecord.status = JobState.ANALYZED;
            }
            checkCancelled();
            synchronized (gate) { activeRecord.status = JobState.CONVERTING; }
            Path staging = operationDirectory(workspace, workspace.staging());
            Path output = staging.resolve("converted.jar");
            Path reports = null;
            boolean published = false;
            try {
                revalidateOperation(workspace, staging);
                EngineOutcome<ConversionResult> outcome = await(() -> engine.convert(
                        new ConversionRequest(entry.path(), output, mappingData,
                                Optional.of(entry.fingerprint().orElseThrow().sha256()))));
                // `terminal` is called right after publication, so the staged JAR appears in the
                // view before report writing. A later failure in `start` can then report
                // POST_PUBLICATION_FAILURE.
                published = outcome.value().map(ConversionResult::converted).orElse(false);
                if (published) terminal(Phase.RESULT,
                        "Validated JAR staged; not installed, activated or game-tested.",
                        Optional.empty(), Optional.of(output), Optional.empty());
                if (published) {
                    Object outputInfo = outcome.value().orElseThrow().report().get("output");
                    // The committed output hash must be 64 lowercase hex characters. Without it
                    // the job cannot later be installed, so the run fails instead.
                    if (outputInfo instanceof Map<?, ?> values
                            && values.get("sha256") instanceof String sha
                            && sha.matches("[0-9a-f]{64}")) {
                        synchronized (gate) { activeRecord.outputSha256 = sha; }
                    } else throw new IllegalStateException("Engine omitted the committed output fingerprint");
                }
                if (outcome.value().isPresent()) {
                    reports = operationDirectory(workspace, workspace.reports());
                    Path report = reports.resolve("conversion.json");
                    revalidateOperation(workspace, reports);
                    CanonicalReportWriter writer = new CanonicalReportWriter();
                    writer.writeJsonAtomically(report,
                            writer.toJsonTree(outcome.value().orElseThrow().report()), false, entry.path());
                    synchronized (gate) { activeRecord.conversionReport = report; }
                    Object log = outcome.value().orElseThrow().report().get("transformationLog");
                    if (log != null) {
                        // The log must be a map with text keys. It is copied into an ordered tree
                        // before writing, and a bad shape is an IOException.
                        if (!(log instanceof Map<?, ?> logMap)) throw new IOException("Invalid transformation log structure");
                        Path logPath = reports.resolve("transformation-log.json");
                        Map<String, Object> logTree = new LinkedHashMap<>();
                        for (Map.Entry<?, ?> logEntry : logMap.entrySet()) {
                            if (!(logEntry.getKey() instanceof String key)) throw new IOException("Invalid transformation log key");
                            logTree.put(key, logEntry.getValue());
                        }
                        writer.writeJsonAtomically(logPath, writer.toJsonTree(logTree), false, entry.path());
                        synchronized (gate) { activeRecord.transformationLog = logPath; }
                    }
                    terminal(published ? Phase.RESULT : Phase.ERROR,
                            published
                                    ? "Validated JAR and report staged; not installed, activated or game-tested."
                                    : "Conversion refused. Inspect the report; no converted JAR was published.",
                            outcome.error(), published ? Optional.of(output) : Optional.empty(),
                            Optional.of(report));
                } else finish(outcome);
            } catch (IOException error) {
                // Splits I/O failures by whether the JAR was already published, so a saved
                // artifact is not reported as lost.
                terminal(Phase.ERROR,
                        published
                                ? "JAR staged, but its external report could not be saved. Do not mistake this for cancellation."
                                : "Local I/O failed. No converted JAR was published.",
                        Optional.of(new EngineError(published ? "REPORT_WRITE_FAILED_PUBLISHED" : "IO_ERROR",
                                error.getMessage() == null ? "Local I/O failed." : error.getMessage(),
                                "Inspect the reported staging path and filesystem permissions.")),
                        published ? Optional.of(output) : Optional.empty(), Optional.empty());
            } finally {
                // The staging directory is removed only for an unpublished run and only if empty.
                // The reports directory is likewise removed only if empty.
                if (!published) cleanEmptyDirectory(staging);
                if (reports != null) cleanEmptyDirectory(reports);
            }
        });
    }

    /** Pure snapshot-only button state; never blocks on an engine/filesystem operation. */
    public boolean canCancel() {
        synchronized (gate) {
            // Answers from flags and the last progress only. Cancellation is refused once the
            // engine reports PUBLICATION or COMPLETED. When no progress is known yet, it is
            // allowed.
            if (closed || !running || cancelRequested || !cancellable || !state.get().busy()) return false;
            EngineJob<?> job = activeJob;
            return job == null || job.latestProgress()
                    .map(progress -> progress.stage() != OperationStage.PUBLICATION
                            && progress.stage() != OperationStage.COMPLETED)
                    .orElse(true);
        }
    }

    public boolean cancel() {
        synchronized (gate) {
            // An admission run or engine job that refuses cancellation leaves the flag unset, so
            // no cancel is recorded for work that will still publish.
            if (!state.get().busy() || !cancellable) return false;
            if (admissionPreparation != null && !admissionPreparation.cancel()) return false;
            EngineJob<?> job = activeJob;
            if (job != null && !job.cancel()) return false;
            cancelRequested = true; return true;
        }
    }

    private boolean startSelected(Phase phase, String message, SelectedAction action) {
        synchronized (gate) {
            View value = state.get();
            if (closed || running) return false;
            Optional<InventoryResult.Entry> selection = value.selection();
            // A missing, unfingerprinted or errored selection is reported through `terminal` as
            // INVALID_SELECTION without starting anything.
            if (selection.isEmpty() || selection.orElseThrow().fingerprint().isEmpty()
                    || selection.orElseThrow().error().isPresent()) {
                terminal(Phase.ERROR, "Select a valid, inventoried input first.",
                        Optional.of(new EngineError("INVALID_SELECTION",
                                "There is no valid observed input selection.",
                                "Refresh the inventory and select a valid candidate.")),
                        Optional.empty(), Optional.empty());
                return false;
            }
            InventoryResult.Entry entry = selection.orElseThrow();
            // A direct analyze or convert gets its own record. A queued job already has
            // `activeRecord` from `drainNext`, which is reused.
            if (activeRecord == null) {
                if (jobRecords.size() == MAX_JOBS) return false;
                activeRecord = new JobRecord(entry, "", phase == Phase.ANALYSIS);
                activeRecord.status = phase == Phase.ANALYSIS ? JobState.ANALYZING : JobState.CONVERTING;
                jobRecords.put(activeRecord.id, activeRecord); selectedJobId = activeRecord.id;
            }
            // The input is revalidated on the worker before the action runs, so a file moved after
            // selection is refused.
            return start(phase, message, () -> {
                BridgeWorkspace workspace = workspace();
                validateObservedInput(entry, workspace);
                action.run(entry, workspace);
            });
        }
    }

    private boolean start(Phase phase, String message, Action action) {
        synchronized (gate) {
            if (closed || running) return false;
            // `cancellable` starts false for installs and APPLYING records, so `cancel` cannot
            // interrupt filesystem writes.
            running = true; globalError = Optional.empty(); cancelRequested = false;
            cancellable = !installing && (activeRecord == null
                    || activeRecord.status != JobState.APPLYING);
            View previous = state.get();
            state.set(new View(phase, true, previous.entries(), previous.selected(),
                    previous.inventoryTruncated(), message, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
            try {
                coordinator.execute(() -> {
                    try {
                        // Installation work skips the initial cancellation check, so a cancel
                        // request made just before it cannot abort it.
                        if (!isInstalling()
                                && (activeRecord == null || activeRecord.status != JobState.APPLYING)) {
                            checkCancelled();
                        }
                        action.run();
                    } catch (ControllerFailure failure) {
                        // A CANCELLED code ends in the CANCELLED phase; any other typed failure
                        // ends in ERROR.
                        terminal("CANCELLED".equals(failure.error.code()) ? Phase.CANCELLED : Phase.ERROR,
                                failure.error.message(), Optional.of(failure.error), Optional.empty(), Optional.empty());
                    } catch (Exception failure) {
                        View existing = state.get();
                        boolean installationFailure;
                        synchronized (gate) {
                            // During installation an unexpected exception means an unknown
                            // outcome. The record keeps PENDING_RESTART if an installed path was
                            // recorded, and becomes FAILED otherwise.
                            installationFailure = installing || activeRecord != null && (
                                    activeRecord.status == JobState.APPLYING
                                            || activeRecord.status == JobState.PENDING_RESTART);
                        }
                        if (installationFailure) {
                            EngineError error = new EngineError("INSTALL_OUTCOME_UNKNOWN",
                                    safeText(String.valueOf(failure.getMessage())),
                                    "Inspect transactions and mods before any retry. Do not assume installation failed or delete any file.");
                            synchronized (gate) {
                                terminal(Phase.ERROR,
                                        "Unexpected installation failure; inspect the transaction before taking further action.",
                                        Optional.of(error), Optional.empty(), Optional.empty());
                                installError = Optional.of(error);
                                for (JobRecord record : installationRecords) record.error = error;
                                if (activeRecord != null) {
                                    activeRecord.error = error;
                                    activeRecord.status = activeRecord.installed == null
                                            ? JobState.FAILED : JobState.PENDING_RESTART;
                                }
                            }
                        } else terminal(Phase.ERROR,
                                existing.artifact().isPresent()
                                        ? "JAR already staged; later report/cleanup failed. No installation was attempted."
                                        : "Controller operation failed; no installation was attempted.",
                                Optional.of(new EngineError(
                                        existing.artifact().isPresent() ? "POST_PUBLICATION_FAILURE"
                                                : failure instanceof IOException ? "IO_ERROR" : "CONTROLLER_ERROR",
                                        failure.getMessage() == null
                                                ? failure.getClass().getSimpleName() : failure.getMessage(),
                                        "Check the input, local data and workspace. Originals are never overwritten.")),
                                existing.artifact(), existing.report());
                    } finally {
                        List<JobRecord> summaries;
                        synchronized (gate) {
                            // A preparation still ANALYZING means its worker never reached its own
                            // finally block, for example when the initial cancellation check
                            // threw. Here it is settled as CANCELLED or FAILED.
                            if (preparationView.state() == PreservedPreparationView.State.ANALYZING
                                    && preparationView.operationId().isPresent()) {
                                PreservedPreparationView v = preparationView;
                                preparationView = new PreservedPreparationView(
                                        cancelRequested || closed
                                                ? PreservedPreparationView.State.CANCELLED
                                                : PreservedPreparationView.State.FAILED,
                                        v.operationId(), v.candidate(), v.admission(), v.reports(),
                                        Optional.empty(), state.get().error());
                            }
                            summaries = installing
                                    ? installationRecords
                                    : activeRecord == null ? List.of() : List.of(activeRecord);
                        }
                        // Receipts are written outside the gate because they touch the filesystem.
                        // During installation every affected record gets one; otherwise only the
                        // active record does.
                        for (JobRecord record : summaries) saveJobSummary(record);
                        synchronized (gate) {
                            finishCompositionInspection();
                            finishCohortInspection();
                            if (mappingDataReview.status() == MappingDataView.Status.RUNNING) {
                                mappingDataReview = new MappingDataView(
                                        cancelRequested || closed
                                                ? MappingDataView.Status.CANCELLED
                                                : MappingDataView.Status.FAILED,
                                        Optional.empty(), state.get().error());
                            }
                            // Resets every per-operation flag and releases the lease before
                            // clearing busy. `drainNext` then submits the next queued job from
                            // this thread, and that task waits in the one-slot queue until this
                            // one returns.
                            activeJob = null; cancellable = false; running = false; activeRecord = null;
                            installing = false; installationRecords = List.of(); installationAction = null;
                            if (installationLease != null) {
                                installationLease.close(); installationLease = null;
                            }
                            state.updateAndGet(value -> new View(value.phase(), false, value.entries(), value.selected(), value.inventoryTruncated(), value.message(), value.error(), value.artifact(), value.report(), value.progress()));
                            drainNext();
                        }
                    }
                });
                return true;
            } catch (RejectedExecutionException rejected) {
                // Clears the running flag that was set above, because no task will reach the
                // finally block that normally resets it.
                running = false;
                terminal(Phase.ERROR, "Controller cannot accept this operation.",
                        Optional.of(new EngineError("QUEUE_FULL",
                                "The bounded controller queue is full or closed.", "Wait for completion or reopen the screen.")),
                        Optional.empty(), Optional.empty());
                return false;
            }
        }
    }

    private <T> EngineOutcome<T> await(Supplier<EngineJob<T>> submit) throws Exception {
        EngineJob<T> job;
        synchronized (gate) {
            // The job is registered under the gate right after the cancellation check, so a
            // `cancel` can always reach it. The wait happens outside the lock.
            checkCancelled(); cancellable = true; job = submit.get(); activeJob = job;
        }
        // An ExecutionException or InterruptedException thrown here propagates to the generic
        // failure handling in `start`.
        EngineOutcome<T> outcome = job.completion().toCompletableFuture().get();
        synchronized (gate) { cancellable = false; activeJob = null; }
        return outcome;
    }

    private BridgeWorkspace workspace() throws IOException, ControllerFailure {
        checkCancelled();
        BridgeWorkspace workspace = BridgeWorkspace.inspect(gameDir);
        // The root is listed first so the child directories can be created under it. Creating a
        // directory that already exists is accepted after the layout is revalidated.
        for (Path directory : List.of(workspace.root(), workspace.input(), workspace.staging(),
                workspace.reports(), workspace.cache(), workspace.transactions())) {
            checkCancelled(); workspace.revalidate();
            try { Files.createDirectory(directory); }
            catch (FileAlreadyExistsException exists) { workspace.revalidate(); }
        }
        workspace.revalidate();
        return workspace;
    }

    private static void validateObservedInput(InventoryResult.Entry entry, BridgeWorkspace workspace) throws IOException, ControllerFailure {
        // The input must be a direct child of the real input directory. It must be a regular file,
        // not a symbolic link, and equal its own real path.
        if (!entry.path().getParent().equals(workspace.input()) || Files.isSymbolicLink(entry.path())
                || !Files.isRegularFile(entry.path(), LinkOption.NOFOLLOW_LINKS)
                || !entry.path().equals(entry.path().toRealPath())) {
            throw failure("UNSAFE_INPUT", "Selected input no longer belongs to the real input directory.");
        }
    }
    private static Path operationDirectory(BridgeWorkspace workspace, Path parent) throws IOException {
        workspace.revalidate();
        // A random UUID name. `createDirectory` fails if the name exists, so every operation gets
        // a directory of its own.
        Path result = parent.resolve(UUID.randomUUID().toString());
        Files.createDirectory(result); revalidateOperation(workspace, result); return result;
    }
    private static void revalidateOperation(BridgeWorkspace workspace, Path operation) throws IOException {
        workspace.revalidate();
        // The `&&` binds first: the parent must be either staging or reports. Any link,
        // non-directory or alias is refused with an IOException.
        if (!operation.getParent().equals(workspace.staging()) && !operation.getParent().equals(workspace.reports())
                || Files.isSymbolicLink(operation)
                || !Files.isDirectory(operation, LinkOption.NOFOLLOW_LINKS)
                || !operation.equals(operation.toRealPath())) throw new IOException("Unsafe operation directory");
    }
    /** Never follows a replacement; a nonempty or unknown directory is left untouched. */
    private static void cleanEmptyDirectory(Path owned) throws IOException {
        // A swapped-in link or alias raises an IOException rather than being deleted.
        if (Files.isSymbolicLink(owned)
                || !Files.isDirectory(owned, LinkOption.NOFOLLOW_LINKS)
                || !owned.equals(owned.toRealPath())) {
            throw new IOException("Refusing cleanup of replaced operation directory");
        }
        boolean empty;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(owned)) {
            empty = !children.iterator().hasNext();
        }
        if (empty) Files.delete(owned);
    }
    private void checkCancelled() throws ControllerFailure {
        synchronized (gate) {
            // Also fires after close, so closing the screen stops work at the next check.
            if (cancelRequested || closed) throw failure("CANCELLED", "Operation cancelled before engine publication.");
        }
    }
    private void finish(EngineOutcome<?> outcome) {
        // Callers pass only unfinished outcomes, which are required to carry an error.
        EngineError error = outcome.error().orElseThrow();
        terminal(outcome.status() == EngineOutcome.Status.CANCELLED ? Phase.CANCELLED : Phase.ERROR,
                error.message(), Optional.of(error), Optional.empty(), Optional.empty());
    }
    private void terminal(Phase phase, String message, Optional<EngineError> error,
            Optional<Path> artifact, Optional<Path> report) {
        synchronized (gate) {
            // The global error only changes when no job record is active. Records in APPLYING or
            // PENDING_RESTART are skipped, so their installation state is not overwritten.
            if (activeRecord == null) globalError = error;
            if (activeRecord != null && activeRecord.status != JobState.APPLYING
                    && activeRecord.status != JobState.PENDING_RESTART) {
                activeRecord.error = error.orElse(null);
                if (artifact.isPresent()) activeRecord.artifact = artifact.orElseThrow();
                if (activeRecord.analysisOnly && report.isPresent()) activeRecord.compatibilityReport = report.orElseThrow();
                // Status precedence: cancellation, then a staged artifact (CONVERTED), then an
                // error (BLOCKED or FAILED), then RESULT (ANALYZED). Any other combination leaves
                // the status unchanged.
                if (phase == Phase.CANCELLED) activeRecord.status = JobState.CANCELLED;
                else if (activeRecord.artifact != null) activeRecord.status = JobState.CONVERTED;
                else if (error.isPresent()) activeRecord.status = blocked(error.orElseThrow().code()) ? JobState.BLOCKED : JobState.FAILED;
                else if (phase == Phase.RESULT) activeRecord.status = JobState.ANALYZED;
            }
            // `busy` mirrors `running`, so it stays true while a worker reports and is cleared by
            // the finally block in `start`. Progress is dropped.
            state.updateAndGet(previous -> new View(phase, running, previous.entries(), previous.selected(), previous.inventoryTruncated(), message, error, artifact, report, Optional.empty()));
        }
    }

    @Override public void close() {
        synchronized (gate) {
            if (closed) return;
            // Queued jobs are marked cancelled and the running one is asked to cancel before the
            // flag is set, so `cancel` still sees an open controller.
            for (JobRecord record : pending) {
                record.status = JobState.CANCELLED; record.error = cancellation();
            }
            pending.clear();
            cancel();
            closed = true;
        }
        // Shutdown happens outside the gate. Already accepted tasks still run, and see `closed` at
        // their next cancellation check.
        coordinator.shutdown(); engine.close();
        pathWorker.shutdown();
    }

    public static String safeText(String text) {
        StringBuilder result = new StringBuilder();
        // Keeps at most 512 code points and replaces control characters, format characters and '§'
        // with spaces. "a\nb" becomes "a b".
        Objects.requireNonNull(text).codePoints().limit(512).forEach(cp ->
                result.appendCodePoint(Character.isISOControl(cp)
                        || Character.getType(cp) == Character.FORMAT || cp == '§' ? ' ' : cp));
        return result.toString();
    }

    /** Applies one converted job using the given loaded-mod IDs and no open world. */
    public boolean applyJob(UUID id, Set<String> loadedModIds) {
        // Wraps one job in an install session with the given mod IDs, no other loaded files and no
        // open world.
        return applyJobs(Map.of(id, Optional.empty()),
                new InstallSession(loadedModIds, Set.of(), false)).isPresent();
    }

    /**
     * Starts one journaled transaction for the explicitly selected artifacts.
     * Every mapped replacement must be explicitly approved by its Path field. The operation
     * cannot be cancelled; screen close cannot interrupt its filesystem writes.
     */
    public Optional<UUID> applyJobs(Map<UUID, Optional<Path>> approvals, InstallSession session) {
        Objects.requireNonNull(approvals);
        Objects.requireNonNull(session);
        synchronized (gate) {
            // At most four jobs per transaction, and only when nothing else runs or is queued.
            if (closed || running || !pending.isEmpty() || approvals.isEmpty() || approvals.size() > 4) {
                return Optional.empty();
            }
            List<JobRecord> records = new ArrayList<>();
            List<InstallSelection> selected = new ArrayList<>();
            for (Map.Entry<UUID, Optional<Path>> approval : approvals.entrySet()) {
                JobRecord record = jobRecords.get(approval.getKey());
                // Every artifact, output hash and report path must be present. One job that does
                // not qualify refuses the whole batch.
                if (record == null || record.status != JobState.CONVERTED || record.artifact == null
                        || record.outputSha256 == null || record.compatibilityReport == null
                        || record.conversionReport == null || record.transformationLog == null) {
                    return Optional.empty();
                }
                records.add(record);
                // Records and selections are built in the same loop, so the installer's entry
                // index `i` refers to `records.get(i)`.
                selected.add(new InstallSelection(
                        record.entry.path(), record.entry.fingerprint().orElseThrow().sha256(),
                        record.artifact, record.outputSha256,
                        Objects.requireNonNull(approval.getValue())));
            }
            Optional<UUID> accepted = startInstallation(session, records, "APPLY", () -> {
                TransactionResult result = installer.apply(gameDir, selected, session);
                synchronized (gate) {
                    for (TransactionResult.EntryResult entry : result.entries()) {
                        if (entry.index() >= 0 && entry.index() < records.size()) {
                            updateInstalledRecord(records.get(entry.index()), result, entry);
                        }
                    }
                }
                return result;
            });
            if (accepted.isPresent()) {
                // Records become APPLYING only after the coordinator accepts the task, so a
                // refusal leaves them CONVERTED.
                for (JobRecord record : records) {
                    record.status = JobState.APPLYING; record.error = null;
                }
            }
            return accepted;
        }
    }

    public boolean refreshTransactions(InstallSession session) {
        Objects.requireNonNull(session);
        synchronized (gate) {
            if (closed || running) return false;
            return start(Phase.INVENTORY,
                    "Inspecting persistent transactions without changing installed files.", () -> {
                try {
                    List<TransactionResult> observed = installer.list(gameDir, session);
                    synchronized (gate) {
                        transactions = observed;
                        // An install error is kept while a transaction result is present;
                        // otherwise a clean listing clears it.
                        if (installResult == null) installError = Optional.empty();
                    }
                    terminal(Phase.RESULT,
                            "Transaction inventory inspected; recovery always requires confirmation.",
                            Optional.empty(), Optional.empty(), Optional.empty());
                } catch (InstallException failure) {
                    EngineError error = new EngineError(
                            failure.code(), failure.getMessage(), failure.remediation());
                    synchronized (gate) { transactions = List.of(); installError = Optional.of(error); }
                    terminal(Phase.ERROR, error.message(), Optional.of(error),
                            Optional.empty(), Optional.empty());
                }
            });
        }
    }

    public Optional<UUID> recoverTransaction(
            Path transaction, RecoveryAction action, InstallSession session) {
        Objects.requireNonNull(transaction); Objects.requireNonNull(action); Objects.requireNonNull(session);
        synchronized (gate) {
            // Only transactions seen in the last listing can be recovered; an unlisted path
            // returns empty without starting.
            if (transactions.stream().noneMatch(value -> value.transaction().equals(transaction))) {
                return Optional.empty();
            }
            List<JobRecord> records = jobRecords.values().stream()
                    .filter(record -> transaction.equals(record.transaction)).toList();
            // Jobs are linked by their stored transaction path, and each is matched to an entry by
            // its stored index.
            return startInstallation(session, records, action.name(), () -> {
                TransactionResult result = installer.recover(gameDir, transaction, session, action);
                synchronized (gate) {
                    for (JobRecord record : records) {
                        for (TransactionResult.EntryResult entry : result.entries()) {
                            if (record.transactionEntryIndex == entry.index()) {
                                updateInstalledRecord(record, result, entry);
                            }
                        }
                    }
                }
                return result;
            });
        }
    }

    /**
     * Attaches one installer entry to one job. The entry state decides the job status: INSTALLED
     * gives PENDING_RESTART, PREPARED or RESTORED gives CONVERTED, and anything else gives FAILED.
     */
    private void updateInstalledRecord(
            JobRecord record, TransactionResult result, TransactionResult.EntryResult entry) {
        // The entry must carry the job's output hash and one of the job's mod id and version
        // pairs (a declared ${file.jarVersion} was resolved by the conversion). Otherwise the job
        // fails and no transaction is attached.
        if (!Objects.equals(record.outputSha256, entry.sha256()) || record.entry.mods().stream().noneMatch(
                mod -> mod.modId().equals(entry.modId()) && (mod.version().equals(entry.version())
                        || mod.version().equals("${file.jarVersion}")))) {
            record.status = JobState.FAILED;
            record.error = new EngineError("INSTALL_RESULT_MISMATCH",
                    "Installer entry does not match the selected job identity and hash.",
                    "Inspect the transaction; no installed-file claim was attached to this job.");
            return;
        }
        // The transaction and entry index kept here are what `recoverTransaction` later uses to
        // find this job again.
        record.transaction = result.transaction();
        record.transactionEntryIndex = entry.index();
        record.installationObservation = new InstallationObservation(
                installOperation, installationAction, result.transaction(), result.status(),
                entry.index(), entry.state(), result.safeToClose());
        record.installed = entry.installed().orElse(null);
        // An entry error takes precedence over the transaction error.
        record.error = entry.error().or(result::error).orElse(null);
        record.status = entry.state() == TransactionResult.EntryState.INSTALLED
                ? JobState.PENDING_RESTART
                : entry.state() == TransactionResult.EntryState.PREPARED
                        || entry.state() == TransactionResult.EntryState.RESTORED
                        ? JobState.CONVERTED : JobState.FAILED;
    }

    private Optional<UUID> startInstallation(
            InstallSession session, List<JobRecord> records, String actionName,
            InstallAction action) {
        synchronized (gate) {
            // Reservation assigns the operation ID used below. Each record gets a placeholder
            // observation with no status, which marks it as not yet matched by the result.
            if (!reserveInstallation(session)) return Optional.empty();
            installationRecords = List.copyOf(records);
            installationAction = actionName;
            UUID operation = installOperation;
            for (JobRecord record : records) {
                record.installationObservation = new InstallationObservation(
                        operation, actionName, null, null, null, null, false);
            }
            boolean accepted = start(Phase.CONVERSION,
                    "Applying a journaled operation for the next launch; this operation cannot be cancelled.",
                    () -> {
                        try {
                        TransactionResult result = action.run();
                        synchronized (gate) {
                            installResult = result;
                            installError = result.error();
                            // A record whose observation still has no status received no entry
                            // from `updateInstalledRecord`. It takes the batch error, or
                            // INSTALL_RESULT_MISMATCH when the batch has none.
                            for (JobRecord record : records) {
                                if (record.installationObservation.status() == null) {
                                    record.installationObservation = new InstallationObservation(
                                            operation, actionName, result.transaction(),
                                            result.status(), null, null, result.safeToClose());
                                    // A batch result without this job's entry keeps the batch error,
                                    // or else records a mismatch.
                                    record.error = result.error().orElseGet(() -> new EngineError(
                                            "INSTALL_RESULT_MISMATCH",
                                            "Installer omitted a verified per-file outcome for this job.",
                                            "Inspect the transaction; do not infer installation from the batch status."));
                                }
                            }
                            if (installError.isEmpty()) {
                                installError = records.stream()
                                        .map(record -> record.error)
                                        .filter(Objects::nonNull)
                                        .filter(error -> error.code().equals("INSTALL_RESULT_MISMATCH"))
                                        .findFirst();
                            }
                            // Replaces any listed entry for the same transaction, so the list
                            // keeps one current result per transaction.
                            List<TransactionResult> updated = new ArrayList<>(transactions);
                            updated.removeIf(value -> value.transaction().equals(result.transaction()));
                            updated.add(result);
                            transactions = List.copyOf(updated);
                        }
                        terminal(result.safeToClose() && installError.isEmpty()
                                        ? Phase.RESULT : Phase.ERROR,
                                "Transaction: " + result.status()
                                        + ". Files are not activated in this session.",
                                installError, Optional.empty(), Optional.of(result.transaction()));
                        } catch (InstallException failure) {
                            // An InstallException is a refusal, not an unknown outcome. Every
                            // record gets its error and whatever transaction path the installer
                            // reported.
                            EngineError error = new EngineError(
                                    failure.code(), failure.getMessage(), failure.remediation());
                            synchronized (gate) {
                                installError = Optional.of(error);
                                for (JobRecord record : records) {
                                    record.error = error;
                                    record.installationObservation = new InstallationObservation(
                                            operation, actionName, failure.transaction().orElse(null),
                                            null, null, null, false);
                                }
                            }
                            terminal(Phase.ERROR, "Installation refused: " + error.message(),
                                    Optional.of(error), Optional.empty(), failure.transaction());
                        } finally {
                            synchronized (gate) {
                                for (JobRecord record : records) {
                                    if (record.status == JobState.APPLYING) {
                                        // Records still APPLYING have no per-entry outcome. A
                                        // refusal before any result, meaning no result and an
                                        // error, returns them to CONVERTED. Any other case marks
                                        // them FAILED.
                                        record.status = installResult == null && installError.isPresent()
                                                ? JobState.CONVERTED : JobState.FAILED;
                                        record.error = installError.orElseGet(() -> new EngineError(
                                                "INSTALL_OUTCOME_UNKNOWN",
                                                "No verified per-file outcome was returned.",
                                                "Inspect the journal before retrying."));
                                    }
                                }
                            }
                        }
                    });
            if (!accepted) {
                // Undoes the reservation and releases the lease, because `start` refused and its
                // finally block will not run.
                installing = false; installationLease.close(); installationLease = null; installationRecords = List.of();
                installationAction = null;
                return Optional.empty();
            }
            return Optional.of(operation);
        }
    }

    private boolean reserveInstallation(InstallSession session) {
        // Callers hold the gate. An open world or an unavailable shutdown guard is recorded as
        // both the install error and the global error.
        if (closed || running || !pending.isEmpty()) return false;
        if (session.worldOpen()) {
            installError = Optional.of(new EngineError("WORLD_OPEN",
                    "Installation is unavailable while a world or connection is open.",
                    "Return to the title screen before applying or recovering results."));
            globalError = installError;
            return false;
        }
        try {
            installationLease = InstallationShutdownBarrier.acquire();
        } catch (IllegalStateException | SecurityException failure) {
            installError = Optional.of(new EngineError("SHUTDOWN_GUARD_UNAVAILABLE",
                    safeText(String.valueOf(failure.getMessage())),
                    "Do not apply while shutdown has begun or shutdown hooks are unavailable."));
            globalError = installError;
            return false;
        }
        // Each reservation gets a new operation ID and clears the previous install result and
        // error.
        installing = true; installOperation = UUID.randomUUID();
        installResult = null; installError = Optional.empty();
        return true;
    }

    /** Opens exactly raltelor/input through the host-provided file opener. */
    public boolean openInput(Consumer<Path> opener, Consumer<EngineOutcome<Path>> completion) {
        return requestPath(() -> {
            // Resolves and checks the input directory on the path worker, not on the calling
            // thread.
            BridgeWorkspace workspace = BridgeWorkspace.inspect(gameDir); workspace.revalidate();
            Path path = workspace.input(); requireReal(path, true); return path;
        }, opener, completion);
    }

    /** Opens only a fixed directly selected artifact, report, or direct staging operation child. */
    public boolean openJobPath(UUID id, JobPathKind kind, Consumer<Path> opener, Consumer<EngineOutcome<Path>> completion) {
        final Path selected;
        synchronized (gate) {
            JobRecord record = jobRecords.get(id);
            if (record == null) return false;
            // The path is chosen under the gate, then checked on the worker. RESULT_FOLDER is the
            // artifact's parent and must lie strictly inside staging; report kinds must lie inside
            // reports.
            selected = switch (kind) {
                case RESULT_FOLDER -> record.artifact == null ? null : record.artifact.getParent();
                case COMPATIBILITY_REPORT -> record.compatibilityReport;
                case CONVERSION_REPORT -> record.conversionReport;
                case TRANSFORMATION_LOG -> record.transformationLog;
            };
        }
        if (selected == null) return false;
        return requestPath(() -> {
            BridgeWorkspace workspace = BridgeWorkspace.inspect(gameDir); workspace.revalidate();
            Path boundary = kind == JobPathKind.RESULT_FOLDER ? workspace.staging() : workspace.reports();
            if (!(selected.startsWith(boundary) && !selected.equals(boundary))) throw new IOException("Result path outside its operation area");
            requireReal(selected.getParent(), true); requireReal(selected, kind == JobPathKind.RESULT_FOLDER);
            // Reports must end in .json and be at most 32 × 1024 × 1024 = 33,554,432 bytes before
            // they are opened.
            if (kind != JobPathKind.RESULT_FOLDER && (!selected.getFileName().toString().endsWith(".json") || Files.size(selected) > 32L * 1024 * 1024))
                throw new IOException("Invalid or oversized report path");
            return selected;
        }, opener, completion);
    }

    private boolean requestPath(PathAction action, Consumer<Path> opener, Consumer<EngineOutcome<Path>> completion) {
        Objects.requireNonNull(opener); Objects.requireNonNull(completion);
        synchronized (gate) {
            if (closed) return false;
            try {
                // The opener and the completion callback both run on the path worker thread. Any
                // failure, including a close before the task runs, becomes PATH_ACTION_FAILED.
                pathWorker.execute(() -> {
                    EngineOutcome<Path> outcome;
                    try {
                        synchronized (gate) {
                            if (closed) throw new IOException("Screen closed before opening the path");
                        }
                        Path path = action.run(); opener.accept(path); outcome = EngineOutcome.completed(path);
                    } catch (Exception failure) {
                        outcome = EngineOutcome.failed(new EngineError("PATH_ACTION_FAILED", safeText(String.valueOf(failure.getMessage())),
                                "Inspect filesystem permissions or copy the validated result path manually."));
                    }
                    completion.accept(outcome);
                });
                return true;
            } catch (RejectedExecutionException full) { return false; }
        }
    }
    private static void requireReal(Path path, boolean directory) throws IOException {
        // Requires a real directory or regular file, not a link, equal to its own real path.
        if (Files.isSymbolicLink(path) || !(directory ? Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) : Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) || !path.equals(path.toRealPath())) throw new IOException("Path no longer resolves to the expected real file/directory");
    }

    private void drainNext() {
        // Called with the gate held. Records whose row left the inventory are failed and skipped.
        // The loop returns after the first job that starts, and that job's finally block drains
        // the next one.
        while (!closed && !running && !pending.isEmpty()) {
            JobRecord record = pending.removeFirst(); activeRecord = record; selectedJobId = record.id;
            View view = state.get(); int index = -1;
            for (int i = 0; i < view.entries().size(); i++) if (view.entries().get(i).path().equals(record.entry.path())) { index = i; break; }
            if (index < 0) {
                record.status = JobState.FAILED;
                record.error = new EngineError("INPUT_CHANGED", "Observed row no longer exists.", "Refresh the input list.");
                activeRecord = null; continue;
            }
            state.set(new View(Phase.READY, false, view.entries(), index, view.inventoryTruncated(),
                    "Starting the next queued job.", Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty()));
            record.status = JobState.CONVERTING;
            // `drainNext` has already set `activeRecord`, so `convertSelected` reuses it. If
            // `startSelected` refused with an error, that error is kept; otherwise
            // INVALID_SELECTION is recorded.
            if (!convertSelected(record.bundle)) {
                if (record.error == null) {
                    record.status = JobState.FAILED;
                    record.error = new EngineError("INVALID_SELECTION", "Cannot run the queued selection.", "Refresh the input inventory.");
                }
                activeRecord = null;
            } else return;
        }
    }

    private JobView jobView(JobRecord record) {
        // The label joins up to four mod display names, using the mod ID when a name is blank, and
        // falls back to the file name. Live progress is shown only for the active record while an
        // engine job runs.
        return new JobView(record.id, record.entry.path(), record.entry.mods().stream()
                .map(mod -> mod.displayName().isBlank() ? mod.modId() : mod.displayName()).limit(4)
                .reduce((a, b) -> a + ", " + b).orElse(record.entry.path().getFileName().toString()),
                record.status, Optional.ofNullable(record.error), Optional.ofNullable(record.artifact),
                Optional.ofNullable(record.compatibilityReport), Optional.ofNullable(record.transformationLog),
                Optional.ofNullable(record.conversionReport), Optional.ofNullable(record.installed),
                record == activeRecord && activeJob != null ? activeJob.latestProgress() : Optional.empty(),
                "raltelor.job." + record.status.name().toLowerCase(Locale.ROOT));
    }

    private void saveJobSummary(JobRecord record) {
        try {
            BridgeWorkspace workspace = BridgeWorkspace.inspect(gameDir);
            workspace.revalidate();
            // The receipt goes next to the job's compatibility report, or else next to its
            // conversion report; a fresh reports directory is created only when neither exists.
            Path directory = record.compatibilityReport != null
                    ? record.compatibilityReport.getParent()
                    : record.conversionReport != null
                    ? record.conversionReport.getParent()
                    : operationDirectory(workspace, workspace.reports());
            revalidateOperation(workspace, directory);
            JobView summary;
            synchronized (gate) { summary = jobView(record); }
            // The saved-report index is written only for conversion events. An index failure is
            // appended to the record's error, while its existing code is kept.
            if (record.installationObservation == null) {
                Map<SavedReport.Kind, Path> saved = new EnumMap<>(SavedReport.Kind.class);
                if (record.compatibilityReport != null) {
                    saved.put(SavedReport.Kind.COMPATIBILITY, record.compatibilityReport);
                }
                if (record.conversionReport != null) {
                    saved.put(SavedReport.Kind.CONVERSION, record.conversionReport);
                }
                if (record.transformationLog != null) {
                    saved.put(SavedReport.Kind.TRANSFORMATIONS, record.transformationLog);
                }
                if (!saved.isEmpty()) {
                    try {
                        new SavedReportStore().writeIndex(gameDir, record.id,
                                record.entry.fingerprint().orElseThrow().sha256(), directory,
                                saved, record.entry.path());
                    } catch (IOException indexError) {
                        synchronized (gate) {
                            record.error = new EngineError(
                                    record.error == null ? "SAVED_REPORT_INDEX_FAILED" : record.error.code(),
                                    safeText((record.error == null ? "" : record.error.message() + " ")
                                            + "Persistent report index unavailable: "
                                            + indexError.getMessage()),
                                    "Current-session reports and committed result retain their states. Inspect permissions/report size; historical report access may be unavailable.");
                            summary = jobView(record);
                        }
                    }
                }
            }
            Map<String, Object> tree = new LinkedHashMap<>();
            tree.put("schemaVersion", 2);
            tree.put("reportType", "RALTELOR_JOB");
            tree.put("jobId", record.id.toString());
            // The sequence is counted per record, so successive receipts for one job are numbered
            // 1, 2 and so on.
            tree.put("sequence", ++record.receiptSequence);
            tree.put("event", record.installationObservation == null
                    ? "CONVERSION" : "INSTALLATION");
            tree.put("state", summary.status().name());
            tree.put("input", record.entry.path().getFileName().toString());
            tree.put("inputSha256", record.entry.fingerprint()
                    .map(value -> value.sha256()).orElse("UNKNOWN"));
            tree.put("artifactSha256", record.outputSha256);
            tree.put("artifact", summary.artifact().map(Path::toString).orElse(null));
            tree.put("installed", summary.installed().map(Path::toString).orElse(null));
            tree.put("transaction", record.transaction == null
                    ? null : record.transaction.toString());
            tree.put("installation", record.installationObservation == null
                    ? null : record.installationObservation.tree());
            // Without a trusted runtime/load observation this product intentionally records
            // that activation is unknown/not observed rather than claiming an activation.
            tree.put("activation", "NOT_OBSERVED");
            tree.put("error", summary.error().map(error -> Map.<String, Object>of(
                    "code", error.code(), "message", safeText(error.message()),
                    "remediation", safeText(error.remediation()))).orElse(null));
            CanonicalReportWriter writer = new CanonicalReportWriter();
            // Each receipt gets a new random file name, so earlier receipts for the job stay in
            // place.
            writer.writeJsonAtomically(directory.resolve("job-" + UUID.randomUUID() + ".json"), writer.toJsonTree(tree), false, record.entry.path());
        } catch (Exception failure) {
            // A receipt failure is added to the record's error. During installation it also sets
            // the install and global errors and switches the view to ERROR.
            synchronized (gate) {
                record.error = new EngineError(record.error == null ? "JOB_REPORT_WRITE_FAILED" : record.error.code(),
                        safeText((record.error == null ? "" : record.error.message() + " ") + "Job receipt could not be saved: " + failure.getMessage()),
                        "Inspect workspace permissions. Existing published/installed paths keep their recorded states.");
                if (installing) {
                    installError = Optional.of(new EngineError(
                            "JOB_REPORT_WRITE_FAILED", record.error.message(),
                            record.error.remediation()));
                    globalError = installError;
                    state.updateAndGet(value -> new View(Phase.ERROR, value.busy(),
                            value.entries(), value.selected(), value.inventoryTruncated(),
                            "Installation outcome retained, but its job receipt could not be saved.",
                            installError, value.artifact(), value.report(), value.progress()));
                }
            }
        }
    }
    private static boolean blocked(String code) {
        // These codes mean the input or data cannot proceed as selected; jobs and preparations
        // show them as BLOCKED instead of FAILED.
        return Set.of("UNSUPPORTED", "SOURCE_PROFILE_UNCONFIRMED", "DUPLICATE_MOD_ID",
                "MAPPING_DATA_REQUIRED", "INVALID_MAPPING_PATH", "ALREADY_CONVERTED").contains(code);
    }
    private static EngineError cancellation() {
        return new EngineError("CANCELLED", "Queued operation cancelled before execution.",
                "Queue it again when ready.");
    }
    /**
     * Mutable job state guarded by the gate. `transactionEntryIndex` is -1 until an installer
     * entry is matched.
     */
    private static final class JobRecord {
        private final UUID id = UUID.randomUUID(); private final InventoryResult.Entry entry;
        private final String bundle; private final boolean analysisOnly; private JobState status = JobState.QUEUED;
        private EngineError error; private Path artifact; private Path compatibilityReport; private Path transformationLog;
        private Path conversionReport; private Path installed; private Path transaction;
        private String outputSha256; private int receiptSequence;
        private int transactionEntryIndex = -1;
        private InstallationObservation installationObservation;
        private JobRecord(InventoryResult.Entry entry, String bundle, boolean analysisOnly) {
            this.entry = entry; this.bundle = bundle; this.analysisOnly = analysisOnly;
        }
    }

    /** This-session operation trace; never inferred from scanning raltelor/mods. */
    private record InstallationObservation(
            UUID operationId,
            String action,
            Path transaction,
            TransactionResult.Status status,
            Integer entryIndex,
            TransactionResult.EntryState entryState,
            boolean transactionSafeToClose) {
        /**
         * Serializes the observation for the job receipt. Fields not yet observed, such as the
         * status in a placeholder, are written as null.
         */
        Map<String, Object> tree() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("operationId", operationId.toString());
            result.put("action", action);
            result.put("transaction", transaction == null ? null : transaction.toString());
            result.put("transactionStatus", status == null ? null : status.name());
            result.put("entryIndex", entryIndex);
            result.put("entryState", entryState == null ? null : entryState.name());
            result.put("transactionSafeToClose", transactionSafeToClose);
            return result;
        }
    }
    /**
     * Resolves and checks a path on the path worker before it is handed to the opener.
     */
    @FunctionalInterface private interface PathAction { Path run() throws Exception; }

    /** Called after each preparation stage is published, outside the gate lock; the default is a no-op. */
    @FunctionalInterface
    interface PreparationHook {
        void reached(PreservedPreparationView.State stage) throws Exception;
    }

    @FunctionalInterface
    interface SavedReportReader {
        /**
         * The cancellation probe lets a long read stop when the controller closes or a cancel is
         * requested.
         */
        EngineOutcome<SavedReport> read(
                Path gameDirectory,
                JobHistory.Receipt receipt,
                SavedReport.Kind kind,
                BooleanSupplier cancelled);
    }
    /**
     * Every controller failure shares one remediation text; only the code and message differ.
     */
    private static ControllerFailure failure(String code, String message) {
        return new ControllerFailure(new EngineError(code, message, "Refresh or correct the local input/data and retry."));
    }
    /**
     * A checked exception carrying a typed error. `start` and the preparation worker unwrap it,
     * and a CANCELLED code leads to the CANCELLED phase.
     */
    private static final class ControllerFailure extends Exception {
        private final EngineError error;
        private ControllerFailure(EngineError error) { super(error.message()); this.error = error; }
    }
    /**
     * Body of one coordinator task submitted through `start`.
     */
    @FunctionalInterface private interface Action { void run() throws Exception; }
    /**
     * Body run by `startSelected` after the selected input has been revalidated against the
     * workspace.
     */
    @FunctionalInterface private interface SelectedAction { void run(InventoryResult.Entry entry, BridgeWorkspace workspace) throws Exception; }
}
