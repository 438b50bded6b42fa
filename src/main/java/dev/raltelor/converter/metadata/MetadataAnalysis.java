/*
 * Pairs a metadata summary with its findings. The constructor rejects a null summary and copies
 * the findings so the list cannot change afterwards.
 */
package dev.raltelor.converter.metadata;

import dev.raltelor.converter.report.Finding;
import dev.raltelor.converter.report.MetadataSummary;
import dev.raltelor.converter.report.Severity;

import java.util.List;
import java.util.Objects;

public record MetadataAnalysis(
    MetadataSummary summary,
    List<Finding> findings
) {
    public MetadataAnalysis {
        Objects.requireNonNull(summary, "summary");
        findings = List.copyOf(findings);
    }

    /**
     * True only when the summary reports a parse and no finding ranks at or above ERROR.
     */
    public boolean valid() {
        return summary.parsed()
            && findings.stream().noneMatch(
                finding -> finding.severity().rank() >= Severity.ERROR.rank()
            );
    }
}
