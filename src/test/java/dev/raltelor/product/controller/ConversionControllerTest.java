/*
 * Drives ConversionController against a temporary game directory whose raltelor/input holds a
 * valid demo mod jar and a jar with only a text file. Every action is asynchronous: a call returns
 * whether it was accepted, and the tests then poll snapshot().busy() through idle before reading
 * the resulting views, history, saved reports or inspections. Indexes passed to select, enqueue
 * and similar calls are positions in the latest snapshot's entries, found by file name with index,
 * so no entry order is assumed. Requests to open paths on the host go through opened, which stands
 * two futures in for the screen's callbacks.
 */
package dev.raltelor.product.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.mapping.source.MappingInputsLoader;
import dev.raltelor.converter.mapping.source.MappingProfileFixture;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.InventoryResult;
import dev.raltelor.product.history.HistoryPresentation;
import dev.raltelor.product.history.JobHistory;
import dev.raltelor.product.history.SavedReport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the calls of the conversion, history, saved-report, composition and cohort screens on a
 * game with raltelor/input.
 */
class ConversionControllerTest {
    @TempDir Path directory;
    private Path game;

    @BeforeEach
    void game() throws Exception {
        // toRealPath resolves any symlinks in the temporary directory, so paths the controller
        // reports compare equal to paths built here.
        game = directory.toRealPath();
        Files.createDirectories(game.resolve("raltelor/input"));
        LegacyModJars.write(game.resolve("raltelor/input/demo.jar"), LegacyModJars.simpleContent());
        // Not a mod: listed, but invalid as an input.
        LegacyModJars.write(game.resolve("raltelor/input/notes.jar"),
                Map.of("notes.txt", "plain".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void analysedJarIsInHistoryAndItsReportReadsPageByPage() throws Exception {
        try (ConversionController controller = new ConversionController(game)) {
            assertTrue(controller.refresh());
            idle(controller);
            ConversionController.View view = controller.snapshot();
            // Names are sorted before comparing because the inventory's order is not part of the
            // contract tested.
            assertEquals(List.of("demo.jar", "notes.jar"), view.entries().stream()
                    .map(entry -> entry.path().getFileName().toString()).sorted().toList());
            int demo = index(view, "demo.jar");
            assertEquals(InventoryKind.CANDIDATE, ConversionController.classify(view.entries().get(demo)));
            assertEquals(InventoryKind.INVALID,
                    ConversionController.classify(view.entries().get(index(view, "notes.jar"))));

            assertTrue(controller.select(demo));
            assertTrue(controller.analyzeSelected());
            idle(controller);
            JobView job = controller.selectedJob().orElseThrow();
            assertEquals(JobState.ANALYZED, job.status(), () -> String.valueOf(job.error()));
            Path report = job.compatibilityReport().orElseThrow();
            assertEquals(report, controller.snapshot().report().orElseThrow());

            assertTrue(controller.refreshHistory());
            idle(controller);
            JobHistory history = controller.history();
            assertEquals(JobHistory.Status.COMPLETE, history.status(), () -> String.valueOf(history.issues()));
            // Searching "DEMO.jar" finds demo.jar, so the search ignores case; notes.jar never ran
            // a job, so it has no history entry.
            assertEquals(List.of(job.id()), HistoryPresentation.search(history, "DEMO.jar").stream()
                    .map(JobHistory.Job::jobId).toList());
            assertEquals(List.of(), HistoryPresentation.search(history, "notes.jar"));

            assertTrue(controller.readSavedReport(job.id(), SavedReport.Kind.COMPATIBILITY));
            idle(controller);
            SavedReport saved = controller.savedReport().orElseThrow(() ->
                    new AssertionError(String.valueOf(controller.globalError())));
            assertEquals(job.id(), saved.jobId());
            // Concatenating pages 0 to pages()-1 must rebuild the report file exactly, so pages
            // neither overlap nor drop text.
            assertEquals(Files.readString(report), IntStream.range(0, saved.pages())
                    .mapToObj(saved::page).reduce("", String::concat));
            // The analysis job recorded no conversion report.
            assertTrue(controller.readSavedReport(job.id(), SavedReport.Kind.CONVERSION));
            idle(controller);
            assertTrue(controller.savedReport().isEmpty());
            assertEquals("REPORT_NOT_RECORDED", controller.globalError().orElseThrow().code());
        }
    }

    @Test
    void queuedJobsConvertOrCancelAndFinishedOnesClear() throws Exception {
        try (ConversionController controller = new ConversionController(game)) {
            assertTrue(controller.refresh());
            idle(controller);
            ConversionController.View view = controller.snapshot();
            // The first job starts at once; the second waits in the queue.
            assertTrue(controller.enqueue(List.of(index(view, "demo.jar"), index(view, "notes.jar")), ""));
            List<JobView> queued = controller.jobs();
            // Accepted, but it removes nothing while one job is running and the other is queued,
            // so both remain.
            assertTrue(controller.clearFinished());
            assertEquals(2, controller.jobs().size());
            assertTrue(controller.cancelJob(queued.get(1).id()));
            // A second cancel of the same job returns false.
            assertFalse(controller.cancelJob(queued.get(1).id()));
            JobView cancelled = controller.jobs().get(1);
            assertEquals(JobState.CANCELLED, cancelled.status());
            assertEquals("CANCELLED", cancelled.error().orElseThrow().code());
            idle(controller);

            JobView converted = controller.jobs().get(0);
            assertEquals(JobState.CONVERTED, converted.status(), () -> String.valueOf(converted.error()));
            assertTrue(Files.isRegularFile(converted.artifact().orElseThrow()));
            assertTrue(Files.isRegularFile(converted.conversionReport().orElseThrow()));
            assertTrue(Files.isRegularFile(converted.transformationLog().orElseThrow()));
            assertEquals(JobState.CANCELLED, controller.jobs().get(1).status());

            assertTrue(controller.refreshHistory());
            idle(controller);
            // The converted job is found in history by the search text "converted", and its
            // highest recorded state must be CONVERTED.
            JobHistory.Job recorded = HistoryPresentation.search(controller.history(), "converted").get(0);
            assertEquals(converted.id(), recorded.jobId());
            assertEquals(JobState.CONVERTED, recorded.highestRecorded().orElseThrow().recordedState());

            // Once both jobs have finished, clearing empties the list and drops the selection.
            assertTrue(controller.clearFinished());
            assertEquals(List.of(), controller.jobs());
            assertTrue(controller.selectedJob().isEmpty());
        }
    }

    @Test
    void queueTakes32InputsAndClosingStopsTheSession() throws Exception {
        // Thirty-one extra jars plus demo.jar and notes.jar give 33 inventory entries, one more
        // than the queue accepts.
        for (int i = 0; i < 31; i++) {
            LegacyModJars.write(game.resolve("raltelor/input/note" + i + ".jar"),
                    Map.of("n.txt", new byte[] {(byte) i}));
        }
        try (ConversionController controller = new ConversionController(game)) {
            assertTrue(controller.refresh());
            idle(controller);
            List<Integer> all = IntStream.range(0, 33).boxed().toList();
            assertEquals(33, controller.snapshot().entries().size());
            // The screen refuses a 33rd check; the queue refuses a 33rd input the same way.
            assertFalse(controller.enqueue(all, ""));
            assertEquals(List.of(), controller.jobs());
            assertTrue(controller.enqueue(all.subList(0, 32), ""));
            // With 32 queued, even a single further input is refused.
            assertFalse(controller.enqueue(List.of(32), ""));

            // Back closes the session: the queue is cancelled, and the title's button shows the
            // closing text until the session has stopped.
            controller.close();
            // Polls up to 600 times at 50 ms, about 30 seconds, for the session to stop.
            for (int i = 0; i < 600 && !controller.isStopped(); i++) Thread.sleep(50);
            assertTrue(controller.isStopped());
            // A stopped controller no longer accepts a refresh.
            assertFalse(controller.refresh());
            // skip(1) leaves out the first job, which had already started and may have finished;
            // every job behind it must be cancelled.
            assertTrue(controller.jobs().stream().skip(1).allMatch(job -> job.status() == JobState.CANCELLED));
        }
    }

    @Test
    void inputReportsAndResultFolderOpenThroughTheHostOpener() throws Exception {
        try (ConversionController controller = new ConversionController(game)) {
            assertTrue(controller.refresh());
            idle(controller);
            assertTrue(controller.enqueue(List.of(index(controller.snapshot(), "demo.jar")), ""));
            idle(controller);
            JobView job = controller.jobs().get(0);
            assertEquals(JobState.CONVERTED, job.status(), () -> String.valueOf(job.error()));
            // The result folder the host is asked to open is the artifact's parent directory.
            assertEquals(job.artifact().orElseThrow().getParent(), opened((host, done) ->
                    controller.openJobPath(job.id(), JobPathKind.RESULT_FOLDER, host, done)));
            assertEquals(job.conversionReport().orElseThrow(), opened((host, done) ->
                    controller.openJobPath(job.id(), JobPathKind.CONVERSION_REPORT, host, done)));
            // Opening the input asks the host for the raltelor/input folder itself.
            assertEquals(game.resolve("raltelor/input"), opened(controller::openInput));
        }
    }

    @Test
    void compositionPreviewRunsOnTheSelectedInputWithReviewedMappingData() throws Exception {
        // A portable bundle is exported from the fixture profile into the game directory before
        // the controller starts.
        Path bundle = PortableMappingBundle.export(new MappingInputsLoader().load(
                MappingProfileFixture.write(game.resolve("profile"))), game.resolve("bundle"));
        try (ConversionController controller = new ConversionController(game)) {
            assertTrue(controller.refresh());
            idle(controller);
            assertTrue(controller.select(index(controller.snapshot(), "demo.jar")));
            // Blank mapping data is refused: composition needs an explicit bundle.
            assertTrue(controller.inspectSelectedComposition(""));
            idle(controller);
            assertEquals("COMPOSITION_MAPPING_DATA_REQUIRED",
                    controller.compositionInspection().error().orElseThrow().code());

            // The bundle must be reviewed as complete before the composition request that names
            // it.
            assertTrue(controller.reviewMappingData(bundle.toString()));
            idle(controller);
            MappingDataView data = controller.mappingDataReview();
            assertEquals(MappingDataView.Status.REVIEWED, data.status(), () -> String.valueOf(data.error()));
            assertTrue(data.review().orElseThrow().complete());
            assertTrue(controller.inspectSelectedComposition(bundle.toString()));
            idle(controller);
            CompositionInspectionView view = controller.compositionInspection();
            // The fixture's data lacks most classes the demo mod names, so the preview ends blocked.
            assertEquals(CompositionInspectionView.Status.BLOCKED, view.status(), () -> String.valueOf(view.error()));
            assertEquals(game.resolve("raltelor/input/demo.jar"), view.input().orElseThrow());
            assertTrue(Files.isRegularFile(view.report().orElseThrow()));
        }
    }

    @Test
    void cohortPreviewOfCheckedInputsIsSavedAsAReport() throws Exception {
        try (ConversionController controller = new ConversionController(game)) {
            assertTrue(controller.refresh());
            idle(controller);
            ConversionController.View view = controller.snapshot();
            InventoryResult.Entry demo = view.entries().get(index(view, "demo.jar"));
            // The screen offers the preview for one to four checked inputs.
            assertFalse(controller.inspectCohort(Collections.nCopies(5, demo), ""));
            assertTrue(controller.inspectCohort(List.of(demo), ""));
            idle(controller);
            CohortInspectionView cohort = controller.cohortInspection();
            // Built-in cohort data passes only the reviewed pair; one demo mod ends blocked.
            assertEquals(CohortInspectionView.Status.BLOCKED, cohort.status(), () -> String.valueOf(cohort.error()));
            // A blocked preview still carries diagnostics and writes its report file.
            assertFalse(cohort.diagnostics().isEmpty());
            assertTrue(Files.isRegularFile(cohort.report().orElseThrow()));
        }
    }

    /** Requests one open as the screens do and returns what the host was asked to open. */
    private static Path opened(BiPredicate<Consumer<Path>, Consumer<EngineOutcome<Path>>> request) throws Exception {
        // host receives the path the controller asks the host to open, and outcome receives the
        // request's result.
        CompletableFuture<Path> host = new CompletableFuture<>();
        CompletableFuture<EngineOutcome<Path>> outcome = new CompletableFuture<>();
        assertTrue(request.test(host::complete, outcome::complete));
        EngineOutcome<Path> done = outcome.get(30, TimeUnit.SECONDS);
        assertEquals(EngineOutcome.Status.COMPLETED, done.status(), () -> String.valueOf(done.error()));
        // getNow(null) gives null if the host was never asked, which then fails the caller's
        // equality check.
        return host.getNow(null);
    }

    private static int index(ConversionController.View view, String name) {
        List<InventoryResult.Entry> entries = view.entries();
        // orElseThrow fails the test if no entry has the given file name.
        return IntStream.range(0, entries.size())
                .filter(i -> entries.get(i).path().getFileName().toString().equals(name)).findFirst().orElseThrow();
    }

    /** Waits as the screens do: ticking until the controller is no longer busy. */
    private static void idle(ConversionController controller) throws InterruptedException {
        // Up to 1200 polls at 50 ms, roughly one minute, before the final assertion reports a
        // controller that stayed busy.
        for (int i = 0; i < 1200 && controller.snapshot().busy(); i++) Thread.sleep(50);
        assertFalse(controller.snapshot().busy());
    }
}
