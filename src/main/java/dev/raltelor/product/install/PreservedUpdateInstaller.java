/*
 * Replaces the mod jar left by a committed preserved add-only installation with a strictly newer
 * version of the same mod taken from an admission, all under the installation lock. preview only
 * checks the inputs and the mods inventory. apply creates a UUID-named transaction directory,
 * copies the admission payload and the old jar into it, and publishes a pinned binding journal;
 * perform then retires the old jar and links the new payload into mods. inspect and recover reload
 * a transaction by its pin, re-verify everything, and either report its state or drive it forward
 * (RESUME) or back (RESTORE). observe derives that state from the checkpoint marks and from which
 * jars exist, and the hook is called at each Boundary.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationLimits;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.service.MappingData;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public final class PreservedUpdateInstaller {
    /**
     * Each constant names a point at which the hook is called, covering the copies, journal
     * writes, the forward retire/publish path and the restore path.
     */
    enum Boundary {
        PAYLOAD_COPY, BACKUP_COPY, JOURNAL_WRITE, PREPARED, RETIRE_STARTED, BEFORE_RETIRE, RETIRED,
        BEFORE_PUBLISH, PUBLISHED, BEFORE_COMMIT, RESTORE_STARTED, BEFORE_REMOVE, REMOVED,
        BEFORE_RESTORE_OLD, RESTORED_OLD
    }
    /**
     * An IOException thrown by the hook propagates out of the running step, and the public methods
     * turn it into a failure result, so the flow stops at exactly that boundary.
     */
    @FunctionalInterface interface Hook { void reached(Boundary boundary, Path transaction) throws IOException; }
    private final Hook hook;
    /**
     * Production constructor: the hook ignores every boundary.
     */
    public PreservedUpdateInstaller() { this((ignored, ignoredPath) -> {}); }
    PreservedUpdateInstaller(Hook hook) { this.hook = Objects.requireNonNull(hook); }
    /**
     * previous is the predecessor's transaction directory, old its install plan, oldAdmission the
     * admission that plan was built from, and incoming the admission supplying the new version.
     */
    private record Inputs(Path previous, PreservedInstallJournal.Plan old,
        PreservedAdmissionJournal.Plan oldAdmission, PreservedAdmissionJournal.Plan incoming) {}

    /**
     * Runs the same input checks as apply and confirms nothing would block the update, but writes
     * no files; any exception becomes an empty identity plus the error.
     */
    public PreservedUpdatePreview preview(Path root, Path previous, String previousPin,
                                          Path admission, String admissionPin,
                                          MappingData data, InstallSession session) {
        try (OperationControl.Scope ignored = control().enter()) {
            BridgeWorkspace w = PreservedAddOnlyInstaller.workspace(root, session);
            try (InstallationLock ignoredLock = InstallationLock.acquire(w.transactions())) {
                Inputs i = inputs(w, previous, previousPin, admission, admissionPin, data, session);
                // A null current means every update transaction on this predecessor is treated as
                // a successor to check.
                refuseSuccessor(w, i.previous(), null);
                PreservedAddOnlyInstaller.owned(oldPath(w, i), i.previous(), i.old());
                // Reads the mods directory as it would look with the incoming version as the
                // candidate, allowing the old jar at its recorded hash; unchanged then confirms
                // the directory did not move between the read and the check.
                var snapshot = InstalledModInventory.readFuture(w.mods(), session.loadedModIds(),
                    List.of(new StagedArtifactValidator.ValidatedCandidate(i.incoming().modId(), i.incoming().modVersion())),
                    Map.of(oldPath(w, i), i.old().candidateSha256()), Set.of(), Set.of(i.old().modId()));
                InstalledModInventory.unchanged(w.mods(), snapshot);
                w.revalidate();
                return new PreservedUpdatePreview(Optional.of(new PreservedUpdatePreview.Identity(
                    i.old().modId(), i.old().modVersion(), i.incoming().modVersion(),
                    i.old().candidateSha256(), i.incoming().candidateSha256())), Optional.empty());
            }
        } catch (Exception exception) {
            return new PreservedUpdatePreview(Optional.empty(), PreservedAddOnlyInstaller.failure(null, null, exception).error());
        }
    }

    public PreservedInstallResult apply(Path root, PreservedUpdateApproval approval,
                                        MappingData data, InstallSession session) {
        // Declared outside the try so that a failure after the directory or journal exists still
        // reports them; both stay null if the failure happens earlier.
        Path transaction = null; String transactionPin = null;
        try (OperationControl.Scope ignored = control().enter()) {
            BridgeWorkspace w = PreservedAddOnlyInstaller.workspace(root, session);
            Objects.requireNonNull(approval);
            try (InstallationLock ignoredLock = InstallationLock.acquire(w.transactions())) {
                Inputs i = inputs(w, approval, data, session);
                refuseSuccessor(w, i.previous(), null);
                PreservedAddOnlyInstaller.unusedApproval(w, approval.replacement());
                PreservedAddOnlyInstaller.owned(oldPath(w, i), i.previous(), i.old());
                TransactionFiles.budget(w.transactions());
                // The random UUID name is what lets refuseSuccessor find this transaction later,
                // since it skips non-UUID entries.
                transaction = Files.createDirectory(w.transactions().resolve(UUID.randomUUID().toString()));
                // The plan binds this transaction to the predecessor, the approval and both
                // artifact hashes; verify and revisit later compare every field against freshly
                // inspected inputs.
                var plan = new PreservedUpdateJournal.Plan(transaction.getFileName().toString(),
                    i.old().transactionId(), approval.previousPlanSha256(), i.incoming().transactionId(),
                    approval.replacement().admissionSha256(), approval.replacement().approvalId().toString(),
                    i.old().modId(), i.old().modVersion(), i.incoming().modVersion(),
                    i.old().candidateSha256(), i.incoming().candidateSha256());
                // restore is false, so the inventory expects the new version as the candidate.
                var snapshot = preflight(w, transaction, plan, i, session, false);
                // The pinned directory identities are rechecked by guards.verify before each
                // change, so a directory replaced mid-flow causes a failure.
                try (var guards = TransactionFiles.pinDirectories(PreservedAddOnlyInstaller.directories(w, transaction))) {
                    Path admissionPayload = w.transactions().resolve(plan.admissionId()).resolve("admission-payload.jar");
                    // Reserves room for both copies plus 1 MiB; for example, a 10 MiB payload and
                    // an 8 MiB old jar need at least 19 MiB usable.
                    TransactionFiles.require(Files.getFileStore(transaction).getUsableSpace()
                        >= Files.size(admissionPayload) + Files.size(oldPath(w, i)) + 1024L * 1024L,
                        "Insufficient space for independent payload and backup");
                    // Both jars are copied rather than linked, and verify later requires that
                    // neither copy is the same file as any source it might share storage with.
                    copy(admissionPayload, transaction.resolve("update-payload.jar"), Boundary.PAYLOAD_COPY, transaction);
                    copy(oldPath(w, i), transaction.resolve("update-backup.jar"), Boundary.BACKUP_COPY, transaction);
                    verify(w, transaction, plan, null, i, data, session);
                    guards.verify();
                    InstalledModInventory.unchanged(w.mods(), snapshot);
                    // The journal is written only after the copies have been verified, so an
                    // interrupted earlier step leaves a directory that refuseSuccessor ignores and
                    // that cannot be revisited by pin.
                    TransactionFiles.publishJson(transaction.resolve("preserved-update-v1.json"),
                        PreservedUpdateJournal.tree(plan), journalHook(transaction));
                    // The pin is the hash of the just-written journal; inspect and recover must be
                    // given it, and every checkpoint is matched against it.
                    transactionPin = AddOnlyInstaller.hash(transaction.resolve("preserved-update-v1.json"));
                    hook.reached(Boundary.PREPARED, transaction);
                    perform(w, transaction, plan, transactionPin, i, data, session, RecoveryAction.RESUME, snapshot, guards);
                }
                // Reports the state actually observed on disk rather than assuming COMMITTED.
                return observe(w, transaction, plan, transactionPin, i);
            }
        } catch (Exception exception) {
            return PreservedAddOnlyInstaller.failure(transaction, transactionPin, exception);
        }
    }

    public PreservedInstallResult inspect(Path root, Path transaction, String pin,
                                          PreservedUpdateApproval approval,
                                          MappingData data, InstallSession session) {
        return revisit(root, transaction, pin, approval, data, session, null);
    }
    public PreservedInstallResult recover(Path root, Path transaction, String pin,
                                          PreservedUpdateApproval approval,
                                          MappingData data, InstallSession session, RecoveryAction action) {
        return revisit(root, transaction, pin, approval, data, session, Objects.requireNonNull(action));
    }

    /**
     * Shared by inspect (action null, report only) and recover (RESUME or RESTORE).
     */
    private PreservedInstallResult revisit(Path root, Path supplied, String pin,
                                           PreservedUpdateApproval approval, MappingData data,
                                           InstallSession session, RecoveryAction action) {
        Path transaction = null;
        try (OperationControl.Scope ignored = control().enter()) {
            BridgeWorkspace w = PreservedAddOnlyInstaller.workspace(root, session);
            transaction = TransactionFiles.transaction(supplied, w.transactions());
            try (InstallationLock ignoredLock = InstallationLock.acquire(w.transactions())) {
                // The journal must hash to the caller's pin before its contents are trusted.
                PreservedAddOnlyInstaller.fingerprint(transaction.resolve("preserved-update-v1.json"), pin);
                PreservedUpdateJournal.Plan plan = PreservedUpdateJournal.read(transaction);
                Inputs i = inputs(w, approval, data, session);
                // The approval supplied now must name exactly the predecessor, admission and
                // approval the journal was bound to.
                TransactionFiles.require(plan.previousId().equals(i.old().transactionId())
                        && plan.previousSha256().equals(approval.previousPlanSha256())
                        && plan.admissionId().equals(i.incoming().transactionId())
                        && plan.admissionSha256().equals(approval.replacement().admissionSha256())
                        && plan.approvalId().equals(approval.replacement().approvalId().toString()),
                        "Explicit update approval differs from binding");
                // Passing this transaction as current keeps it from blocking itself.
                refuseSuccessor(w, i.previous(), transaction);
                verify(w, transaction, plan, pin, i, data, session);
                PreservedInstallResult observed = observe(w, transaction, plan, pin, i);
                // Once a restore mark exists, the update cannot be reapplied; RESTORE passes this
                // check from any observed state.
                if (action == RecoveryAction.RESUME)
                    TransactionFiles.require(observed.state() != PreservedInstallResult.State.RESTORING
                            && observed.state() != PreservedInstallResult.State.RESTORED,
                        "Restoration started; RESUME cannot reapply update");
                // While restoring or already restored, the expected candidate version is the
                // previous one, because the old jar is what should end up installed.
                var snapshot = preflight(w, transaction, plan, i, session,
                    action == RecoveryAction.RESTORE || observed.state() == PreservedInstallResult.State.RESTORING
                        || observed.state() == PreservedInstallResult.State.RESTORED);
                // Inspection returns only after preflight, so an inconsistent mods directory makes
                // inspect report a failure too.
                if (action == null) return observed;
                TransactionFiles.cleanupRetainedGuards(transaction, PreservedAddOnlyInstaller.directories(w, transaction));
                try (var guards = TransactionFiles.pinDirectories(PreservedAddOnlyInstaller.directories(w, transaction))) {
                    perform(w, transaction, plan, pin, i, data, session, action, snapshot, guards);
                }
                return observe(w, transaction, plan, pin, i);
            }
        } catch (Exception exception) {
            return PreservedAddOnlyInstaller.failure(transaction, pin, exception);
        }
    }

    private static Inputs inputs(BridgeWorkspace w, PreservedUpdateApproval approval,
                                 MappingData data, InstallSession session) throws Exception {
        return inputs(w, approval.previousInstallation(), approval.previousPlanSha256(),
            approval.replacement().admission(), approval.replacement().admissionSha256(), data, session);
    }

    private static Inputs inputs(BridgeWorkspace w, Path previousPath, String previousPin,
                                 Path admissionPath, String admissionPin,
                                 MappingData data, InstallSession session) throws Exception {
        // Resolves the predecessor directory inside the transactions area, and its journal must
        // match the given pin.
        Path previous = TransactionFiles.transaction(previousPath, w.transactions());
        PreservedAddOnlyInstaller.fingerprint(previous.resolve("preserved-install-v1.json"), previousPin);
        PreservedInstallJournal.Plan old = PreservedInstallJournal.read(previous);
        // The predecessor must carry the COMMITTED mark and neither restore mark; an add-only
        // install that was rolled back cannot be updated.
        TransactionFiles.require(PreservedInstallJournal.matches(previous, old, previousPin, PreservedInstallJournal.Mark.COMMITTED)
                && !PreservedInstallJournal.matches(previous, old, previousPin, PreservedInstallJournal.Mark.RESTORE_STARTED)
                && !PreservedInstallJournal.matches(previous, old, previousPin, PreservedInstallJournal.Mark.RESTORED),
            "Predecessor must be a committed preserved add-only installation");
        // The predecessor's admission is rechecked against the hash recorded in its own plan, not
        // one supplied by the caller.
        PreservedAdmissionJournal.Plan oldAdmission = PreservedAdmissionStore.recheckLocked(
            w, w.transactions().resolve(old.admissionId()), old.admissionSha256(), data);
        Path admission = TransactionFiles.transaction(admissionPath, w.transactions());
        PreservedAdmissionJournal.Plan incoming = PreservedAdmissionStore.recheckLocked(w, admission, admissionPin, data);
        PreservedAddOnlyInstaller.verify(w, previous, old, previousPin, oldAdmission, data, session);
        // None of the incoming admission's source, staged or payload files may belong to a mod
        // already loaded in the session.
        PreservedAddOnlyInstaller.guardUnloaded(session, incoming.modId(), List.of(
            TransactionFiles.resolveRelative(w.input(), incoming.original()),
            TransactionFiles.resolveRelative(w.staging(), incoming.staged()),
            admission.resolve("admission-payload.jar")));
        // The range has an open lower bound, so only versions above the old one pass: old 1.2
        // accepts 1.3 but not 1.2. The hashes must also differ.
        TransactionFiles.require(old.modId().equals(incoming.modId())
                && !old.candidateSha256().equals(incoming.candidateSha256())
                && NumericVersionRange.contains("(" + old.modVersion() + ",)", incoming.modVersion()),
            "Update requires same mod ID and strictly newer comparable numeric version");
        return new Inputs(previous, old, oldAdmission, incoming);
    }

    private static void verify(BridgeWorkspace w, Path tx, PreservedUpdateJournal.Plan p,
                               String pin, Inputs i, MappingData data, InstallSession session) throws Exception {
        // pin is null during apply, before the journal exists; afterwards the on-disk journal must
        // still equal the in-memory plan.
        w.revalidate(); TransactionFiles.directory(tx);
        if (pin != null) {
            PreservedAddOnlyInstaller.fingerprint(tx.resolve("preserved-update-v1.json"), pin);
            TransactionFiles.require(PreservedUpdateJournal.read(tx).equals(p), "Update binding changed");
        }
        PreservedAddOnlyInstaller.verify(w, i.previous(), i.old(), p.previousSha256(), i.oldAdmission(), data, session);
        Path admission = w.transactions().resolve(p.admissionId());
        PreservedAdmissionStore.verifyBoundInputs(w, admission, i.incoming(), p.admissionSha256(), data);
        TransactionFiles.require(PreservedAdmissionJournal.checkpointMatches(admission, i.incoming(), p.admissionSha256()),
            "Incoming admission observation changed");
        TransactionFiles.require(p.modId().equals(i.old().modId()) && p.modId().equals(i.incoming().modId())
                && p.modVersion().equals(i.incoming().modVersion())
                && p.previousVersion().equals(i.old().modVersion())
                && p.previousArtifactSha256().equals(i.old().candidateSha256())
                && p.candidateSha256().equals(i.incoming().candidateSha256()),
            "Update identity differs from independently inspected inputs");
        // descendant keeps both paths confined to the transaction directory.
        Path payload = TransactionFiles.descendant(tx.resolve("update-payload.jar"), tx);
        Path backup = TransactionFiles.descendant(tx.resolve("update-backup.jar"), tx);
        PreservedAddOnlyInstaller.fingerprint(payload, p.candidateSha256());
        PreservedAddOnlyInstaller.fingerprint(backup, p.previousArtifactSha256());
        // Lists every file the payload or backup could have been copied from, so that a link to
        // any of them is rejected as not independent.
        List<Path> known = List.of(TransactionFiles.resolveRelative(w.input(), i.incoming().original()),
            TransactionFiles.resolveRelative(w.staging(), i.incoming().staged()),
            admission.resolve("admission-payload.jar"), i.previous().resolve("preserved-install-payload.jar"),
            TransactionFiles.resolveRelative(w.input(), i.oldAdmission().original()),
            TransactionFiles.resolveRelative(w.staging(), i.oldAdmission().staged()),
            w.transactions().resolve(i.oldAdmission().transactionId()).resolve("admission-payload.jar"));
        for (Path source : known) TransactionFiles.require(!Files.isSameFile(payload, source)
            && !Files.isSameFile(backup, source), "Update payload/backup must be independent");
        TransactionFiles.require(!Files.isSameFile(payload, backup), "Backup aliases new payload");
        ArrayList<Path> guarded = new ArrayList<>(known);
        // The loaded-mod guard also covers the copies, the retired jar and both install positions
        // in mods.
        guarded.addAll(List.of(payload, backup, tx.resolve("update-retired.jar"),
            w.mods().resolve(p.installedName()), oldPath(w, i)));
        PreservedAddOnlyInstaller.guardUnloaded(session, p.modId(), guarded);
        // Publication links the payload into mods, so both must be on the same file store.
        TransactionFiles.require(Files.getFileStore(payload).equals(Files.getFileStore(w.mods())),
            "Same-filesystem publication required");
        // Any jar present at the retired, old or new position must prove its identity, so a
        // foreign file never passes as part of this update.
        if (TransactionFiles.exists(tx.resolve("update-retired.jar")))
            PreservedAddOnlyInstaller.owned(tx.resolve("update-retired.jar"), i.previous(), i.old());
        if (TransactionFiles.exists(oldPath(w, i)))
            PreservedAddOnlyInstaller.owned(oldPath(w, i), i.previous(), i.old());
        if (TransactionFiles.exists(w.mods().resolve(p.installedName())))
            ownNew(w.mods().resolve(p.installedName()), tx, p);
    }

    private static InstalledModInventory.Snapshot preflight(BridgeWorkspace w, Path tx,
                                                            PreservedUpdateJournal.Plan p, Inputs i,
                                                            InstallSession session, boolean restore) throws Exception {
        // Only positions that currently exist are allowed, each at the hash expected there, so the
        // snapshot describes the mods directory at this moment.
        TreeMap<Path,String> allowed = new TreeMap<>();
        Path old = oldPath(w, i), next = w.mods().resolve(p.installedName());
        if (TransactionFiles.exists(old)) {
            PreservedAddOnlyInstaller.owned(old, i.previous(), i.old());
            allowed.put(old, p.previousArtifactSha256());
        }
        if (TransactionFiles.exists(next)) {
            ownNew(next, tx, p);
            allowed.put(next, p.candidateSha256());
        }
        // The candidate version switches between new and previous according to restore.
        return InstalledModInventory.readFuture(w.mods(), session.loadedModIds(),
            List.of(new StagedArtifactValidator.ValidatedCandidate(
                p.modId(), restore ? p.previousVersion() : p.modVersion())),
            allowed, Set.of(), Set.of(p.modId()));
    }

    /**
     * Every destructive step first re-runs verify, the directory guards and the inventory check,
     * and the snapshot is updated after each change, so the next check expects the modified
     * directory and not the original.
     */
    private void perform(BridgeWorkspace w, Path tx, PreservedUpdateJournal.Plan p, String pin,
                         Inputs i, MappingData data, InstallSession session, RecoveryAction action,
                         InstalledModInventory.Snapshot snapshot, TransactionFiles.DirectoryIdentities guards)
            throws Exception {
        verify(w, tx, p, pin, i, data, session); observe(w, tx, p, pin, i); guards.verify();
        InstalledModInventory.unchanged(w.mods(), snapshot);
        Path old = oldPath(w, i), next = w.mods().resolve(p.installedName());
        OperationControl.beginPublication();
        // Each step is skipped when its effect is already present, so RESUME after an interruption
        // at any boundary continues instead of failing.
        if (action == RecoveryAction.RESUME) {
            // RETIRE_STARTED is recorded before anything moves, because observe accepts a missing
            // old jar only once this mark exists.
            record(tx, p, pin, PreservedUpdateJournal.Mark.RETIRE_STARTED); hook.reached(Boundary.RETIRE_STARTED, tx);
            // The old jar is linked into the transaction before it is deleted, so its content
            // survives for a later restore.
            if (!TransactionFiles.exists(tx.resolve("update-retired.jar"))) {
                PreservedAddOnlyInstaller.owned(old, i.previous(), i.old());
                TransactionFiles.link(tx.resolve("update-retired.jar"), old);
            }
            if (TransactionFiles.exists(old)) {
                hook.reached(Boundary.BEFORE_RETIRE, tx); verify(w, tx, p, pin, i, data, session);
                guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
                PreservedAddOnlyInstaller.owned(old, i.previous(), i.old());
                Files.delete(old); snapshot = PreservedAddOnlyInstaller.changed(snapshot, old, null);
                hook.reached(Boundary.RETIRED, tx);
            }
            if (!TransactionFiles.exists(next)) {
                hook.reached(Boundary.BEFORE_PUBLISH, tx); verify(w, tx, p, pin, i, data, session);
                guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
                // The payload is linked, not copied, which is what lets ownNew identify it as the
                // same file later.
                TransactionFiles.link(next, tx.resolve("update-payload.jar"));
                snapshot = PreservedAddOnlyInstaller.changed(snapshot, next, p.candidateSha256());
                hook.reached(Boundary.PUBLISHED, tx);
            }
            hook.reached(Boundary.BEFORE_COMMIT, tx); verify(w, tx, p, pin, i, data, session);
            guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
            // COMMITTED is written last, after the new jar is in place and rechecked.
            record(tx, p, pin, PreservedUpdateJournal.Mark.COMMITTED);
        } else {
            // RESTORE_STARTED comes first, so from now on observe tolerates a committed
            // transaction whose new jar is gone.
            record(tx, p, pin, PreservedUpdateJournal.Mark.RESTORE_STARTED); hook.reached(Boundary.RESTORE_STARTED, tx);
            if (TransactionFiles.exists(next)) {
                hook.reached(Boundary.BEFORE_REMOVE, tx); verify(w, tx, p, pin, i, data, session);
                guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
                // The new jar is deleted only if it is the same file as this transaction's
                // payload.
                ownNew(next, tx, p); Files.delete(next);
                snapshot = PreservedAddOnlyInstaller.changed(snapshot, next, null); hook.reached(Boundary.REMOVED, tx);
            }
            // For a transaction that never retired the old jar, it is still present and this step
            // is skipped; otherwise it is linked back from the retired copy, whose ownership is
            // checked first.
            if (!TransactionFiles.exists(old)) {
                hook.reached(Boundary.BEFORE_RESTORE_OLD, tx); verify(w, tx, p, pin, i, data, session);
                guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
                PreservedAddOnlyInstaller.owned(tx.resolve("update-retired.jar"), i.previous(), i.old());
                TransactionFiles.link(old, tx.resolve("update-retired.jar"));
                snapshot = PreservedAddOnlyInstaller.changed(snapshot, old, p.previousArtifactSha256());
                hook.reached(Boundary.RESTORED_OLD, tx);
            }
            hook.reached(Boundary.BEFORE_COMMIT, tx); verify(w, tx, p, pin, i, data, session);
            guards.verify(); InstalledModInventory.unchanged(w.mods(), snapshot);
            record(tx, p, pin, PreservedUpdateJournal.Mark.RESTORED);
        }
        // A final full recheck runs after the closing mark, so a change during the last step
        // surfaces as a failure.
        verify(w, tx, p, pin, i, data, session); guards.verify();
        InstalledModInventory.unchanged(w.mods(), snapshot); observe(w, tx, p, pin, i);
    }

    private static PreservedInstallResult observe(BridgeWorkspace w, Path tx,
                                                  PreservedUpdateJournal.Plan p, String pin,
                                                  Inputs i) throws Exception {
        // Each flag checks for a checkpoint file that matches both the plan and the pin.
        boolean started = PreservedUpdateJournal.matches(tx, p, pin, PreservedUpdateJournal.Mark.RETIRE_STARTED);
        boolean committed = PreservedUpdateJournal.matches(tx, p, pin, PreservedUpdateJournal.Mark.COMMITTED);
        boolean restoring = PreservedUpdateJournal.matches(tx, p, pin, PreservedUpdateJournal.Mark.RESTORE_STARTED);
        boolean restored = PreservedUpdateJournal.matches(tx, p, pin, PreservedUpdateJournal.Mark.RESTORED);
        Path next = w.mods().resolve(p.installedName());
        boolean old = TransactionFiles.exists(oldPath(w, i)), installed = TransactionFiles.exists(next);
        boolean retired = TransactionFiles.exists(tx.resolve("update-retired.jar"));
        // Old and new jars must never be installed together.
        TransactionFiles.require(!old || !installed, "Two update versions are simultaneously installed");
        // Before RETIRE_STARTED, the only accepted layout is the old jar alone, with no new jar
        // and no retired copy.
        TransactionFiles.require(started || old && !installed && !retired,
            "Missing predecessor without retirement intent");
        // A missing old jar is acceptable only if the retired copy exists under a started
        // retirement.
        TransactionFiles.require(old || started && retired, "Missing retired ownership identity");
        TransactionFiles.require(!installed || started && retired,
            "New publication lacks retirement provenance");
        // A committed update whose new jar has vanished is accepted only once restoration has
        // begun; nothing is rebuilt from the payload.
        TransactionFiles.require(!committed || installed || restoring,
            "Committed candidate disappeared; no blind reconstruction");
        TransactionFiles.require(!restored || restoring && old && !installed,
            "Restored receipt contradicts actual prior set");
        // The latest mark wins: restored, then restoring, then committed, then started (PARTIAL),
        // else PREPARED. For example, started with old deleted and new absent gives PARTIAL.
        PreservedInstallResult.State state = restored ? PreservedInstallResult.State.RESTORED
            : restoring ? PreservedInstallResult.State.RESTORING
            : committed ? PreservedInstallResult.State.COMMITTED
            : started ? PreservedInstallResult.State.PARTIAL : PreservedInstallResult.State.PREPARED;
        // The installed path is reported only when the new jar is actually present.
        return new PreservedInstallResult(state, Optional.of(tx), Optional.of(pin),
            installed ? Optional.of(next) : Optional.empty(), Optional.empty());
    }

    // Rejects any other update transaction built on the same predecessor unless it was fully restored.
    static void refuseSuccessor(BridgeWorkspace w, Path previous, Path current) throws Exception {
        // Counts every directory entry, UUID-named or not, so a transactions directory with more
        // than 128 entries fails even when none of them are updates.
        int inspected = 0;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(w.transactions())) {
            for (Path transaction : entries) {
                TransactionFiles.require(++inspected <= 128, "Update successor inventory exceeds bound");
                if (!TransactionFiles.uuid(transaction.getFileName().toString())) continue;
                TransactionFiles.directory(transaction);
                if (transaction.equals(current) || !TransactionFiles.exists(transaction.resolve("preserved-update-v1.json")))
                    continue;
                PreservedUpdateJournal.Plan plan = PreservedUpdateJournal.read(transaction);
                // Successors are matched by the predecessor's directory name stored in their
                // plans.
                if (!plan.previousId().equals(previous.getFileName().toString())) continue;
                // The predecessor's journal must still hash to what the successor recorded.
                PreservedAddOnlyInstaller.fingerprint(previous.resolve("preserved-install-v1.json"), plan.previousSha256());
                // The pin is recomputed from the successor's current journal, so its marks are
                // judged against that content.
                String pin = AddOnlyInstaller.hash(transaction.resolve("preserved-update-v1.json"));
                // A committed, partial or merely prepared successor therefore blocks until it has
                // been restored through recover.
                TransactionFiles.require(PreservedUpdateJournal.matches(transaction, plan, pin, PreservedUpdateJournal.Mark.RESTORED)
                        && PreservedUpdateJournal.matches(transaction, plan, pin, PreservedUpdateJournal.Mark.RESTORE_STARTED)
                        && !TransactionFiles.exists(w.mods().resolve(plan.installedName())),
                    "Resolve preserved update successor first: " + transaction.getFileName());
            }
        }
    }

    private static Path oldPath(BridgeWorkspace w, Inputs i) {
        // The old jar's position in mods, taken from the predecessor's plan.
        return w.mods().resolve(i.old().installedName());
    }
    /**
     * A jar with the right hash is not enough: it must also be the same file as this transaction's
     * payload, as linked during publication.
     */
    private static void ownNew(Path installed, Path tx, PreservedUpdateJournal.Plan p) throws Exception {
        PreservedAddOnlyInstaller.fingerprint(installed, p.candidateSha256());
        TransactionFiles.require(Files.isSameFile(installed, tx.resolve("update-payload.jar")),
            "Unknown new publication identity");
    }
    private void copy(Path source, Path destination, Boundary boundary, Path tx) throws Exception {
        // Adapts the hook to TransactionFiles.copy's callback, ignoring that callback's own
        // boundary and index and reporting the update boundary instead.
        TransactionFiles.copy(source, destination, (ignored, index) -> hook.reached(boundary, tx),
            TransactionalInstaller.Boundary.PAYLOAD_COPY, 0);
    }
    private TransactionalInstaller.Hook journalHook(Path tx) {
        // Every journal or checkpoint write reports JOURNAL_WRITE, whichever file is being
        // written.
        return (ignored, index) -> hook.reached(Boundary.JOURNAL_WRITE, tx);
    }
    private void record(Path tx, PreservedUpdateJournal.Plan p, String pin,
                        PreservedUpdateJournal.Mark mark) throws Exception {
        // Each mark has its own checkpoint file derived from the plan and pin, which is what the
        // matches calls in observe and refuseSuccessor look for.
        TransactionFiles.publishJson(PreservedUpdateJournal.path(tx, mark),
            PreservedUpdateJournal.checkpoint(p, pin, mark), journalHook(tx));
    }
    static OperationControl control() {
        // A new control is built on each call, with limits of 64 MiB, 1 GiB, 512 MiB and five
        // minutes; progress reports are discarded.
        return new OperationControl(new OperationLimits(64L * 1024L * 1024L,
            1024L * 1024L * 1024L, 512L * 1024L * 1024L, Duration.ofMinutes(5)), progress -> {});
    }
}
