package dev.raltelor.converter.service;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * One selected input, its prospective output and the explicitly chosen mapping data and profile.
 *
 * @param input selected legacy jar
 * @param output destination written only by publish
 * @param mappings local mapping source
 * @param expectedInputSha256 digest the caller selected, checked against the converter's own read
 * @param profile versioned compatibility promise
 */
public record ConversionRequest(
        Path input,
        Path output,
        MappingData mappings,
        Optional<String> expectedInputSha256,
        ConversionProfile profile) {

    /** The simple-content profile, the only one the built-in data covers. */
    public ConversionRequest(Path input, Path output, MappingData mappings, Optional<String> expectedInputSha256) {
        this(input, output, mappings, expectedInputSha256, ConversionProfile.SIMPLE_CONTENT_V1);
    }

    /** Normalizes paths and the pinned digest at the public workflow boundary. */
    public ConversionRequest {
        input = Objects.requireNonNull(input, "input").toAbsolutePath().normalize();
        output = Objects.requireNonNull(output, "output").toAbsolutePath().normalize();
        Objects.requireNonNull(mappings, "mappings");
        Objects.requireNonNull(profile, "profile");
        // Lowercased first, as the single-input requests do, so a pinned digest always compares
        // with the converter's lowercase hash.
        expectedInputSha256 = Objects.requireNonNull(expectedInputSha256, "expectedInputSha256")
                .map(hash -> hash.toLowerCase(Locale.ROOT));
        if (expectedInputSha256.isPresent() && !expectedInputSha256.orElseThrow().matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Selected input SHA-256 must be 64 hex characters");
        }
        if (input.equals(output)) {
            throw new IllegalArgumentException("Input and output must be distinct files");
        }
    }
}
