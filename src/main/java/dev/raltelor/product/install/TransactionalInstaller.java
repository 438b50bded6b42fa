/*
 * Installs one to four converted mod jars into the game's mods directory through a journaled
 * transaction directory, and lets callers inspect, recover or list such transactions. apply
 * validates the session, workspace and each selection, then copies every staged jar into a private
 * payload, plus an independent backup when it replaces an earlier managed artifact. It then
 * publishes plan-v2.json and calls perform, which links payloads into mods and writes checkpoint
 * JSON files. observe later rebuilds each transaction's status from which files and checkpoints
 * exist. Every public entry point runs inside a fresh OperationControl scope while holding the
 * InstallationLock on the transactions directory. Once a transaction directory exists, failures
 * are returned as a TransactionResult rather than thrown.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationLimits;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Owner-fenced installer for uniquely named complete artifacts in a 1-4 item add-only or
 * strictly-newer numeric managed-update batch. It never executes Minecraft or a loader process.
 */
public final class TransactionalInstaller {
    /**
     * Named points in apply and perform where the hook fires, paired with an entry index; PREPARED
     * and BEFORE_COMMIT concern the whole transaction and always pass -1.
     */
    enum Boundary {
        PAYLOAD_COPY, BACKUP_COPY, JOURNAL_WRITE, PREPARED, BEFORE_RETIRE, RETIRED, BEFORE_PUBLISH,
        PUBLISHED, BEFORE_COMMIT, BEFORE_RESTORE_REMOVE, RESTORE_REMOVED, RESTORE_OLD
    }

    /**
     * Called at each Boundary; an IOException thrown here aborts the current step and reaches the
     * caller's catch, which reports it through failed().
     */
    @FunctionalInterface
    interface Hook { void reached(Boundary boundary, int entry) throws IOException; }
    private final Hook hook;

    /**
     * Public construction uses a hook that does nothing, so boundaries have no effect outside the
     * package.
     */
    public TransactionalInstaller() { this((boundary, entry) -> { }); }
    TransactionalInstaller(Hook hook) { this.hook = Objects.requireNonNull(hook); }

