/*
 * Creates and rechecks admission records in a game workspace's transactions directory. prepare
 * fingerprints the selected original and staged candidate, then copies the candidate into a new
 * UUID-named transaction directory and inspects that copy. It then writes admission-v1.json and an
 * admission-checked-v1.json checkpoint while holding the installation lock and pinned directory
 * identities. inspect and resume reread the plan, verify its digest and bound inputs, and redo the
 * inspection; only resume writes the checkpoint. prepare, inspect and resume catch exceptions and
 * return them as RECOVERY_REQUIRED results, and a Hook is called at named boundaries between the
 * steps.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.conversion.PreservedArtifactInspector;
import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationLimits;
import dev.raltelor.converter.operation.OperationProgress;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.operation.OperationStoppedException;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.MappingData;
import dev.raltelor.converter.service.PreservedArtifactInspection;
import dev.raltelor.converter.service.PreservedArtifactRequest;
import dev.raltelor.product.install.TransactionFiles.DirectoryIdentities;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import static dev.raltelor.product.install.TransactionFiles.budget;
import static dev.raltelor.product.install.TransactionFiles.cleanupRetainedGuards;
import static dev.raltelor.product.install.TransactionFiles.copy;
import static dev.raltelor.product.install.TransactionFiles.descendant;
import static dev.raltelor.product.install.TransactionFiles.digest;
import static dev.raltelor.product.install.TransactionFiles.directory;
import static dev.raltelor.product.install.TransactionFiles.pinDirectories;
import static dev.raltelor.product.install.TransactionFiles.publishJson;
import static dev.raltelor.product.install.TransactionFiles.relative;
import static dev.raltelor.product.install.TransactionFiles.require;
import static dev.raltelor.product.install.TransactionFiles.resolveRelative;
import static dev.raltelor.product.install.TransactionFiles.transaction;

/** Records and rechecks preserved-artifact admissions inside a game workspace. */
public final class PreservedAdmissionStore {
    /**
     * Called with each Boundary and the transaction directory. The public constructor installs a
     * no-op. An IOException thrown by the hook aborts prepare or resume like any other failure, so
     * the result is RECOVERY_REQUIRED.
     */
    private final Hook hook;

    /**
     * PAYLOAD_COPY fires from the copy callback and JOURNAL_WRITE from both JSON publishes. BOUND
     * fires after the plan file is hashed, and BEFORE_OBSERVATION fires before the checkpoint is
     * written.
     */
    enum Boundary { PAYLOAD_COPY, JOURNAL_WRITE, BOUND, BEFORE_OBSERVATION }

    @FunctionalInterface interface Hook { void reached(Boundary boundary, Path transaction) throws IOException; }

    public PreservedAdmissionStore() { this((boundary, transaction) -> {}); }

    PreservedAdmissionStore(Hook hook) { this.hook = Objects.requireNonNull(hook); }

    /** Single-use handle that can be cancelled while it runs. */
    public final class Preparation {
        private final OperationControl control;
        /**
         * Makes the handle single use; finished is set in run's finally block, so cancel reports
         * false once run has returned or thrown.
         */
        private final AtomicBoolean started = new AtomicBoolean();
        private volatile boolean finished;

        /**
         * Uses the same limit values as control(), but forwards progress to the caller's consumer,
         * and this control can be cancelled from outside.
         */
        private Preparation(Consumer<OperationProgress> progress) {
            control = new OperationControl(new OperationLimits(64 * 1024 * 1024L, 128 * 1024 * 1024L,
                    64 * 1024 * 1024L, Duration.ofMinutes(2)), progress);
        }

        /**
         * Before run finishes, the request goes to the control that run uses; afterwards it
         * returns false without touching the control.
         */
        public boolean cancel() { return !finished && control.requestCancel(); }

        public PreservedAdmissionResult run(Path root, PreservedArtifactRequest request) {
            // compareAndSet lets only the first of concurrent callers proceed; every later call
            // throws instead of reusing the control.
            if (!started.compareAndSet(false, true)) {
                throw new IllegalStateException("Preparation handles are single use");
            }
            try { return prepare(root, request, control); } finally { finished = true; }
        }
    }

    public Preparation preparation(Consumer<OperationProgress> progress) {
        return new Preparation(Objects.requireNonNull(progress));
    }

    public PreservedAdmissionResult prepare(Path gameDir, PreservedArtifactRequest selection) {
        // Uses a fresh control with no-op progress, so this overload cannot be cancelled by the
        // caller.
        return prepare(gameDir, selection, control());
    }

