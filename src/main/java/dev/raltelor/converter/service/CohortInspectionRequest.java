/*
 * Validates an explicit selection of one to four source artifacts plus required mapping data. Each
 * artifact carries a bounded lowercase label, an absolute normalized path and a pinned lowercase
 * SHA-256. The compact constructor copies the list, rejects repeated labels, and then stores it
 * sorted by label.
 */
package dev.raltelor.converter.service;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Explicitly selected, independently pinned 1..4 source artifacts. */
public record CohortInspectionRequest(List<Artifact> artifacts, MappingData mappingData) {

    public CohortInspectionRequest {
        Objects.requireNonNull(mappingData);
        if (artifacts == null || artifacts.isEmpty() || artifacts.size() > 4) {
            throw new IllegalArgumentException("Select 1..4 source artifacts explicitly");
        }
        // Copying detaches the record from the caller's list; List.copyOf also rejects null
        // elements.
        artifacts = List.copyOf(artifacts);
        var ids = new HashSet<String>();
        for (Artifact artifact : artifacts) {
            // HashSet.add returns false on a repeat, so two artifacts both labelled "a" fail here.
            if (!ids.add(artifact.id())) {
                throw new IllegalArgumentException("Duplicate artifact label");
            }
        }
        // Sorting by label gives one canonical order, so the input [b, a] is stored as [a, b].
        artifacts = artifacts.stream().sorted(Comparator.comparing(Artifact::id)).toList();
    }

    public record Artifact(String id, Path input, String expectedSha256) {
        public Artifact {
            if (id == null || !id.matches("[a-z][a-z0-9_-]{0,63}")) {
                throw new IllegalArgumentException("Artifact label must be a bounded lowercase identifier");
            }
            // Relative paths resolve against the current working directory before normalization
            // removes "." and ".." segments.
            input = Objects.requireNonNull(input).toAbsolutePath().normalize();
            if (expectedSha256 == null || !expectedSha256.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Every selected artifact requires an exact SHA-256");
            }
        }
    }
}
