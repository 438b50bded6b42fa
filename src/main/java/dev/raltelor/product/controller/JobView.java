/*
 * Immutable per-job snapshot: the input path, status, optional error, output paths, progress and a
 * summary key. Absent outputs are empty Optionals rather than nulls, and the constructor rejects
 * null for every component except the display name, which it sanitizes instead.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.operation.OperationProgress;
import dev.raltelor.converter.service.EngineError;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record JobView(UUID id,
                      Path input,
                      String displayName,
                      JobState status,
                      Optional<EngineError> error,
                      Optional<Path> artifact,
                      Optional<Path> compatibilityReport,
                      Optional<Path> transformationLog,
                      Optional<Path> conversionReport,
                      Optional<Path> installed,
                      Optional<OperationProgress> progress,
                      String summaryKey) {
    public JobView {
        Objects.requireNonNull(id);
        Objects.requireNonNull(input);
        Objects.requireNonNull(status);
        // The display name is the only field rewritten, so any name read from a JobView has
        // already passed through safeText.
        displayName = ConversionController.safeText(displayName);
        Objects.requireNonNull(error);
        Objects.requireNonNull(artifact);
        Objects.requireNonNull(compatibilityReport);
        Objects.requireNonNull(transformationLog);
        Objects.requireNonNull(conversionReport);
        Objects.requireNonNull(installed);
        Objects.requireNonNull(progress);
        // The summary key is mandatory, while the other optional data uses Optional.
        Objects.requireNonNull(summaryKey);
    }
}