    private PreservedAdmissionResult prepare(Path gameDir, PreservedArtifactRequest selection,
                                             OperationControl control) {
        // Both stay null until set so failure() reports how far prepare got. transaction is set
        // once the directory exists, and planSha once the plan file is hashed.
        Path transaction = null;
        String planSha = null;
        try (OperationControl.Scope ignored = control.enter()) {
            OperationControl.stage(OperationStage.INPUT_SNAPSHOT, "Revalidating selected admission inputs");
            BridgeWorkspace workspace = workspace(gameDir);
            // Rejects anything but a portable bundle with an explicit manifest pin; that pin is
            // stored in the plan as the mapping manifest digest.
            String dataSha = reviewed(selection.mappingData());
            Path original = descendant(selection.original(), workspace.input());
            Path staged = descendant(selection.candidate(), workspace.staging());
            // isSameFile also catches hard links or different spellings of one file, which a path
            // comparison would miss.
            require(!Files.isSameFile(original, staged),
                    "Selected original and candidate alias");
            // These checks run before the lock is taken; fresh repeats them, and adds the payload
            // copy, after the copy is made.
            fingerprint(original, selection.originalSha256());
            fingerprint(staged, selection.candidateSha256());
            try (InstallationLock ignoredLock = InstallationLock.acquire(workspace.transactions())) {
                // Revalidated after acquiring the lock because the workspace could have changed
                // while waiting for it.
                workspace.revalidate();
                budget(workspace.transactions());
                // createDirectory fails if the name already exists, so an earlier record is never
                // reused or overwritten.
                transaction = Files.createDirectory(workspace.transactions().resolve(UUID.randomUUID().toString()));
                directory(transaction);
                // Pins all seven directories from directories(); guards.verify() is rerun after
                // each write step so a replaced directory is detected.
                try (DirectoryIdentities guards = pinDirectories(directories(workspace, transaction))) {
                    // transaction is assigned more than once, so the lambdas need this effectively
                    // final copy.
                    Path owned = transaction;
                    // Needs the candidate's size plus 1 MiB; for example, a 10 MiB candidate
                    // requires at least 11 MiB usable on the transaction's file store.
                    require(Files.getFileStore(transaction).getUsableSpace()
                                    >= Files.size(staged) + 1024L * 1024,
                            "Insufficient space for private admission payload");
                    OperationControl.stage(OperationStage.SERIALIZATION,
                            "Copying independent admission payload");
                    copy(staged, transaction.resolve("admission-payload.jar"),
                            (boundary, index) -> hook.reached(Boundary.PAYLOAD_COPY, owned),
                            TransactionalInstaller.Boundary.PAYLOAD_COPY, 0);
                    // Inspects the private copy rather than the staged file and rechecks all three
                    // fingerprints, so later steps rely only on the copy.
                    PreservedArtifactInspection probe = fresh(workspace, transaction, original, staged,
                            selection.originalSha256(), selection.candidateSha256(), selection.mappingData());
                    // A validated probe is expected to carry an identity; if it does not, the
                    // NoSuchElementException ends as RECOVERY_REQUIRED.
                    PreservedArtifactInspection.Identity id = probe.identity().orElseThrow();
                    // Stores paths relative to input and staging so revisits resolve them against
                    // the workspace again rather than trusting absolute paths.
                    PreservedAdmissionJournal.Plan plan = new PreservedAdmissionJournal.Plan(
                            transaction.getFileName().toString(),
                            relative(original, workspace.input()), selection.originalSha256(),
                            relative(staged, workspace.staging()), selection.candidateSha256(),
                            id.modId(), id.modVersion(), dataSha);
                    guards.verify(); workspace.revalidate();
                    OperationControl.stage(OperationStage.PREPARED,
                            "Binding freshly inspected payload and exact input/data pins");
                    Path planFile = transaction.resolve("admission-v1.json");
                    publishJson(planFile, PreservedAdmissionJournal.tree(plan),
                            (boundary, index) -> hook.reached(Boundary.JOURNAL_WRITE, owned));
                    // This digest is what inspect, resume and an install approval must supply
                    // later.
                    planSha = AddOnlyInstaller.hash(planFile);
                    hook.reached(Boundary.BOUND, transaction);
                    guards.verify();
                    // Rereads the plan from disk and compares it with the in-memory plan, so a
                    // rewrite between publish and hash is caught.
                    verifyBoundInputs(workspace, transaction, plan, planSha, selection.mappingData());
                    // Writes the checkpoint before returning, so a RECORDED_NOT_INSTALLABLE result
                    // always has a matching checkpoint on disk.
                    recordObservation(workspace, transaction, plan, planSha,
                            selection.mappingData(), guards);
                    OperationControl.beginPublication();
                    return success(PreservedAdmissionResult.State.RECORDED_NOT_INSTALLABLE,
                            transaction, planSha, probe);
                }
            }
        } catch (Exception failure) {
            // transaction and planSha may still be null here, depending on which step failed.
            return failure(transaction, planSha, failure);
        }
    }

