package dev.raltelor.converter.service;

import java.nio.file.Path;
import java.util.Objects;

/**
 * One exact original, candidate pair with their selected digests.
 *
 * @param original exact selected original artifact
 * @param originalSha256 independently selected original digest
 * @param candidate separately selected target-version candidate
 * @param candidateSha256 independently selected candidate digest
 * @param mappingData local mapping source
 */
public record PreservedArtifactRequest(
        Path original, String originalSha256, Path candidate, String candidateSha256, MappingData mappingData) {

    /** Normalizes exact local paths and rejects self-comparison. */
    public PreservedArtifactRequest {
        original = Objects.requireNonNull(original).toAbsolutePath().normalize();
        candidate = Objects.requireNonNull(candidate).toAbsolutePath().normalize();
        Objects.requireNonNull(mappingData);
        // Digests must already be lowercase. Unlike the single-input requests, nothing is
        // lowercased first.
        for (String hash : new String[] {originalSha256, candidateSha256}) {
            if (hash == null || !hash.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Both exact selected SHA-256 values are required");
            }
        }
        // The comparison runs on normalized absolute paths, so "dir/./a.jar" and "dir/a.jar" count
        // as the same file.
        if (original.equals(candidate)) {
            throw new IllegalArgumentException("Original and candidate must be distinct files");
        }
    }
}
