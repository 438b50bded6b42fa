/*
 * Publishes one admitted preserved jar by hard-linking an independent copy of the admission
 * payload, held in a new UUID-named transaction directory, into the mods directory, and later
 * revisits that transaction to report its state or to resume or restore it. apply and revisit both
 * enter the operation control scope, check the session and workspace, take the non-re-entrant
 * installation lock and recheck the admission before calling perform. perform walks a fixed order
 * of hook boundaries, full re-verifications and journal marks. observe derives the state only from
 * which marks exist and whether the installed jar is present, and every caught exception is passed
 * to failure with whatever transaction and pin were known.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStoppedException;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.MappingData;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Publishes one admitted preserved artifact add-only, and inspects, resumes or restores it. Every
 * failure is returned as a RECOVERY_REQUIRED result; nothing is thrown. The package helpers are
 * shared with PreservedUpdateInstaller and never take the lock: their callers hold it.
 */
public final class PreservedAddOnlyInstaller {
    /** The points at which the hook is called during apply and recovery. */
    enum Boundary {
        /**
         * apply reaches PAYLOAD_COPY, JOURNAL_WRITE and PREPARED, then the RESUME steps, where
         * BEFORE_PUBLISH and PUBLISHED are skipped if the link already exists. RESTORE_STARTED,
         * BEFORE_REMOVE and REMOVED occur only on a RESTORE recovery, which then also reaches
         * BEFORE_COMMIT.
         */
        PAYLOAD_COPY, JOURNAL_WRITE, PREPARED, BEFORE_PUBLISH, PUBLISHED,
        BEFORE_COMMIT, RESTORE_STARTED, BEFORE_REMOVE, REMOVED
    }
    /**
     * An IOException thrown here propagates to apply or revisit and becomes a failure result,
     * leaving the files exactly as they were at that boundary.
     */
    @FunctionalInterface interface Hook { void reached(Boundary boundary, Path transaction) throws IOException; }
    private final Hook hook;
    /**
     * The public constructor installs a hook that does nothing at every boundary.
     */
    public PreservedAddOnlyInstaller() { this((ignored, ignoredPath) -> {}); }
    /** A hook that throws interrupts the operation at that boundary. */
    PreservedAddOnlyInstaller(Hook hook) { this.hook = Objects.requireNonNull(hook); }

