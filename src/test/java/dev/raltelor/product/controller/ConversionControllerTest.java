package dev.raltelor.product.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.service.InventoryResult;
import dev.raltelor.product.history.HistoryPresentation;
import dev.raltelor.product.history.JobHistory;
import dev.raltelor.product.history.SavedReport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the conversion, history and saved-report screens' calls on a game with raltelor/input. */
class ConversionControllerTest {
    @TempDir Path directory;
    private Path game;

    @BeforeEach
    void game() throws Exception {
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
            assertEquals(List.of(job.id()), HistoryPresentation.search(history, "DEMO.jar").stream()
                    .map(JobHistory.Job::jobId).toList());
            assertEquals(List.of(), HistoryPresentation.search(history, "notes.jar"));

            assertTrue(controller.readSavedReport(job.id(), SavedReport.Kind.COMPATIBILITY));
            idle(controller);
            SavedReport saved = controller.savedReport().orElseThrow(() ->
                    new AssertionError(String.valueOf(controller.globalError())));
            assertEquals(job.id(), saved.jobId());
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
            assertTrue(controller.clearFinished());
            assertEquals(2, controller.jobs().size());
            assertTrue(controller.cancelJob(queued.get(1).id()));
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
            JobHistory.Job recorded = HistoryPresentation.search(controller.history(), "converted").get(0);
            assertEquals(converted.id(), recorded.jobId());
            assertEquals(JobState.CONVERTED, recorded.highestRecorded().orElseThrow().recordedState());

            assertTrue(controller.clearFinished());
            assertEquals(List.of(), controller.jobs());
            assertTrue(controller.selectedJob().isEmpty());
        }
    }

    private static int index(ConversionController.View view, String name) {
        List<InventoryResult.Entry> entries = view.entries();
        return IntStream.range(0, entries.size())
                .filter(i -> entries.get(i).path().getFileName().toString().equals(name)).findFirst().orElseThrow();
    }

    /** Waits as the screens do: ticking until the controller is no longer busy. */
    private static void idle(ConversionController controller) throws InterruptedException {
        for (int i = 0; i < 1200 && controller.snapshot().busy(); i++) Thread.sleep(50);
        assertFalse(controller.snapshot().busy());
    }
}