    /**
     * Runs the whole forward install in order: session and workspace checks, batch size, lock,
     * per-selection validation and private copies, plan verification and preflight, plan
     * publication, perform with RESUME, then observe. A failure before the transaction directory
     * is created throws InstallException; any later failure is returned as a result and the
     * directory is kept as evidence.
     */
    public TransactionResult apply(
            Path gameDir,
            List<InstallSelection> selections,
            InstallSession session
    ) throws InstallException {
        BridgeWorkspace workspace = workspace(gameDir, session, true);
        // Checked before any lock or directory is created, so a null, empty or five-item batch
        // throws BATCH_LIMIT with no trace on disk.
        if (selections == null || selections.isEmpty() || selections.size() > 4) {
            throw outside("BATCH_LIMIT", "Select 1-4 independent converted mods");
        }
        // transaction stays null until the directory exists; the catch uses that to choose between
        // throwing and returning a result.
        List<InstallSelection> inputs = List.copyOf(selections); Path transaction = null;
        TransactionJournal.Plan plan = null;
        try (OperationControl.Scope ignored = control().enter();
                InstallationLock ignoredLock = InstallationLock.acquire(workspace.transactions())) {
            // The workspace and the transaction budget are checked under the lock, before a new
            // directory is added.
            workspace.revalidate(); TransactionFiles.budget(workspace.transactions());
            // A random UUID names the directory and later becomes the plan's transaction ID;
            // createDirectory fails rather than reuse an existing path.
            transaction = Files.createDirectory(workspace.transactions().resolve(UUID.randomUUID().toString()));
            TransactionFiles.directory(transaction);
            // ids refuses two incoming jars with one mod ID, replacements refuses two selections
            // that target one installed file, and reserved sums payload and backup bytes across
            // the whole batch.
            List<TransactionJournal.Entry> entries = new ArrayList<>(); Set<String> ids = new HashSet<>();
            Set<Path> replacements = new HashSet<>(); long reserved = 0L;
            for (InstallSelection selection : inputs) {
                // Each pass appends exactly one entry or throws, so index equals the selection's
                // position: 0 to 3.
                int index = entries.size();
                TransactionFiles.digest(selection.originalSha256());
                TransactionFiles.digest(selection.resultSha256());
                // Both paths must lie under their workspace directories; the relative forms saved
                // in the entry are resolved against the same roots by verifySource.
                Path original = TransactionFiles.descendant(selection.original(), workspace.input());
                Path staged = TransactionFiles.descendant(selection.staged(), workspace.staging());
                TransactionFiles.require(
                        !Files.isSameFile(original, staged),
                        "Staged result aliases its original"
                );
                // Both files are re-hashed now, so a source or staged jar edited after the
                // session's conversion is refused before anything is copied.
                TransactionFiles.require(
                        AddOnlyInstaller.hash(original).equals(selection.originalSha256())
                                && AddOnlyInstaller.hash(staged).equals(selection.resultSha256()),
                        "Source/staged fingerprints changed since the session conversion"
                );
                // reserved already includes earlier payloads and backups. Example: a 100 MiB
                // payload plus a 200 MiB backup for entry 0 leaves 300 MiB, so entry 1 fails this
                // 256 MiB check whatever its own size.
                reserved += Files.size(staged);
                TransactionFiles.require(reserved <= 256L * 1024 * 1024, "Batch source payload limit exceeded");
                // Free space must cover this one file plus 1 MiB of headroom; the check is
                // repeated for each copy, not summed over the batch.
                TransactionFiles.require(
                        Files.getFileStore(transaction).getUsableSpace()
                                >= Files.size(staged) + 1024L * 1024,
                        "Insufficient space for complete private payload"
                );
                Path payload = transaction.resolve("payload-" + index + ".jar");
                // The private copy, not the staged file, is validated and later published, so
                // changes made to staging after this point cannot reach mods.
                TransactionFiles.copy(staged, payload, hook, Boundary.PAYLOAD_COPY, index);
                StagedArtifactValidator.ValidatedCandidate candidate =
                        StagedArtifactValidator.validate(payload, selection.resultSha256());
                TransactionFiles.require(ids.add(candidate.modId()), "Duplicate incoming batch ID");
                // With no paths this only checks that the world is closed and that the incoming
                // mod ID is not loaded.
                guardUnloaded(session, candidate.modId(), List.of());
                TransactionJournal.Previous previous = null;
                if (selection.replaceTransaction().isPresent()) {
                    // Resolves the earlier transaction's record of the artifact this selection
                    // replaces; the record must belong to the same mod ID.
                    TransactionJournal.Managed managed = TransactionJournal.managed(
                            workspace,
                            selection.replaceTransaction().orElseThrow(),
                            candidate.modId()
                    );
                    TransactionFiles.require(
                            replacements.add(managed.installed()),
                            "Duplicate replacement artifact"
                    );
                    guardUnloaded(session, candidate.modId(), List.of(managed.installed()));
                    // The installed file must be the very file the earlier transaction owns, not
                    // merely a file with equal bytes.
                    ownedIdentity(managed.installed(), managed.identity());
                    StagedArtifactValidator.ValidatedCandidate old =
                            StagedArtifactValidator.validate(managed.installed(), managed.sha256());
                    TransactionFiles.require(
                            old.modId().equals(candidate.modId()),
                            "Replacement identity differs"
                    );
                    // The update is refused if its hash equals the installed one or if the new
                    // version is not inside the open range above the old one. Example: old version
                    // 1.2 builds "(1.2,)", which must contain the candidate's version.
                    TransactionFiles.require(
                            !managed.sha256().equals(selection.resultSha256())
                                    && NumericVersionRange.contains(
                                    "(" + old.modVersion() + ",)", candidate.modVersion()),
                            "MANUAL: replacement must be a strictly newer numeric version; "
                                    + "same-version, downgrade and unknown ordering are refused"
                    );
                    // The backup counts toward a separate 512 MiB ceiling on payloads and backups
                    // combined.
                    reserved += Files.size(managed.installed());
                    TransactionFiles.require(
                            reserved <= 512L * 1024 * 1024, "Batch payload/backup limit exceeded");
                    TransactionFiles.require(
                            Files.getFileStore(transaction).getUsableSpace()
                                    >= Files.size(managed.installed()) + 1024L * 1024,
                            "Insufficient space for independent backup"
                    );
                    // The backup is a separate copy inside this transaction and must validate to
                    // the same ID and version as the installed jar.
                    Path backup = transaction.resolve("backup-" + index + ".jar");
                    TransactionFiles.copy(
                            managed.installed(), backup, hook, Boundary.BACKUP_COPY, index);
                    TransactionFiles.require(
                            StagedArtifactValidator.validate(backup, managed.sha256()).equals(old),
                            "Independent backup failed validation"
                    );
                    // Records which transaction, schema and entry produced the replaced artifact;
                    // successor() matches later plans against exactly these fields.
                    previous = new TransactionJournal.Previous(
                            managed.transactionId(),
                            managed.schema(),
                            managed.index(),
                            managed.sha256(),
                            old.modVersion()
                    );
                }
                entries.add(new TransactionJournal.Entry(index, candidate.modId(),
                        candidate.modVersion(),
                        TransactionFiles.relative(original, workspace.input()),
                        selection.originalSha256(),
                        TransactionFiles.relative(staged, workspace.staging()),
                        selection.resultSha256(), previous
                ));
            }
            // The plan's transaction ID is the directory name, so installedName and checkpoint
            // lookups stay tied to this directory.
            plan = new TransactionJournal.Plan(transaction.getFileName().toString(), entries);
            // Sources are required here; preflight's inventory snapshot is dropped because perform
            // computes a fresh one under the same lock.
            verifyArtifacts(workspace, transaction, plan, true);
            preflight(workspace, transaction, plan, session, false);
            // Once plan-v2.json exists, listing, successor and failed treat the directory as a V2
            // transaction.
            TransactionFiles.publishJson(
                    transaction.resolve("plan-v2.json"), TransactionJournal.tree(plan), hook
            );
            hook.reached(Boundary.PREPARED, -1);
            // The forward install runs through the same code that recover uses for RESUME.
            perform(workspace, transaction, plan, session, RecoveryAction.RESUME);
            return observe(workspace, transaction, plan, Optional.empty());
        } catch (Exception failure) {
            // If the plan was built but not yet published, failed() finds no plan file and reports
            // MANUAL with no entries.
            if (transaction == null) throw outside("INSTALL_MANUAL", message(failure));
            return failed(workspace, transaction, plan, failure);
        }
    }