    /**
     * The order is deliberate: the admission is rechecked and the approval proven unused before
     * any directory is created, so a refused consent leaves no transaction behind.
     */
    public PreservedInstallResult apply(Path root, PreservedInstallApproval approval,
                                        MappingData data, InstallSession session) {
        // Declared outside the try so a failure still reports the transaction and pin once they
        // exist.
        Path transaction = null; String transactionPin = null;
        // The scope is shared with PreservedUpdateInstaller; a stop raised inside it surfaces as
        // an exception and is reported through failure.
        try (OperationControl.Scope ignored = PreservedUpdateInstaller.control().enter()) {
            BridgeWorkspace w = workspace(root, session);
            Objects.requireNonNull(approval);
            // Taken only after the session and workspace pass; everything below runs under it and
            // must never acquire it again.
            try (InstallationLock ignoredLock = InstallationLock.acquire(w.transactions())) {
                Path admission = TransactionFiles.transaction(approval.admission(), w.transactions());
                // Re-reads the admission under the lock against the approval's admission SHA-256,
                // yielding the mod ID, version and candidate hash that the install plan copies.
                PreservedAdmissionJournal.Plan incoming =
                    PreservedAdmissionStore.recheckLocked(w, admission, approval.admissionSha256(), data);
                // A consent is single use; it is checked before this transaction exists.
                unusedApproval(w, approval);
                // The original, staged file and admission payload must not belong to a loaded mod.
                guardUnloaded(session, incoming.modId(), sources(w, admission, incoming));
                TransactionFiles.budget(w.transactions());
                // createDirectory fails if the name already exists; the UUID name is what
                // unusedApproval scans for, so this transaction's approval is visible to later
                // applies.
                transaction = Files.createDirectory(w.transactions().resolve(UUID.randomUUID().toString()));
                // Binds this transaction to its admission, the admission pin, the approval and the
                // candidate identity; verify later compares the journal on disk against this
                // value.
                var plan = new PreservedInstallJournal.Plan(transaction.getFileName().toString(),
                    admission.getFileName().toString(), approval.admissionSha256(),
                    approval.approvalId().toString(), incoming.modId(), incoming.modVersion(),
                    incoming.candidateSha256());
                // false means the candidate is expected to join the installed set.
                var snapshot = preflight(w, transaction, plan, session, false);
                // Pins the identities of the seven directories; guards.verify later refuses if any
                // of them was replaced.
                try (var guards = TransactionFiles.pinDirectories(directories(w, transaction))) {
                    // A final copy for the hook lambda; transaction itself is reassigned.
                    Path owned = transaction;
                    // The payload is copied from the admission, never from staging.
                    Path source = admission.resolve("admission-payload.jar");
                    // The copy needs its size plus a 1 MiB margin.
                    TransactionFiles.require(Files.getFileStore(transaction).getUsableSpace()
                        >= Files.size(source) + 1024L * 1024L, "Insufficient space for independent payload");
                    // The copy becomes this transaction's own payload; verify requires it not to
                    // be the same file as any source.
                    TransactionFiles.copy(source, transaction.resolve(PreservedInstallJournal.PAYLOAD),
                        (ignoredBoundary, index) -> hook.reached(Boundary.PAYLOAD_COPY, owned),
                        TransactionalInstaller.Boundary.PAYLOAD_COPY, 0);
                    // The pin is null because the journal is not written yet.
                    verify(w, transaction, plan, null, incoming, data, session);
                    // Both checks run before the plan is written, so a swapped directory or
                    // altered mods set leaves only an unjournaled transaction.
                    guards.verify();
                    InstalledModInventory.unchanged(w.mods(), snapshot);
                    // Once the plan exists the transaction can be inspected and recovered.
                    TransactionFiles.publishJson(transaction.resolve(PreservedInstallJournal.PLAN),
                        PreservedInstallJournal.tree(plan), journalHook(transaction));
                    // The SHA-256 of the plan file is the pin that inspect and recover must be
                    // given; from here a failure reports it.
                    transactionPin = AddOnlyInstaller.hash(transaction.resolve(PreservedInstallJournal.PLAN));
                    hook.reached(Boundary.PREPARED, transaction);
                    // apply always proceeds as RESUME, publishing and then committing.
                    perform(w, transaction, plan, transactionPin, incoming, data, session,
                        RecoveryAction.RESUME, snapshot, guards);
                }
                // On success this reports COMMITTED with the installed path.
                return observe(w, transaction, plan, transactionPin);
            }
        } catch (Exception exception) {
            // For example, a failure during the payload copy reports the transaction with an empty
            // pin, since no plan was written yet.
            return failure(transaction, transactionPin, exception);
        }
    }

    /** Read-only: the same checks as recovery, without changing anything. */
    public PreservedInstallResult inspect(Path root, Path transaction, String planSha256,
                                          PreservedInstallApproval approval,
                                          MappingData data, InstallSession session) {
        // A null action makes revisit return right after observing, before any cleanup or change.
        return revisit(root, transaction, planSha256, approval, data, session, null);
    }

    /** Recovery reuses the prior approval, so it never checks that the approval is unused. */
    public PreservedInstallResult recover(Path root, Path transaction, String planSha256,
                                          PreservedInstallApproval approval, MappingData data,
                                          InstallSession session, RecoveryAction action) {
        return revisit(root, transaction, planSha256, approval, data, session, Objects.requireNonNull(action));
    }

