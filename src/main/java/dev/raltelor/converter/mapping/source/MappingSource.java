/*
 * Holds one input's key, its lowercase SHA-256 hex digest and an origin label, rejecting blank or
 * malformed values.
 */
package dev.raltelor.converter.mapping.source;

import java.util.Objects;

/** Stable provenance recorded without exposing a user-specific absolute path. */
public record MappingSource(String id, String sha256, String origin) {
    public MappingSource {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(sha256, "sha256");
        Objects.requireNonNull(origin, "origin");
        // The digest must be exactly 64 lowercase hex characters; uppercase is rejected.
        if(id.isBlank() || !sha256.matches("[a-f0-9]{64}") || origin.isBlank())
            throw new IllegalArgumentException("Mapping provenance must have an id, SHA-256 and origin");
    }
}
