package dev.raltelor.converter.config;

import java.util.Comparator;
import java.util.Objects;

/** A problem found in one configuration artifact, named by its entry path. */
public record ArtifactDiagnostic(
        String path, String code, ArtifactDiagnosticSeverity severity, String message) {
    /** Inventory order: path, then code, then message. */
    static final Comparator<ArtifactDiagnostic> ORDER = Comparator.comparing(ArtifactDiagnostic::path)
            .thenComparing(ArtifactDiagnostic::code)
            .thenComparing(ArtifactDiagnostic::message);

    public ArtifactDiagnostic {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(message, "message");
    }
}