    /**
     * The supplied path is resolved before the lock so a lock failure still reports the
     * transaction.
     */
    private PreservedInstallResult revisit(Path root, Path supplied, String pin,
                                           PreservedInstallApproval approval, MappingData data,
                                           InstallSession session, RecoveryAction action) {
        Path transaction = null;
        try (OperationControl.Scope ignored = PreservedUpdateInstaller.control().enter()) {
            BridgeWorkspace w = workspace(root, session);
            transaction = TransactionFiles.transaction(supplied, w.transactions());
            Objects.requireNonNull(approval);
            try (InstallationLock ignoredLock = InstallationLock.acquire(w.transactions())) {
                // The plan file must hash to the caller's pin before its contents are trusted.
                fingerprint(transaction.resolve(PreservedInstallJournal.PLAN), pin);
                PreservedInstallJournal.Plan plan = PreservedInstallJournal.read(transaction);
                Path admission = TransactionFiles.transaction(approval.admission(), w.transactions());
                // The caller's approval must name the same admission, admission pin and approval
                // ID the plan recorded.
                TransactionFiles.require(plan.admissionId().equals(admission.getFileName().toString())
                        && plan.admissionSha256().equals(approval.admissionSha256())
                        && plan.approvalId().equals(approval.approvalId().toString()),
                    "Explicit install approval differs from binding");
                PreservedAdmissionJournal.Plan incoming =
                    PreservedAdmissionStore.recheckLocked(w, admission, plan.admissionSha256(), data);
                // A live update successor has already retired this installation's artifact and
                // owns what follows.
                PreservedUpdateInstaller.refuseSuccessor(w, transaction, null);
                // Runs with the pin, so the journal is checked too.
                verify(w, transaction, plan, pin, incoming, data, session);
                PreservedInstallResult observed = observe(w, transaction, plan, pin);
                // Once restoration is journaled, RESUME cannot republish the artifact.
                if (action == RecoveryAction.RESUME)
                    TransactionFiles.require(observed.state() != PreservedInstallResult.State.RESTORING
                            && observed.state() != PreservedInstallResult.State.RESTORED,
                        "Restoration started; RESUME cannot reapply installation");
                // The inventory is checked against the set mods should end up with.
                var snapshot = preflight(w, transaction, plan, session,
                    action == RecoveryAction.RESTORE || observed.state() == PreservedInstallResult.State.RESTORING
                        || observed.state() == PreservedInstallResult.State.RESTORED);
                // inspect returns here; everything below changes files.
                if (action == null) return observed;
                // Reached only for RESUME or RESTORE, after every check above and before new
                // guards are pinned over the same directories.
                TransactionFiles.cleanupRetainedGuards(transaction, directories(w, transaction));
                try (var guards = TransactionFiles.pinDirectories(directories(w, transaction))) {
                    perform(w, transaction, plan, pin, incoming, data, session, action, snapshot, guards);
                }
                return observe(w, transaction, plan, pin);
            }
        } catch (Exception exception) {
            return failure(transaction, pin, exception);
        }
    }

    /**
     * An existing installed jar must already be this transaction's payload; allowed lets the
     * inventory accept it with the candidate hash. With restore true, the future set drops the mod
     * ID instead of adding the candidate.
     */
    private static InstalledModInventory.Snapshot preflight(BridgeWorkspace w, Path tx,
                                                            PreservedInstallJournal.Plan p,
                                                            InstallSession session, boolean restore) throws Exception {
        TreeMap<Path, String> allowed = new TreeMap<>();
        Path installed = w.mods().resolve(p.installedName());
        if (TransactionFiles.exists(installed)) {
            owned(installed, tx, p);
            allowed.put(installed, p.candidateSha256());
        }
        // A restore removes the mod ID; otherwise the candidate joins the set.
        return InstalledModInventory.readFuture(w.mods(), session.loadedModIds(),
            restore ? List.of() : List.of(new StagedArtifactValidator.ValidatedCandidate(p.modId(), p.modVersion())),
            allowed, restore ? Set.of(p.modId()) : Set.of(), Set.of());
    }