    /** Read-only revisit. It never performs the success observation or checkpoint actions. */
    public PreservedAdmissionResult inspect(Path gameDir, Path transaction, String expectedPlanSha256,
                                            MappingData reviewedData) {
        return revisit(gameDir, transaction, expectedPlanSha256, reviewedData, false);
    }

    /** Resumes/rechecks an existing private record without authorizing installation. */
    public PreservedAdmissionResult resume(Path gameDir, Path transaction, String expectedPlanSha256,
                                           MappingData reviewedData) {
        return revisit(gameDir, transaction, expectedPlanSha256, reviewedData, true);
    }

    /**
     * Validates the digest format and data pin before locking. Under the lock it fingerprints the
     * plan file, reads it, verifies the bound inputs, re-inspects the payload and requires the
     * inspected mod id and version to equal the plan's.
     */
    private PreservedAdmissionResult revisit(Path gameDir, Path requested, String expectedSha,
                                             MappingData data, boolean resume) {
        Path transaction = null;
        try (OperationControl.Scope ignored = control().enter()) {
            BridgeWorkspace workspace = workspace(gameDir);
            digest(expectedSha);
            reviewed(data);
            // Checks the requested directory against the transactions directory before anything is
            // read from it.
            transaction = transaction(requested, workspace.transactions());
            try (InstallationLock ignoredLock = InstallationLock.acquire(workspace.transactions())) {
                fingerprint(transaction.resolve("admission-v1.json"), expectedSha);
                PreservedAdmissionJournal.Plan plan = PreservedAdmissionJournal.read(transaction);
                verifyBoundInputs(workspace, transaction, plan, expectedSha, data);
                PreservedArtifactInspection probe = fresh(workspace, transaction,
                        resolveRelative(workspace.input(), plan.original()),
                        resolveRelative(workspace.staging(), plan.staged()), plan.originalSha256(),
                        plan.candidateSha256(), data);
                require(probe.identity().orElseThrow()
                        .equals(new PreservedArtifactInspection.Identity(plan.modId(), plan.modVersion())),
                        "Admission identity changed");
                // Records whether a matching checkpoint is already on disk; only inspect uses this
                // value.
                boolean checked = PreservedAdmissionJournal.checkpointMatches(transaction, plan, expectedSha);
                // inspect writes nothing. Without a checkpoint, for example after prepare failed
                // between the plan write and the checkpoint write, it reports INCOMPLETE.
                if (!resume) {
                    // Repeated after the inspection so inputs changed while it ran are caught.
                    verifyBoundInputs(workspace, transaction, plan, expectedSha, data);
                    return success(checked ? PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE
                            : PreservedAdmissionResult.State.INCOMPLETE, transaction, expectedSha, probe);
                }
                // Clears guard leftovers from an interrupted run before new pins are taken on the
                // same directories.
                cleanupRetainedGuards(transaction, directories(workspace, transaction));
                try (DirectoryIdentities guards = pinDirectories(directories(workspace, transaction))) {
                    // Rewrites the checkpoint even when one already matches, so resume always ends
                    // RECHECKED_NOT_INSTALLABLE or RECOVERY_REQUIRED.
                    recordObservation(workspace, transaction, plan, expectedSha, data, guards);
                    return success(PreservedAdmissionResult.State.RECHECKED_NOT_INSTALLABLE,
                            transaction, expectedSha, probe);
                }
            }
        } catch (Exception failure) {
            return failure(transaction, expectedSha, failure);
        }
    }

    /**
     * Repeats revisit's checks but takes no lock and lets failures propagate. It also requires an
     * existing checkpoint, so an INCOMPLETE admission is refused.
     */
    static PreservedAdmissionJournal.Plan recheckLocked(BridgeWorkspace workspace, Path transaction,
                                                        String sha, MappingData data) throws Exception {
        fingerprint(transaction.resolve("admission-v1.json"), sha);
        PreservedAdmissionJournal.Plan plan = PreservedAdmissionJournal.read(transaction);
        verifyBoundInputs(workspace, transaction, plan, sha, data);
        PreservedArtifactInspection probe = fresh(workspace, transaction,
                resolveRelative(workspace.input(), plan.original()),
                resolveRelative(workspace.staging(), plan.staged()), plan.originalSha256(),
                plan.candidateSha256(), data);
        require(probe.identity().orElseThrow()
                .equals(new PreservedArtifactInspection.Identity(plan.modId(), plan.modVersion())),
                "Admission identity changed");
        require(PreservedAdmissionJournal.checkpointMatches(transaction, plan, sha),
                "Explicitly complete admission before requesting installation");
        verifyBoundInputs(workspace, transaction, plan, sha, data);
        return plan;
    }

