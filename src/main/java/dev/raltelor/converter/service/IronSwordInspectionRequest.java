package dev.raltelor.converter.service;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

/**
 * One exact local input and mapping source for side-effect-free iron-sword inspection.
 *
 * @param input exact selected artifact
 * @param inputSha256 SHA-256 of exactly those selected bytes
 * @param mappingData local mapping source to inspect without diagnosis
 */
public record IronSwordInspectionRequest(Path input, String inputSha256, MappingData mappingData) {

    /**
     * Normalizes the absolute paths and rejects missing exact identity or mapping intent.
     */
    public IronSwordInspectionRequest {
        input = Objects.requireNonNull(input, "input").toAbsolutePath().normalize();
        // Lowercasing first lets an uppercase hex digest pass the lowercase-only pattern below, so
        // the stored digest is always lowercase.
        inputSha256 = Objects.requireNonNull(inputSha256, "inputSha256").toLowerCase(java.util.Locale.ROOT);
        // Exactly 64 hex characters, the length of a SHA-256 digest.
        if (!inputSha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Exact selected input SHA-256 required");
        }
        Objects.requireNonNull(mappingData, "mappingData");
    }
}