    /**
     * Every change to mods is preceded by a hook, a full verify, a guard check and an inventory
     * comparison, and each own change is folded into snapshot so the next comparison still passes.
     */
    private void perform(BridgeWorkspace w, Path tx, PreservedInstallJournal.Plan p, String pin,
                         PreservedAdmissionJournal.Plan admission, MappingData data,
                         InstallSession session, RecoveryAction action,
                         InstalledModInventory.Snapshot snapshot,
                         TransactionFiles.DirectoryIdentities guards) throws Exception {
        // observe is called for its consistency checks, which throw on a contradictory state.
        verify(w, tx, p, pin, admission, data, session); observe(w, tx, p, pin); guards.verify();
        InstalledModInventory.unchanged(w.mods(), snapshot);
        Path installed = w.mods().resolve(p.installedName());
        OperationControl.beginPublication();
        // Resuming an already committed transaction finds the link present, skips publication and
        // rewrites the COMMITTED mark.
        if (action == RecoveryAction.RESUME) {
            // Skipped on a resumed run where the link already exists.
            if (!TransactionFiles.exists(installed)) {
                hook.reached(Boundary.BEFORE_PUBLISH, tx); verify(w, tx, p, pin, admission, data, session);
                guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
                // A hard link, which is why verify requires payload and mods on the same
                // filesystem.
                TransactionFiles.link(installed, tx.resolve(PreservedInstallJournal.PAYLOAD));
                // For example, a snapshot without the jar gains installed mapped to the candidate
                // hash, matching what the link just added.
                snapshot = changed(snapshot, installed, p.candidateSha256());
                hook.reached(Boundary.PUBLISHED, tx);
            }
            hook.reached(Boundary.BEFORE_COMMIT, tx); verify(w, tx, p, pin, admission, data, session);
            guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
            record(tx, p, pin, PreservedInstallJournal.Mark.COMMITTED);
        } else {
            // Written before any removal, so an interruption afterwards is observed as RESTORING
            // and RESUME is refused from then on.
            record(tx, p, pin, PreservedInstallJournal.Mark.RESTORE_STARTED);
            hook.reached(Boundary.RESTORE_STARTED, tx);
            if (TransactionFiles.exists(installed)) {
                hook.reached(Boundary.BEFORE_REMOVE, tx); verify(w, tx, p, pin, admission, data, session);
                guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
                // Ownership is rechecked immediately before deletion so only a link to this
                // transaction's payload is removed; the payload copy in the transaction stays.
                owned(installed, tx, p); Files.delete(installed);
                snapshot = changed(snapshot, installed, null); hook.reached(Boundary.REMOVED, tx);
            }
            hook.reached(Boundary.BEFORE_COMMIT, tx); verify(w, tx, p, pin, admission, data, session);
            guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
            // observe accepts RESTORED only with RESTORE_STARTED present and the jar absent, which
            // the steps above guarantee.
            record(tx, p, pin, PreservedInstallJournal.Mark.RESTORED);
        }
        // A final full check; observe throws if the marks and files do not fit an order perform
        // can produce.
        verify(w, tx, p, pin, admission, data, session); guards.verify();
        InstalledModInventory.unchanged(w.mods(), snapshot); observe(w, tx, p, pin);
    }

    /**
     * Precedence is RESTORED, then RESTORING, then COMMITTED, else PREPARED; for example COMMITTED
     * and RESTORE_STARTED with the jar present yields RESTORING.
     */
    private static PreservedInstallResult observe(BridgeWorkspace w, Path tx,
                                                  PreservedInstallJournal.Plan p, String pin) throws Exception {
        boolean committed = PreservedInstallJournal.matches(tx, p, pin, PreservedInstallJournal.Mark.COMMITTED);
        boolean restoring = PreservedInstallJournal.matches(tx, p, pin, PreservedInstallJournal.Mark.RESTORE_STARTED);
        boolean restored = PreservedInstallJournal.matches(tx, p, pin, PreservedInstallJournal.Mark.RESTORED);
        Path installed = w.mods().resolve(p.installedName());
        boolean present = TransactionFiles.exists(installed);
        // Observed files and marks must fit an order perform can leave behind. A committed artifact
        // that vanished is accepted only once a restore has started; it is never republished.
        TransactionFiles.require(!committed || present || restoring,
            "Committed candidate disappeared; no blind reconstruction");
        // && binds tighter than ||: a RESTORED mark needs RESTORE_STARTED and an absent jar.
        TransactionFiles.require(!restored || restoring && !present,
            "Restored receipt contradicts actual installed set");
        PreservedInstallResult.State state = restored ? PreservedInstallResult.State.RESTORED
            : restoring ? PreservedInstallResult.State.RESTORING
            : committed ? PreservedInstallResult.State.COMMITTED : PreservedInstallResult.State.PREPARED;
        return new PreservedInstallResult(state, Optional.of(tx), Optional.of(pin),
            present ? Optional.of(installed) : Optional.empty(), Optional.empty());
    }