    /**
     * Read-only: it allows an open world, does not require sources and only observes files and
     * checkpoints.
     */
    public TransactionResult inspect(Path gameDir, Path transactionDirectory, InstallSession session)
            throws InstallException {
        BridgeWorkspace workspace = workspace(gameDir, session, false);
        // The given directory must resolve to a transaction under the workspace's transactions
        // directory, or UNKNOWN_TRANSACTION is thrown.
        Path transaction = owned(workspace, transactionDirectory);
        try (OperationControl.Scope ignored = control().enter();
                InstallationLock ignoredLock = InstallationLock.acquire(workspace.transactions())) {
            TransactionJournal.Plan plan = TransactionJournal.read(transaction);
            verifyArtifacts(workspace, transaction, plan, false);
            return observe(workspace, transaction, plan, Optional.empty());
        } catch (Exception failure) {
            // Passing a null plan makes failed() skip observe and report only on whether a plan
            // file exists.
            return failed(workspace, transaction, null, failure);
        }
    }

    /**
     * RESUME completes a forward install and RESTORE reverses it; sources are required only for
     * RESUME. Recovery is refused while another live transaction has already replaced one of this
     * plan's artifacts.
     */
    public TransactionResult recover(
            Path gameDir,
            Path transactionDirectory,
            InstallSession session,
            RecoveryAction action
    ) throws InstallException {
        BridgeWorkspace workspace = workspace(gameDir, session, true);
        Path transaction = owned(workspace, transactionDirectory);
        Objects.requireNonNull(action);
        TransactionJournal.Plan plan = null;
        try (OperationControl.Scope ignored = control().enter();
                InstallationLock ignoredLock = InstallationLock.acquire(workspace.transactions())) {
            plan = TransactionJournal.read(transaction);
            verifyArtifacts(workspace, transaction, plan, action == RecoveryAction.RESUME);
            Optional<Path> successor = successor(workspace, transaction, plan);
            // The successor's path is included in the message so it can be resolved first.
            TransactionFiles.require(
                    successor.isEmpty(),
                    "MANUAL: resolve the managed successor first: "
                            + successor.map(Path::toString).orElse("")
            );
            TransactionFiles.cleanupRetainedGuards(
                    transaction, workspace.gameDir(), workspace.root(), workspace.input(),
                    workspace.staging(), workspace.transactions(), workspace.mods(), transaction
            );
            perform(workspace, transaction, plan, session, action);
            return observe(workspace, transaction, plan, Optional.empty());
        } catch (Exception failure) {
            return failed(workspace, transaction, plan, failure);
        }
    }

