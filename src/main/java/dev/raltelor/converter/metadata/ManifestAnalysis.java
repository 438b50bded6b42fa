/*
 * Immutable pair of manifest markers and findings; the constructor copies both lists, rejecting
 * null lists or elements.
 */
package dev.raltelor.converter.metadata;

import dev.raltelor.converter.report.FeatureMarker;
import dev.raltelor.converter.report.Finding;

import java.util.List;

public record ManifestAnalysis(
    List<FeatureMarker> markers,
    List<Finding> findings
) {
    public ManifestAnalysis {
        markers = List.copyOf(markers);
        findings = List.copyOf(findings);
    }
}