    /**
     * Requires a closed world and the pinned runtime baseline among the loaded IDs, then the
     * canonical workspace of PreservedAdmissionStore plus a canonical mods directory.
     */
    static BridgeWorkspace workspace(Path root, InstallSession session) throws Exception {
        try {
            Objects.requireNonNull(session);
            // The message begins with MANUAL because only the user can close the world.
            TransactionFiles.require(!session.worldOpen(), "MANUAL: close the current world before installation/recovery");
            TransactionFiles.require(session.loadedModIds().containsAll(Set.of("minecraft", "forge", "raltelor_runtime")),
                "Pinned loaded runtime baseline is missing");
            BridgeWorkspace w = PreservedAdmissionStore.workspace(root);
            TransactionFiles.directory(w.mods());
            return w;
        } catch (Exception failure) {
            // Any failure here, including a null session, becomes INSTALL_MANUAL without a
            // transaction.
            throw new InstallException("INSTALL_MANUAL", message(failure),
                "Return to the title screen with the pinned runtime loaded and select the canonical game directory.",
                Optional.empty(), Optional.empty());
        }
    }

    /**
     * The order fixes each directory's guard index: transactions must stay at index 4 and the
     * transaction last, as TransactionFiles rebuilds marker names from them.
     */
    static Path[] directories(BridgeWorkspace w, Path transaction) {
        // Indices: gameDir 0, root 1, input 2, staging 3, transactions 4, mods 5, transaction 6.
        return new Path[] {w.gameDir(), w.root(), w.input(), w.staging(), w.transactions(), w.mods(), transaction};
    }

    static void fingerprint(Path file, String sha256) throws Exception {
        PreservedAdmissionStore.fingerprint(file, sha256);
    }

    /**
     * Delegates to the shared check in TransactionalInstaller.
     */
    static void guardUnloaded(InstallSession session, String modId, List<Path> paths) throws Exception {
        TransactionalInstaller.guardUnloaded(session, modId, paths);
    }

    /** The jar must hash to the plan and be the same file as that installation's payload. */
    static void owned(Path installed, Path installation, PreservedInstallJournal.Plan plan) throws Exception {
        // The hash alone would accept an identical copy; the same-file check proves it is the link
        // this transaction published.
        fingerprint(installed, plan.candidateSha256());
        TransactionFiles.require(Files.isSameFile(installed, installation.resolve(PreservedInstallJournal.PAYLOAD)),
            "Unknown preserved publication identity");
    }

    /**
     * A null pin skips the journal checks, for use before the journal is written. The installed
     * artifact is checked only when present: an update may already have retired it.
     */
    static void verify(BridgeWorkspace w, Path tx, PreservedInstallJournal.Plan plan, String pin,
                       PreservedAdmissionJournal.Plan admission, MappingData data,
                       InstallSession session) throws Exception {
        // The workspace is revalidated first so later resolutions use a checked layout.
        w.revalidate(); TransactionFiles.directory(tx);
        if (pin != null) {
            fingerprint(tx.resolve(PreservedInstallJournal.PLAN), pin);
            // The journal on disk must equal the in-memory plan, not just hash to the pin.
            TransactionFiles.require(PreservedInstallJournal.read(tx).equals(plan), "Install binding changed");
        }
        // The admission directory is taken from the plan, not from the caller.
        Path admissionTx = w.transactions().resolve(plan.admissionId());
        PreservedAdmissionStore.verifyBoundInputs(w, admissionTx, admission, plan.admissionSha256(), data);
        TransactionFiles.require(PreservedAdmissionJournal.checkpointMatches(admissionTx, admission, plan.admissionSha256()),
            "Admission observation changed");
        TransactionFiles.require(plan.modId().equals(admission.modId())
                && plan.modVersion().equals(admission.modVersion())
                && plan.candidateSha256().equals(admission.candidateSha256()),
            "Install identity differs from the independently inspected admission");
        // Ensures the payload resolves inside the transaction directory before it is hashed.
        Path payload = TransactionFiles.descendant(tx.resolve(PreservedInstallJournal.PAYLOAD), tx);
        fingerprint(payload, plan.candidateSha256());
        List<Path> known = sources(w, admissionTx, admission);
        // The payload must be its own file, so a later change to any source cannot alter what is
        // published or restored.
        for (Path source : known)
            TransactionFiles.require(!Files.isSameFile(payload, source), "Install payload must be independent");
        Path installed = w.mods().resolve(plan.installedName());
        List<Path> guarded = new ArrayList<>(known);
        guarded.addAll(List.of(payload, installed));
        // The publication target and payload are guarded along with the sources, so none may
        // belong to a loaded mod.
        guardUnloaded(session, plan.modId(), guarded);
        TransactionFiles.require(Files.getFileStore(payload).equals(Files.getFileStore(w.mods())),
            "Same-filesystem publication required");
        // Only checked when present, since a successor update may have retired it.
        if (TransactionFiles.exists(installed)) owned(installed, tx, plan);
    }

