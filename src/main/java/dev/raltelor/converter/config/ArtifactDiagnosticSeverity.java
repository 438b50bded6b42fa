package dev.raltelor.converter.config;

/** ERROR makes the analysis partial; WARNING is reported only. */
public enum ArtifactDiagnosticSeverity {
    WARNING,
    ERROR
}