    private static PreservedArtifactInspection fresh(
            BridgeWorkspace workspace, Path transaction, Path original, Path staged,
            String sourceSha, String candidateSha, MappingData data) throws Exception {
        // The payload is always read from the fixed name inside the transaction directory.
        Path payload = descendant(transaction.resolve("admission-payload.jar"), transaction);
        // Checks all three pairs, because the inspection needs the payload to be a separate file
        // from both inputs.
        require(!Files.isSameFile(original, staged) && !Files.isSameFile(original, payload)
                && !Files.isSameFile(staged, payload),
                "Admission payload must be an independent copy");
        fingerprint(original, sourceSha);
        fingerprint(staged, candidateSha);
        fingerprint(payload, candidateSha);
        // Loads the mapping bundle from the data directory with the pinned manifest digest.
        MappingInputs inputs = PortableMappingBundle.load(data.path().orElseThrow(),
                reviewed(data));
        PreservedArtifactInspection probe = new PreservedArtifactInspector().inspect(
                new PreservedArtifactRequest(original, sourceSha, payload, candidateSha, data), inputs);
        // Wraps the first blocker so failure() reports the inspector's own error. If the blocker
        // list is empty, get(0) throws and the generic recovery code is used instead.
        if (!probe.validated()) throw new Rejected(probe.blockers().get(0));
        workspace.revalidate();
        // Rechecked after the inspection so a staged file or manifest changed while it ran is
        // caught.
        fingerprint(staged, candidateSha); verifyDataManifest(data);
        return probe;
    }

    /**
     * Verifies the pins and bound inputs before and after writing the checkpoint, then reads it
     * back to confirm it matches the plan and digest.
     */
    private void recordObservation(BridgeWorkspace workspace, Path transaction,
                                   PreservedAdmissionJournal.Plan plan, String sha, MappingData data,
                                   DirectoryIdentities guards) throws Exception {
        hook.reached(Boundary.BEFORE_OBSERVATION, transaction);
        guards.verify();
        verifyBoundInputs(workspace, transaction, plan, sha, data);
        publishJson(transaction.resolve("admission-checked-v1.json"),
                PreservedAdmissionJournal.checked(plan, sha),
                (boundary, index) -> hook.reached(Boundary.JOURNAL_WRITE, transaction));
        guards.verify();
        verifyBoundInputs(workspace, transaction, plan, sha, data);
        require(PreservedAdmissionJournal.checkpointMatches(transaction, plan, sha),
                "Missing complete admission observation");
    }

    /**
     * Rebinds every input on disk to the plan: workspace, transaction directory, plan digest and
     * contents, data pin, manifest, alias checks and all three fingerprints.
     */
    static void verifyBoundInputs(BridgeWorkspace workspace, Path transaction,
                                  PreservedAdmissionJournal.Plan plan, String sha, MappingData data)
            throws Exception {
        workspace.revalidate(); directory(transaction);
        fingerprint(transaction.resolve("admission-v1.json"), sha);
        require(PreservedAdmissionJournal.read(transaction).equals(plan), "Admission binding changed");
        // The caller's reviewed pin must equal the digest recorded at prepare time; a different
        // bundle fails even if it is itself valid.
        require(reviewed(data).equals(plan.mappingManifestSha256()),
                "Explicit reviewed bundle differs from admission pin");
        verifyDataManifest(data);
        Path original = resolveRelative(workspace.input(), plan.original());
        Path staged = resolveRelative(workspace.staging(), plan.staged());
        Path payload = descendant(transaction.resolve("admission-payload.jar"), transaction);
        require(!Files.isSameFile(original, staged) && !Files.isSameFile(original, payload)
                && !Files.isSameFile(staged, payload), "Admission payload/source/staged aliases");
        fingerprint(original, plan.originalSha256());
        fingerprint(staged, plan.candidateSha256());
        fingerprint(payload, plan.candidateSha256());
    }