    /** Refuses an approval ID already recorded by any preserved install or update journal. */
    static void unusedApproval(BridgeWorkspace w, PreservedInstallApproval approval) throws Exception {
        String id = approval.approvalId().toString();
        int inspected = 0;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(w.transactions())) {
            for (Path transaction : entries) {
                // Every directory entry counts, UUID-named or not; the 129th entry refuses the
                // whole apply.
                TransactionFiles.require(++inspected <= 128, "Approval inventory exceeds bound");
                // Entries without a UUID name, such as the lock file, are skipped.
                if (!TransactionFiles.uuid(transaction.getFileName().toString())) continue;
                TransactionFiles.directory(transaction);
                if (TransactionFiles.exists(transaction.resolve(PreservedInstallJournal.PLAN)))
                    TransactionFiles.require(!PreservedInstallJournal.read(transaction).approvalId().equals(id),
                        "Approval was already used: " + transaction.getFileName());
                if (TransactionFiles.exists(transaction.resolve(PreservedUpdateJournal.PLAN)))
                    TransactionFiles.require(!PreservedUpdateJournal.read(transaction).approvalId().equals(id),
                        "Approval was already used: " + transaction.getFileName());
            }
        }
    }

    /** The snapshot after one known change in mods: removed when sha256 is null, else put. */
    static InstalledModInventory.Snapshot changed(InstalledModInventory.Snapshot snapshot, Path path, String sha256) {
        // The copy keeps the snapshot unmodified; the mod IDs are carried over unchanged.
        Map<Path, String> jars = new TreeMap<>(snapshot.jars());
        if (sha256 == null) jars.remove(path); else jars.put(path, sha256);
        return new InstalledModInventory.Snapshot(Map.copyOf(jars), snapshot.ids());
    }

    /**
     * An InstallException keeps its code and a stop maps to INSTALL_INTERRUPTED; anything else
     * needs recovery. A null message falls back to the class name.
     */
    static PreservedInstallResult failure(Path transaction, String pin, Exception failure) {
        // Only InstallException and stops get their own codes; every other exception yields the
        // recovery code.
        EngineError error = new EngineError(failure instanceof InstallException install ? install.code()
                : failure instanceof OperationStoppedException
                        ? "INSTALL_INTERRUPTED" : "PRESERVED_INSTALL_RECOVERY_REQUIRED",
            message(failure),
            "Keep originals, admissions and transaction files. Inspect with the exact transaction and plan pins, "
                + "then explicitly resume or restore; nothing is activated and no restart happens.");
        // The installed path is always empty on failure, since nothing here confirms it.
        return new PreservedInstallResult(PreservedInstallResult.State.RECOVERY_REQUIRED,
            Optional.ofNullable(transaction), Optional.ofNullable(pin), Optional.empty(), Optional.of(error));
    }

    private static List<Path> sources(BridgeWorkspace w, Path admission,
                                      PreservedAdmissionJournal.Plan plan) throws Exception {
        // The original under input, the staged file under staging, and the admission's own
        // payload.
        return List.of(TransactionFiles.resolveRelative(w.input(), plan.original()),
            TransactionFiles.resolveRelative(w.staging(), plan.staged()),
            admission.resolve("admission-payload.jar"));
    }

    private static String message(Exception failure) {
        return failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
    }

    private TransactionalInstaller.Hook journalHook(Path tx) {
        // Each write step of a journal file reports JOURNAL_WRITE; the step index is ignored.
        return (ignored, index) -> hook.reached(Boundary.JOURNAL_WRITE, tx);
    }

    private void record(Path tx, PreservedInstallJournal.Plan p, String pin,
                        PreservedInstallJournal.Mark mark) throws Exception {
        // Each mark is its own file whose checkpoint content is bound to the plan and its pin,
        // which observe checks through matches.
        TransactionFiles.publishJson(PreservedInstallJournal.path(tx, mark),
            PreservedInstallJournal.checkpoint(p, pin, mark), journalHook(tx));
    }
}
