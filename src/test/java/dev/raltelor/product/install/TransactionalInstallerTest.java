/*
 * Exercises the install side, both directly through TransactionalInstaller and through
 * ConversionController. It covers publishing a converted jar into mods, replacing it with an
 * update, and refusing installs while a world is open, the lock is held or a loaded file would be
 * touched. It also covers restoring or resuming transactions interrupted by a failing boundary
 * hook. InstallFixture supplies the game directory, the session and converted jobs. Each
 * transaction is a directory under transactions holding payloads and journals. Controller calls
 * only start background work, so every step is followed by idle, which polls until the controller
 * is neither busy nor installing.
 */
package dev.raltelor.product.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.product.controller.ConversionController;
import dev.raltelor.product.controller.JobState;
import dev.raltelor.product.controller.JobView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The install job through TransactionalInstaller, then its journal's recovery branches. */
class TransactionalInstallerTest {
    @TempDir
    Path directory;

    @Test
    void installPublishesIntoModsAndAnUpdateReplacesIt() throws Exception {
        InstallFixture game = new InstallFixture(directory);
        TransactionalInstaller installer = new TransactionalInstaller();
        InstallFixture.Job first = game.convert("1.0.0");

        TransactionResult added = installer.apply(game.game, List.of(first.add()), InstallFixture.SESSION);
        assertEquals(TransactionResult.Status.COMMITTED, added.status(), () -> String.valueOf(added.error()));
        assertTrue(added.safeToClose());
        // The published name joins the mod id, the transaction directory's name and entry index 0.
        Path installed = game.mods().resolve("raltelor-demo-" + added.transaction().getFileName() + "-0.jar");
        assertEquals(Optional.of(installed), added.entries().get(0).installed());
        // The jar in mods and payload-0.jar in the transaction directory resolve to the same file,
        // so publication links the payload rather than writing a second copy.
        assertTrue(Files.isSameFile(installed, added.transaction().resolve("payload-0.jar")));
        assertTrue(Files.exists(added.transaction().resolve("plan-v2.json")));
        // Each journal is written to a temporary file that is linked into place, then removed.
        try (var files = Files.list(added.transaction())) {
            assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith("pending-")));
        }
        // Listing returns exactly one result, equal to the one apply returned.
        assertEquals(List.of(added), installer.list(game.game, InstallFixture.SESSION));

        InstallFixture.Job second = game.convert("1.0.1");
        // replacing names the earlier transaction's directory, so this apply removes the old jar
        // from mods and publishes the 1.0.1 jar.
        TransactionResult updated = installer.apply(game.game, List.of(second.replacing(added.transaction())),
                InstallFixture.SESSION);
        assertEquals(TransactionResult.Status.COMMITTED, updated.status(), () -> String.valueOf(updated.error()));
        assertEquals("1.0.1", updated.entries().get(0).version());
        assertFalse(Files.exists(installed));
        assertTrue(Files.exists(updated.entries().get(0).installed().orElseThrow()));
        // The predecessor is now owned by its successor and is listed as such.
        assertEquals(Map.of(added.transaction(), TransactionResult.Status.MANUAL,
                        updated.transaction(), TransactionResult.Status.COMMITTED),
                installer.list(game.game, InstallFixture.SESSION).stream().collect(
                        Collectors.toMap(TransactionResult::transaction, TransactionResult::status)));
    }

    @Test
    void installThroughTheControllerAttachesItsEntryToTheJob() throws Exception {
        InstallFixture game = new InstallFixture(directory);
        // The legacy mods.toml declares ${file.jarVersion}; the converted jar carries 1.0.0.
        LegacyModJars.write(game.game.resolve("raltelor/input/demo.jar"), InstallFixture.legacy("1.0.0"));
        try (ConversionController controller = new ConversionController(game.game)) {
            // refresh scans raltelor/input, and the scan must finish before enqueue can pick
            // candidate index 0.
            assertTrue(controller.refresh());
            idle(controller);
            assertTrue(controller.enqueue(List.of(0), ""));
            idle(controller);
            JobView job = controller.jobs().get(0);
            assertEquals(JobState.CONVERTED, job.status(), () -> String.valueOf(job.error()));
            // An empty Optional requests a fresh install rather than an update, and a present
            // result means the request was accepted.
            assertTrue(controller.applyJobs(Map.of(job.id(), Optional.empty()), InstallFixture.SESSION).isPresent());
            idle(controller);
            JobView installed = controller.jobs().get(0);
            // A job whose install committed moves to PENDING_RESTART, and the controller's
            // installation state carries no error.
            assertEquals(JobState.PENDING_RESTART, installed.status(), () -> String.valueOf(installed.error()));
            assertEquals(Optional.empty(), controller.installation().error());
        }
    }

    @Test
    void transactionsListedThroughTheControllerAreUpdatedAndRestored() throws Exception {
        InstallFixture game = new InstallFixture(directory);
        Path input = game.game.resolve("raltelor/input/demo.jar");
        try (ConversionController controller = new ConversionController(game.game)) {
            JobView first = convert(controller, input, "1.0.0");
            assertTrue(controller.applyJobs(Map.of(first.id(), Optional.empty()), InstallFixture.SESSION).isPresent());
            idle(controller);
            TransactionResult added = controller.installation().result().orElseThrow();
            Path installed = added.entries().get(0).installed().orElseThrow();
            // The player puts a newer version into input and installs it as an update of the first.
            JobView second = convert(controller, input, "1.0.1");
            // Passing the first transaction's directory makes this job an update of it, which
            // deletes the first jar from mods.
            assertTrue(controller.applyJobs(Map.of(second.id(), Optional.of(added.transaction())),
                    InstallFixture.SESSION).isPresent());
            idle(controller);
            TransactionResult updated = controller.installation().result().orElseThrow();
            assertEquals(TransactionResult.Status.COMMITTED, updated.status(), () -> String.valueOf(updated.error()));
            assertFalse(Files.exists(installed));

            // Reloads the listing so both the replaced and the replacing transaction appear.
            assertTrue(controller.refreshTransactions(InstallFixture.SESSION));
            idle(controller);
            assertEquals(Set.of(added.transaction(), updated.transaction()), controller.installation().transactions()
                    .stream().map(TransactionResult::transaction).collect(Collectors.toSet()));
            // Restoring the update brings back the 1.0.0 jar that the update had removed.
            assertTrue(controller.recoverTransaction(updated.transaction(), RecoveryAction.RESTORE,
                    InstallFixture.SESSION).isPresent());
            idle(controller);
            assertEquals(TransactionResult.Status.RESTORED, controller.installation().result().orElseThrow().status());
            assertTrue(Files.exists(installed));
        }
    }

    /** Writes the legacy mod at this version into input and converts it as the screen does. */
    private static JobView convert(ConversionController controller, Path input, String version) throws Exception {
        LegacyModJars.write(input, InstallFixture.legacy(version));
        assertTrue(controller.refresh());
        idle(controller);
        assertTrue(controller.enqueue(List.of(0), ""));
        idle(controller);
        // Takes the newest job, since jobs from earlier conversions stay in the list.
        JobView job = controller.jobs().get(controller.jobs().size() - 1);
        assertEquals(JobState.CONVERTED, job.status(), () -> String.valueOf(job.error()));
        return job;
    }

    private static void idle(ConversionController controller) throws InterruptedException {
        // Polls every 100 ms up to 1200 times, about two minutes. On timeout it returns without
        // failing, leaving the next assertion to report the stuck state.
        for (int i = 0; i < 1200 && (controller.snapshot().busy() || controller.isInstalling()); i++) Thread.sleep(100);
    }

    @Test
    void openWorldOrLoadedFileIsRefusedWithItsCode() throws Exception {
        InstallFixture game = new InstallFixture(directory);
        TransactionalInstaller installer = new TransactionalInstaller();
        InstallFixture.Job first = game.convert("1.0.0");
        // A session whose last flag is true is refused with an exception carrying INSTALL_MANUAL.
        // The empty transactions directory shows the refusal comes before any transaction is
        // created.
        InstallException open = assertThrows(InstallException.class, () -> installer.apply(game.game,
                List.of(first.add()), new InstallSession(InstallFixture.SESSION.loadedModIds(), Set.of(), true)));
        assertEquals("INSTALL_MANUAL", open.code());
        try (var left = Files.list(game.transactions())) {
            assertEquals(0, left.count());
        }
        // The workspace lock is exclusive and not re-entrant.
        try (InstallationLock held = InstallationLock.acquire(game.transactions())) {
            InstallException busy = assertThrows(InstallException.class,
                    () -> installer.apply(game.game, List.of(first.add()), InstallFixture.SESSION));
            assertEquals("INSTALL_MANUAL", busy.code());
            // A second acquire in the same process fails with IOException rather than succeeding
            // or blocking.
            assertThrows(IOException.class, () -> InstallationLock.acquire(game.transactions()));
        }

        TransactionResult added = installer.apply(game.game, List.of(first.add()), InstallFixture.SESSION);
        Path installed = added.entries().get(0).installed().orElseThrow();
        InstallFixture.Job second = game.convert("1.0.1");
        // Naming the installed jar as a loaded file refuses the update as a result, not an
        // exception. It is not safe to close, and the old jar stays in mods.
        TransactionResult refused = installer.apply(game.game, List.of(second.replacing(added.transaction())),
                new InstallSession(InstallFixture.SESSION.loadedModIds(), Set.of(installed), false));
        assertEquals("TRANSACTION_REFUSED", refused.error().orElseThrow().code());
        assertTrue(refused.error().orElseThrow().message().contains("loaded mod file"));
        assertFalse(refused.safeToClose());
        assertTrue(Files.exists(installed));
    }

    @Test
    void interruptedTransactionIsListedThenRestoredOrResumed() throws Exception {
        InstallFixture game = new InstallFixture(directory);
        // The hook throws at the PUBLISHED boundary, so the jar is already in mods but the
        // transaction's checkpoint is never written.
        TransactionalInstaller crashing = new TransactionalInstaller((boundary, entry) -> {
            if (boundary == TransactionalInstaller.Boundary.PUBLISHED) throw new IOException("killed");
        });
        TransactionalInstaller installer = new TransactionalInstaller();

        // Interrupted after publication and before its checkpoint: listed as incomplete.
        TransactionResult first = crashing.apply(game.game, List.of(game.convert("1.0.0").add()), InstallFixture.SESSION);
        assertEquals(TransactionResult.Status.PARTIAL, first.status());
        // A separate installer reads the journal from disk, and both list and inspect report
        // PARTIAL with RECOVERY_REQUIRED.
        TransactionResult listed = installer.list(game.game, InstallFixture.SESSION).get(0);
        assertEquals(TransactionResult.Status.PARTIAL, listed.status());
        assertEquals("RECOVERY_REQUIRED", listed.error().orElseThrow().code());
        assertEquals(listed, installer.inspect(game.game, first.transaction(), InstallFixture.SESSION));

        TransactionResult restored = installer.recover(game.game, first.transaction(), InstallFixture.SESSION,
                RecoveryAction.RESTORE);
        assertEquals(TransactionResult.Status.RESTORED, restored.status(), () -> String.valueOf(restored.error()));
        assertEquals(TransactionResult.EntryState.RESTORED, restored.entries().get(0).state());
        assertTrue(restored.safeToClose());
        // Restore removes the jar the interrupted transaction had published.
        assertFalse(Files.exists(first.entries().get(0).installed().orElseThrow()));
        // Resuming an already restored transaction is refused, and its status stays RESTORED.
        TransactionResult reapplied = installer.recover(game.game, first.transaction(), InstallFixture.SESSION,
                RecoveryAction.RESUME);
        assertEquals("TRANSACTION_REFUSED", reapplied.error().orElseThrow().code());
        assertEquals(TransactionResult.Status.RESTORED, reapplied.status());

        // A guard marker left in transactions by a crash is recognised, not listed as a stray row,
        // and recovery cleans it up.
        TransactionResult second = crashing.apply(game.game, List.of(game.convert("1.0.1").add()), InstallFixture.SESSION);
        // The marker name joins the transaction directory's name, a random operation id and 4. A
        // hard link named guard-<operation>-4.ref inside the transaction ties the marker to that
        // transaction.
        String operation = UUID.randomUUID().toString();
        Path marker = game.transactions().resolve(".raltelor-guard-" + second.transaction().getFileName() + "-" + operation + "-4");
        Files.createFile(marker);
        Files.createLink(second.transaction().resolve("guard-" + operation + "-4.ref"), marker);
        // Only the two transactions are counted, the restored first and the interrupted second, so
        // the marker adds no row.
        assertEquals(2, installer.list(game.game, InstallFixture.SESSION).size());

        // Resume completes the second install, leaves its jar in mods and deletes the guard
        // marker.
        TransactionResult resumed = installer.recover(game.game, second.transaction(), InstallFixture.SESSION,
                RecoveryAction.RESUME);
        assertEquals(TransactionResult.Status.COMMITTED, resumed.status(), () -> String.valueOf(resumed.error()));
        assertTrue(Files.exists(resumed.entries().get(0).installed().orElseThrow()));
        assertFalse(Files.exists(marker));
    }
}