    private static void verifyDataManifest(MappingData data) throws Exception {
        Path directory = data.path().orElseThrow();
        directory(directory);
        Path manifest = directory.resolve("manifest.json");
        // Bounded at 256 KiB before hashing.
        require(Files.size(manifest) <= 256 * 1024L, "Data manifest exceeds admission bound");
        fingerprint(manifest, reviewed(data));
    }

    private static String reviewed(MappingData data) throws Exception {
        // A null data value fails here with this message rather than with a NullPointerException.
        require(data != null && data.kind() == MappingData.Kind.PORTABLE_BUNDLE
                        && data.expectedManifestSha256().isPresent(),
                "Admission requires an explicit reviewed local bundle pin, not profile/cache/included-data fallback");
        return data.expectedManifestSha256().orElseThrow();
    }

    static void fingerprint(Path file, String sha) throws Exception {
        // digest checks the expected value's format before the file is hashed.
        digest(sha); require(AddOnlyInstaller.hash(file).equals(sha),
                "Admission fingerprint changed: " + file.getFileName());
    }

    static BridgeWorkspace workspace(Path gameDir) throws Exception {
        // Requiring equality with toRealPath rejects relative paths, paths with ".." segments and
        // symbolic links; a missing directory makes toRealPath throw.
        require(gameDir != null && gameDir.isAbsolute()
                        && gameDir.normalize().equals(gameDir.toRealPath()),
                "Expected canonical explicit game directory");
        BridgeWorkspace workspace = BridgeWorkspace.inspect(gameDir);
        for (Path path : List.of(workspace.root(), workspace.input(), workspace.staging(),
                workspace.reports(), workspace.transactions())) directory(path);
        // Only for backslash separators: builds each directory's guard file name for a UUID-length
        // transaction name and requires the full path to stay within 247 characters. A long game
        // directory is therefore refused before anything is created.
        if (gameDir.getFileSystem().getSeparator().equals("\\")) {
            String uuid = "00000000-0000-0000-0000-000000000000";
            Path[] paths = directories(workspace, workspace.transactions().resolve(uuid));
            for (int index = 0; index < paths.length; index++) {
                require(paths[index].resolve(".raltelor-guard-" + uuid + "-" + uuid + "-"
                                + index).toString().length() <= 247,
                        "MANUAL: Windows admission guard path exceeds the reviewed 247-character boundary; select a shorter game directory");
            }
        }
        return workspace;
    }

    /**
     * The order sets the index used in each guard file name and must match between pinning,
     * cleanup and the length check.
     */
    private static Path[] directories(BridgeWorkspace w, Path transaction) {
        return new Path[] {w.gameDir(), w.root(), w.input(), w.staging(), w.transactions(), w.reports(), transaction};
    }

    /**
     * A new control per call, with the same limit values as Preparation but no-op progress.
     */
    private static OperationControl control() {
        return new OperationControl(new OperationLimits(64 * 1024 * 1024L,
                128 * 1024 * 1024L, 64 * 1024 * 1024L, Duration.ofMinutes(2)), value -> {});
    }

    private static PreservedAdmissionResult success(PreservedAdmissionResult.State state,
            Path transaction, String sha, PreservedArtifactInspection inspection) {
        return new PreservedAdmissionResult(state, Optional.of(transaction), Optional.of(sha),
                Optional.of(inspection), Optional.empty());
    }

    private static PreservedAdmissionResult failure(Path transaction, String sha, Exception failure) {
        // Code choice: a Rejected keeps the inspector's error, and an InstallException keeps its
        // own code. An OperationStoppedException becomes ADMISSION_INTERRUPTED and anything else
        // ADMISSION_RECOVERY_REQUIRED. The message falls back to the exception's simple class
        // name.
        EngineError error = failure instanceof Rejected rejected ? rejected.error
                : new EngineError(failure instanceof InstallException install ? install.code()
                        : failure instanceof OperationStoppedException
                                ? "ADMISSION_INTERRUPTED" : "ADMISSION_RECOVERY_REQUIRED",
                failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage(),
                "Keep originals and recovery files. Reselect the exact journal/data pins and inspect; "
                        + "unknown/partial files are never overwritten. No Apply or close is authorized.");
        return new PreservedAdmissionResult(PreservedAdmissionResult.State.RECOVERY_REQUIRED,
                Optional.ofNullable(transaction), Optional.ofNullable(sha), Optional.empty(),
                Optional.of(error));
    }

    /**
     * Carries an inspector EngineError through the catch blocks unchanged.
     */
    private static final class Rejected extends IOException {
        final EngineError error;
        Rejected(EngineError error) { super(error.message()); this.error = error; }
    }
}
