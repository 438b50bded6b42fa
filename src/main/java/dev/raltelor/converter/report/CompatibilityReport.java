/*
 * An immutable report record whose compact constructor accepts only schema version 2 and rejects
 * null components and null list elements. It replaces markers and findings with sorted,
 * unmodifiable copies, so the same content supplied in any order yields the same list order and
 * therefore the same serialized output. A second constructor fills the analysis component with
 * LegacyAnalysisSummary.empty(), and several accessors delegate to that analysis.
 */
package dev.raltelor.converter.report;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public record CompatibilityReport(
        int schemaVersion,
        LegacyAnalysisSummary analysis,
        ToolInfo tool,
        InputFingerprint input,
        ArchiveSummary archive,
        MetadataSummary metadata,
        BytecodeSummary bytecode,
        List<FeatureMarker> markers,
        List<Finding> findings,
        Assessment assessment
) {
    public static final int SCHEMA_VERSION = 2;
    /**
     * reversed() is applied before thenComparing, so only the rank is descending and the highest
     * severity comes first. Ties are broken by code, category and message in ascending order. For
     * example, ranks 1 and 3 are ordered 3 then 1.
     */
    private static final Comparator<Finding> FINDING_ORDER =
            Comparator.comparingInt((Finding finding) -> finding.severity().rank()).reversed()
                    .thenComparing(Finding::code)
                    .thenComparing(Finding::category)
                    .thenComparing(Finding::message);

    public CompatibilityReport {
        // Any other value is refused, older numbers included, so only the current schema can be
        // constructed.
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("schemaVersion must be " + SCHEMA_VERSION);
        }
        Objects.requireNonNull(analysis, "analysis");
        Objects.requireNonNull(tool, "tool");
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(archive, "archive");
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(bytecode, "bytecode");
        Objects.requireNonNull(assessment, "assessment");
        Objects.requireNonNull(markers, "markers");
        // The first null element throws a NullPointerException with the given message. Sorting by
        // id and collecting with toList leaves an unmodifiable copy, so later changes to the
        // caller's list do not reach the record.
        markers = markers.stream()
                .map(value -> Objects.requireNonNull(value, "markers must not contain null"))
                .sorted(Comparator.comparing(FeatureMarker::id))
                .toList();
        Objects.requireNonNull(findings, "findings");
        findings = findings.stream()
                .map(value -> Objects.requireNonNull(value, "findings must not contain null"))
                .sorted(FINDING_ORDER)
                .toList();
    }

    public CompatibilityReport(
            int schemaVersion,
            ToolInfo tool,
            InputFingerprint input,
            ArchiveSummary archive,
            MetadataSummary metadata,
            BytecodeSummary bytecode,
            List<FeatureMarker> markers,
            List<Finding> findings,
            Assessment assessment
    ) {
        this(
                schemaVersion,
                LegacyAnalysisSummary.empty(),
                tool,
                input,
                archive,
                metadata,
                bytecode,
                markers,
                findings,
                assessment
        );
    }

    public String modId() {
        return analysis.modId();
    }

    public String modVersion() {
        return analysis.modVersion();
    }

    public int riskScore() {
        return analysis.riskScore();
    }

    public Complexity complexity() {
        return analysis.complexity();
    }

    /** Returns true when at least one finding is at or above the given severity. */
    public boolean hasAtLeast(Severity threshold) {
        Objects.requireNonNull(threshold, "threshold");
        // With no findings this returns false. With a threshold of rank 2, a finding of rank 3
        // satisfies it.
        return findings.stream().anyMatch(finding -> finding.severity().rank() >= threshold.rank());
    }
}