    /**
     * Classifies every entry of the transactions directory. The lock file and known canaries are
     * skipped, and non-directories, symbolic links and non-UUID names are reported as MANUAL. A
     * directory with only prepared.json is treated as a legacy V1 receipt; anything else is read
     * as a V2 plan and observed. A failure inside one V2 entry becomes that entry's result, but
     * any failure outside these per-entry handlers refuses the whole listing.
     */
    public List<TransactionResult> listTransactions(Path gameDir, InstallSession session)
            throws InstallException {
        BridgeWorkspace workspace = workspace(gameDir, session, false);
        List<TransactionResult> results = new ArrayList<>();
        try (OperationControl.Scope ignored = control().enter();
                InstallationLock ignoredLock = InstallationLock.acquire(workspace.transactions());
                DirectoryStream<Path> stream = Files.newDirectoryStream(workspace.transactions())) {
            int count = 0;
            for (Path path : stream) {
                // count includes skipped lock and canary entries, whereas the 32-result bound
                // below counts only reported entries.
                TransactionFiles.require(++count <= 128, "Transaction listing exceeds its bound");
                if (path.getFileName().toString().equals("add-only.lock")) {
                    AddOnlyInstaller.regular(path); continue;
                }
                if (TransactionFiles.knownTransactionCanary(
                        path, workspace.transactions())) continue;
                TransactionFiles.require(results.size() < 32,
                        "Transaction directory listing exceeds its bound");
                if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) {
                    results.add(new TransactionResult(path, TransactionResult.Status.MANUAL, List.of(),
                            Optional.of(error("UNKNOWN_TRANSACTION_LAYOUT", "Unknown transaction entry; no recovery was attempted")))); continue;
                }
                if (!TransactionFiles.uuid(path.getFileName().toString())) {
                    results.add(new TransactionResult(path, TransactionResult.Status.MANUAL, List.of(),
                            Optional.of(error("UNKNOWN_TRANSACTION_LAYOUT", "Directory is not an owned transaction UUID")))); continue;
                }
                // A legacy receipt is shown as MANUAL even when valid, because V2 recovery does
                // not apply to it.
                if (!TransactionFiles.exists(path.resolve("plan-v2.json"))
                        && TransactionFiles.exists(path.resolve("prepared.json"))) {
                    try {
                        InstallResult old = new AddOnlyInstaller().inspect(gameDir, path);
                        StagedArtifactValidator.ValidatedCandidate candidate =
                                StagedArtifactValidator.validate(old.installed(), old.sha256());
                        results.add(new TransactionResult(path, TransactionResult.Status.MANUAL,
                                List.of(new TransactionResult.EntryResult(0, old.modIds().get(0),
                                        candidate.modVersion(),
                                        TransactionResult.EntryState.INSTALLED,
                                        Optional.of(old.installed()), old.sha256(), Optional.empty())),
                                Optional.of(error("LEGACY_V1_RECEIPT", "Legacy V1 publication is visible; use V1 inspection or an explicit managed update, not V2 recovery"))));
                    } catch (Exception invalid) {
                        // An InstallException keeps its own code; any other failure is reported as
                        // RECOVERY_REQUIRED.
                        results.add(new TransactionResult(path,
                                TransactionResult.Status.RECOVERY_REQUIRED, List.of(),
                                Optional.of(error(invalid instanceof InstallException typed
                                        ? typed.code() : "RECOVERY_REQUIRED", message(invalid)))));
                    }
                    continue;
                }
                try {
                    TransactionJournal.Plan plan = TransactionJournal.read(path);
                    verifyArtifacts(workspace, path, plan, false);
                    results.add(observe(workspace, path, plan, Optional.empty()));
                } catch (Exception invalid) {
                    results.add(failed(workspace, path, null, invalid));
                }
            }
        } catch (Exception failure) {
            throw outside("TRANSACTION_LISTING_REFUSED", message(failure));
        }
        // Sorting by path string makes the output independent of directory stream order.
        return results.stream().sorted(Comparator.comparing(r -> r.transaction().toString())).toList();
    }

    /** Same as {@link #listTransactions(Path, InstallSession)}. */
    public List<TransactionResult> list(Path gameDir, InstallSession session)
            throws InstallException {
        return listTransactions(gameDir, session);
    }

    /**
     * Drives each entry toward the action's target and is written to resume after interruption.
     * Every step is guarded by a file-existence test, so finished steps are skipped on rerun.
     * Before each mutation the workspace and pinned directories are checked again, and the
     * affected files are verified again. A RESTORED checkpoint blocks RESUME.
     */
    private void perform(BridgeWorkspace workspace, Path transaction,
            TransactionJournal.Plan plan, InstallSession session, RecoveryAction action)
            throws Exception {
        boolean restored = checkpoint(transaction, plan, "RESTORED", -1);
        if (action == RecoveryAction.RESUME)
            TransactionFiles.require(!restored, "MANUAL: restored transactions cannot be silently reapplied");
        // RESTORE passes restore=true, which also stops preflight from requiring the input and
        // staged sources.
        InstalledModInventory.Snapshot snapshot = preflight(workspace, transaction, plan, session, action == RecoveryAction.RESTORE);
        try (TransactionFiles.DirectoryIdentities directories = TransactionFiles.pinDirectories(workspace.gameDir(), workspace.root(), workspace.input(), workspace.staging(), workspace.transactions(), workspace.mods(), transaction)) {
            // The mods directory must still match the inventory that preflight took, or
            // publication does not start.
            workspace.revalidate(); InstalledModInventory.unchanged(workspace.mods(), snapshot);
            OperationControl.beginPublication();
            for (TransactionJournal.Entry entry : plan.entries()) {
                workspace.revalidate(); directories.verify();
                // The installed name is derived from the transaction ID, so each transaction
                // publishes under its own file name.
                Path installed = workspace.mods().resolve(entry.installedName(plan.transactionId()));
                Path old = entry.previous() == null ? null : workspace.mods().resolve(entry.previousName());
                if (action == RecoveryAction.RESUME) {
            // Retiring: the old file is first linked into the transaction directory, so its bytes
            // remain reachable after it is deleted from mods. A retired link left by an
            // interrupted run is reused only if it is still the same file.
            if (old != null && TransactionFiles.exists(old)) {
                guardUnloaded(session, entry.modId(), List.of(old, installed)); verifyOld(workspace, entry, old);
                Path retired = transaction.resolve(entry.retiredName());
                if (!TransactionFiles.exists(retired)) TransactionFiles.link(retired, old);
                TransactionFiles.require(Files.isSameFile(old, retired),
                        "Unknown retired artifact identity");
                hook.reached(Boundary.BEFORE_RETIRE, entry.index());
                workspace.revalidate(); directories.verify(); verifyOld(workspace, entry, old);
                TransactionFiles.require(Files.isSameFile(old, retired),
                        "Retired file identity changed before removal");
                // If a crash lands between delete and record, no RETIRED checkpoint exists, but
                // observe still reports RETIRED because it reads the file state.
                Files.delete(old); hook.reached(Boundary.RETIRED, entry.index());
                record(transaction, plan, "RETIRED", entry.index());
            }
            // The payload is verified before and after the BEFORE_PUBLISH hook, and the sources
            // are re-hashed, immediately before the link makes it visible in mods.
            if (!TransactionFiles.exists(installed)) {
                guardUnloaded(session, entry.modId(), List.of(installed));
                verifyFile(transaction.resolve(entry.payloadName()), entry.sha256(), entry.modId(), entry.version());
                hook.reached(Boundary.BEFORE_PUBLISH, entry.index());
                workspace.revalidate(); directories.verify(); verifySource(workspace, entry);
                verifyFile(transaction.resolve(entry.payloadName()), entry.sha256(), entry.modId(), entry.version());
                TransactionFiles.link(installed, transaction.resolve(entry.payloadName()));
                hook.reached(Boundary.PUBLISHED, entry.index());
            }
            // This also runs when the file already existed from an earlier attempt, confirming it
            // is still the payload's file before INSTALLED is recorded.
            verifyNew(transaction, entry, installed); record(transaction, plan, "INSTALLED", entry.index());
            continue;
                }
                // Restore path: the new file is removed first, then the old artifact is linked
                // back.
                guardUnloaded(session, entry.modId(), old == null ? List.of(installed) : List.of(installed, old));
                if (TransactionFiles.exists(installed)) {
                    verifyNew(transaction, entry, installed); hook.reached(Boundary.BEFORE_RESTORE_REMOVE, entry.index());
                    workspace.revalidate(); directories.verify(); verifyNew(transaction, entry, installed);
                    Files.delete(installed); hook.reached(Boundary.RESTORE_REMOVED, entry.index());
                }
                // The old file is relinked from the predecessor transaction's identity file; the
                // backup is checked but not used as the source.
                if (old != null && !TransactionFiles.exists(old)) {
                    Path backup = transaction.resolve(entry.backupName()); verifyFile(backup, entry.previous().sha256(), entry.modId(), entry.previous().version());
                    Path source = previousIdentity(workspace, entry);
                    verifyFile(source, entry.previous().sha256(), entry.modId(), entry.previous().version());
                    workspace.revalidate(); directories.verify(); TransactionFiles.link(old, source); hook.reached(Boundary.RESTORE_OLD, entry.index());
                }
                if (old != null) verifyOld(workspace, entry, old);
                record(transaction, plan, "ENTRY_RESTORED", entry.index());
            }
            hook.reached(Boundary.BEFORE_COMMIT, -1); workspace.revalidate(); directories.verify();
            // The final checkpoint uses index -1, matching what observe and the RESTORED check
            // read.
            record(transaction, plan, action == RecoveryAction.RESUME ? "COMMITTED" : "RESTORED", -1);
        }
    }

    /**
     * Verifies current files and builds the mods inventory that should exist after the action.
     * Entries already published are excluded by path and hash, and updated IDs are collected. On
     * restore, add-only entries are listed as removed and updates fall back to their previous
     * version. The returned snapshot is what perform later requires to be unchanged.
     */
    private InstalledModInventory.Snapshot preflight(BridgeWorkspace workspace,
            Path transaction, TransactionJournal.Plan plan, InstallSession session, boolean restore)
            throws Exception {
        verifyArtifacts(workspace, transaction, plan, !restore); List<StagedArtifactValidator.ValidatedCandidate> future = new ArrayList<>();
        Map<Path, String> excluded = new TreeMap<>(); Set<String> loaded = new HashSet<>(session.loadedModIds()), removed = new HashSet<>(),
                updates = new HashSet<>();
        for (TransactionJournal.Entry entry : plan.entries()) {
            Path installed = workspace.mods().resolve(entry.installedName(plan.transactionId())),
                    old = entry.previous() == null ? null : workspace.mods().resolve(entry.previousName());
            if (TransactionFiles.exists(installed)) {
                verifyNew(transaction, entry, installed); excluded.put(installed, entry.sha256());
                // This reads as: forward direction and either no previous artifact or the previous
                // one already gone; only then is the ID dropped from the loaded set passed to
                // readFuture.
                if (!restore && old == null || !restore && old != null && !TransactionFiles.exists(old)) loaded.remove(entry.modId());
            }
            if (old != null && TransactionFiles.exists(old)) { verifyOld(workspace, entry, old); excluded.put(old, entry.previous().sha256()); }
            if (old != null) updates.add(entry.modId());
            // The loaded-mod guard is skipped only for forward entries whose new file is present
            // and whose old file is absent.
            if (restore || !TransactionFiles.exists(installed) || (old != null && TransactionFiles.exists(old)))
                guardUnloaded(session, entry.modId(), old == null ? List.of(installed) : List.of(installed, old));
            if (restore) {
                if (old == null) { removed.add(entry.modId()); }
                else future.add(new StagedArtifactValidator.ValidatedCandidate(entry.modId(), entry.previous().version()));
            } else future.add(entry.candidate());
        }
        return InstalledModInventory.readFuture(workspace.mods(), loaded, future, excluded, removed, updates);
    }

    /**
     * Checks every entry's payload, and when sourceRequired also its sources. For updates it
     * checks the backup and the predecessor identity, and requires the backup to be a separate
     * file from both of them.
     */
    private static void verifyArtifacts(BridgeWorkspace workspace, Path transaction, TransactionJournal.Plan plan, boolean sourceRequired) throws Exception {
        workspace.revalidate(); TransactionFiles.directory(transaction);
        for (TransactionJournal.Entry entry : plan.entries()) {
            verifyFile(transaction.resolve(entry.payloadName()), entry.sha256(), entry.modId(), entry.version());
            // Publication and recovery link files between the transaction directory and mods, so
            // both must be on one file store.
            TransactionFiles.require(Files.getFileStore(transaction).equals(Files.getFileStore(workspace.mods())), "Same-filesystem publication/recovery required");
            if (sourceRequired) verifySource(workspace, entry);
            if (entry.previous() != null) {
                TransactionJournal.verifyPrevious(workspace, entry);
                verifyFile(transaction.resolve(entry.backupName()), entry.previous().sha256(), entry.modId(), entry.previous().version());
                verifyFile(previousIdentity(workspace, entry), entry.previous().sha256(), entry.modId(), entry.previous().version());
                TransactionFiles.require(!Files.isSameFile(transaction.resolve(entry.backupName()), previousIdentity(workspace, entry)), "Backup is not independent from the retired artifact");
                Path installed = workspace.mods().resolve(entry.installedName(plan.transactionId()));
                TransactionFiles.require(!TransactionFiles.exists(installed) || !Files.isSameFile(transaction.resolve(entry.backupName()), installed), "Independent backup aliases new installation");
            }
        }
    }

    /**
     * Entries store paths relative to input and staging; both files must still hash to the
     * recorded values.
     */
    private static void verifySource(BridgeWorkspace workspace, TransactionJournal.Entry entry) throws Exception {
        Path original = TransactionFiles.resolveRelative(workspace.input(), entry.original());
        Path staged = TransactionFiles.resolveRelative(workspace.staging(), entry.staged());
        TransactionFiles.require(AddOnlyInstaller.hash(original).equals(entry.originalSha256())
                && AddOnlyInstaller.hash(staged).equals(entry.sha256()),
                "Recovery source/staged fingerprints changed or disappeared");
    }

    /**
     * Both paths must be regular files, and they must be one file by identity.
     */
    private static void ownedIdentity(Path installed, Path identity) throws Exception {
        AddOnlyInstaller.regular(installed); AddOnlyInstaller.regular(identity);
        TransactionFiles.require(Files.isSameFile(installed, identity),
                "MANUAL: managed destination was replaced; matching bytes do not prove ownership");
    }

    /**
     * Looks up the predecessor transaction's managed record again and returns the path that owns
     * the replaced artifact.
     */
    private static Path previousIdentity(BridgeWorkspace workspace, TransactionJournal.Entry entry) throws Exception {
        return TransactionJournal.managed(workspace, workspace.transactions().resolve(entry.previous().transactionId()), entry.modId()).identity();
    }
    /**
     * An old file counts as valid only if it is the predecessor's own file and also has the
     * recorded hash, ID and version.
     */
    private static void verifyOld(BridgeWorkspace workspace, TransactionJournal.Entry entry, Path old) throws Exception { ownedIdentity(old, previousIdentity(workspace, entry)); verifyFile(old, entry.previous().sha256(), entry.modId(), entry.previous().version()); }
    /**
     * The published file must be this transaction's payload file, not an equal copy.
     */
    private static void verifyNew(Path transaction, TransactionJournal.Entry entry, Path installed) throws Exception { ownedIdentity(installed, transaction.resolve(entry.payloadName())); verifyFile(installed, entry.sha256(), entry.modId(), entry.version()); }

    /**
     * The cheap hash comparison runs before full validation, and validation must then yield the
     * expected mod ID and version exactly.
     */
    private static void verifyFile(Path path, String sha, String modId, String version) throws Exception {
        AddOnlyInstaller.regular(path); TransactionFiles.require(AddOnlyInstaller.hash(path).equals(sha), "Managed artifact hash differs: " + path.getFileName());
        StagedArtifactValidator.ValidatedCandidate actual = StagedArtifactValidator.validate(path, sha);
        TransactionFiles.require(actual.modId().equals(modId) && actual.modVersion().equals(version), "Managed artifact identity/version differs");
    }
    /**
     * Refuses while a world is open or the mod ID is loaded, and also when a path equals or is the
     * same file as any loaded mod file. The isSameFile comparison runs only when both files exist.
     */
    static void guardUnloaded(InstallSession session, String modId, List<Path> paths) throws Exception {
        TransactionFiles.require(!session.worldOpen() && !session.loadedModIds().contains(modId), "MANUAL: modifying a loaded mod or an open-world installation is forbidden");
        for (Path path : paths) for (Path loaded : session.loadedModFiles())
            TransactionFiles.require(!path.toAbsolutePath().normalize().equals(loaded.toAbsolutePath().normalize()) && (!TransactionFiles.exists(path) || !TransactionFiles.exists(loaded) || !Files.isSameFile(path, loaded)), "MANUAL: destination aliases a loaded mod file");
    }
    /**
     * Writes a checkpoint through the hook-aware JSON publisher. Example: state INSTALLED at index
     * 2 becomes checkpoint-installed-2.json.
     */
    private void record(Path t, TransactionJournal.Plan p, String s, int i) throws Exception { TransactionFiles.publishJson(checkpointPath(t, s, i), TransactionJournal.checkpoint(t, p, s, i), hook); }
    /**
     * A transaction-wide state uses -1, giving names such as checkpoint-committed--1.json.
     */
    private static Path checkpointPath(Path t, String s, int i) { return t.resolve("checkpoint-" + s.toLowerCase(Locale.ROOT) + "-" + i + ".json"); }
    /**
     * True only when the checkpoint file exists and matches this transaction, plan, state and
     * index.
     */
    private static boolean checkpoint(Path t, TransactionJournal.Plan p, String s, int i) throws Exception { return TransactionJournal.checkpointMatches(checkpointPath(t, s, i), t, p, s, i); }

    /**
     * Status comes from the files in mods and only two checkpoints. Example: a committed two-entry
     * batch with one update has both new files present and the old file gone, giving news=2,
     * olds=0 and COMMITTED. After a restore, no new files and the old file back give RESTORED. If
     * the old file was retired but nothing published, news=0 and retired=1, giving PARTIAL.
     */
    private static TransactionResult observe(BridgeWorkspace workspace, Path transaction, TransactionJournal.Plan plan, Optional<EngineError> failure) throws Exception {
        boolean committed = checkpoint(transaction, plan, "COMMITTED", -1), restored = checkpoint(transaction, plan, "RESTORED", -1);
        List<TransactionResult.EntryResult> entries = new ArrayList<>(); int news = 0, olds = 0, retired = 0;
        for (TransactionJournal.Entry entry : plan.entries()) {
            Path installed = workspace.mods().resolve(entry.installedName(plan.transactionId()));
            Path old = entry.previous() == null ? null : workspace.mods().resolve(entry.previousName());
            boolean hasNew = TransactionFiles.exists(installed), hasOld = old != null && TransactionFiles.exists(old);
            if (hasNew) { verifyNew(transaction, entry, installed); news++; } if (hasOld) { verifyOld(workspace, entry, old); olds++; }
            if (old != null && !hasOld) retired++;
            // Per-entry precedence is: a new file present, then an old file missing, then the
            // RESTORED checkpoint, and otherwise PREPARED.
            TransactionResult.EntryState state = hasNew ? TransactionResult.EntryState.INSTALLED : old != null && !hasOld ? TransactionResult.EntryState.RETIRED : restored ? TransactionResult.EntryState.RESTORED : TransactionResult.EntryState.PREPARED;
            entries.add(new TransactionResult.EntryResult(entry.index(), entry.modId(), entry.version(), state, hasNew ? Optional.of(installed) : Optional.empty(), entry.sha256(), Optional.empty()));
        }
        TransactionResult.Status status = restored && news == 0 && retired == 0 ? TransactionResult.Status.RESTORED
                : !restored && committed && news == plan.entries().size() && olds == 0 ? TransactionResult.Status.COMMITTED
                : news == 0 && retired == 0 && !committed && !restored ? TransactionResult.Status.PREPARED : TransactionResult.Status.PARTIAL;
        // When new files are missing, a live later transaction that replaced them turns the result
        // into MANUAL instead of suggesting recovery.
        if (news < plan.entries().size() && !restored) {
            Optional<Path> successor = successor(workspace, transaction, plan);
            if (successor.isPresent()) return new TransactionResult(transaction, TransactionResult.Status.MANUAL, entries, Optional.of(error("ARTIFACT_SUPERSEDED", "A managed update owns this artifact's pending/current successor. Inspect and resolve " + successor.orElseThrow().getFileName() + " first.")));
        }
        // A PARTIAL status always carries an error, even when observed with no failure.
        if (status == TransactionResult.Status.PARTIAL && failure.isEmpty()) failure = Optional.of(error("RECOVERY_REQUIRED", "Observed files/checkpoints describe an incomplete transaction; explicitly resume or restore"));
        return new TransactionResult(transaction, status, entries, failure);
    }

    /**
     * Looks for another non-restored V2 transaction with an entry whose Previous names this plan,
     * with schema 2 and a matching ID. The matching predecessor entry must agree on ID, hash and
     * version, and the successor's artifacts must verify. The first match in stream order is
     * returned; a successor that fails verification throws instead.
     */
    private static Optional<Path> successor(BridgeWorkspace workspace, Path transaction, TransactionJournal.Plan plan) throws Exception {
        int total = 0, dirs = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(workspace.transactions())) {
            for (Path other : stream) {
                TransactionFiles.require(++total <= 128, "Successor inventory exceeds its bound");
                // Non-directories count toward the 128-entry bound but not the 32-directory bound.
                if (!Files.isDirectory(other, LinkOption.NOFOLLOW_LINKS)) continue;
                TransactionFiles.require(++dirs <= 32, "Successor transaction inventory exceeds its bound");
                if (other.equals(transaction) || !TransactionFiles.exists(other.resolve("plan-v2.json"))) continue;
                TransactionFiles.transaction(other, workspace.transactions());
                TransactionJournal.Plan later = TransactionJournal.read(other);
                if (checkpoint(other, later, "RESTORED", -1)) continue;
                for (TransactionJournal.Entry entry : later.entries()) {
                    TransactionJournal.Previous previous = entry.previous();
                    if (previous == null || previous.schema() != 2
                            || !previous.transactionId().equals(plan.transactionId())) continue;
                    // An out-of-range predecessor index is an error rather than a skip.
                    TransactionFiles.require(previous.index() < plan.entries().size(), "Successor indexes an unknown predecessor entry");
                    TransactionJournal.Entry earlier = plan.entries().get(previous.index());
                    TransactionFiles.require(earlier.modId().equals(entry.modId())
                            && earlier.sha256().equals(previous.sha256())
                            && earlier.version().equals(previous.version()), "Successor ownership differs from predecessor");
                    verifyArtifacts(workspace, other, later, false);
                    Path installed = workspace.mods().resolve(entry.installedName(later.transactionId()));
                    Path retired = other.resolve(entry.retiredName());
                    if (TransactionFiles.exists(installed)) verifyNew(other, entry, installed);
                    if (TransactionFiles.exists(retired))
                        ownedIdentity(retired, previousIdentity(workspace, entry));
                    return Optional.of(other);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * When a plan exists on disk, the state is observed with the failure attached; if observing
     * fails too, RECOVERY_REQUIRED names both causes. Otherwise no entries are reported, and the
     * status depends only on whether plan-v2.json exists.
     */
    private static TransactionResult failed(BridgeWorkspace workspace, Path transaction, TransactionJournal.Plan plan, Exception failure) {
        EngineError error = error("TRANSACTION_REFUSED", message(failure));
        if (plan != null && TransactionFiles.exists(transaction.resolve("plan-v2.json"))) {
            try { return observe(workspace, transaction, plan, Optional.of(error)); }
            catch (Exception inconclusive) { error = error("RECOVERY_REQUIRED", message(failure) + "; installed state cannot be proven: " + message(inconclusive)); }
        }
        return new TransactionResult(transaction, TransactionFiles.exists(transaction.resolve("plan-v2.json")) ? TransactionResult.Status.RECOVERY_REQUIRED : TransactionResult.Status.MANUAL, List.of(), Optional.of(error));
    }

    /**
     * Each call gets a new OperationControl with fixed limits and a progress listener that
     * discards updates.
     */
    private static OperationControl control() { return new OperationControl(new OperationLimits(64L * 1024 * 1024, 2L * 1024 * 1024 * 1024, 1024L * 1024 * 1024, Duration.ofMinutes(5)), progress -> {}); }
    private static BridgeWorkspace workspace(Path gameDir, InstallSession session, boolean mutating) throws InstallException {
        try {
            // Mutating calls require a closed world. Every call, including read-only ones,
            // requires minecraft, forge and raltelor_runtime among the loaded IDs.
            Objects.requireNonNull(session); TransactionFiles.require(!mutating || !session.worldOpen(), "MANUAL: close the current world before installation/recovery");
            TransactionFiles.require(session.loadedModIds().containsAll(Set.of("minecraft", "forge", "raltelor_runtime")), "Pinned loaded runtime baseline is missing");
            // Any failure in these checks, including a missing directory, is rethrown as
            // INSTALL_MANUAL.
            BridgeWorkspace workspace = BridgeWorkspace.inspect(gameDir);
            for (Path directory : List.of(workspace.root(), workspace.input(), workspace.staging(), workspace.transactions(), workspace.mods())) TransactionFiles.directory(directory);
            return workspace;
        } catch (Exception failure) { throw outside("INSTALL_MANUAL", message(failure)); }
    }

    private static Path owned(BridgeWorkspace workspace, Path transaction) throws InstallException {
        // Any rejection becomes UNKNOWN_TRANSACTION, thrown before the lock is taken.
        try { return TransactionFiles.transaction(transaction, workspace.transactions()); }
        catch (Exception failure) { throw outside("UNKNOWN_TRANSACTION", message(failure)); }
    }

    /**
     * Falls back to the exception's simple class name when there is no message.
     */
    private static String message(Exception failure) { return failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage(); }
    /**
     * Every error carries the same remediation text, whatever its code.
     */
    private static EngineError error(String code, String message) { return new EngineError(code, message, "Keep originals and transaction evidence. No automatic restart/rollback occurs; inspect and explicitly resume or restore only unloaded managed artifacts."); }
    /**
     * Wraps an error as InstallException, with both trailing optionals left empty.
     */
    private static InstallException outside(String code, String message) { EngineError error = error(code, message); return new InstallException(error.code(), error.message(), error.remediation(), Optional.empty(), Optional.empty()); }
}
