/*
 * Records setup evidence for a prospective conversion: the input and output paths, the input hash,
 * an optional candidate hash and a report. The constructor requires every reference to be non-null
 * and ties convertible to the presence of a candidate hash.
 */
package dev.raltelor.converter.service;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Setup evidence for a prospective conversion. */
public record ConversionPlan(
        boolean convertible,
        Path input,
        Path prospectiveOutput,
        String inputSha256,
        Optional<String> candidateSha256,
        Map<String, Object> report) {
    public ConversionPlan {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(prospectiveOutput, "prospectiveOutput");
        Objects.requireNonNull(inputSha256, "inputSha256");
        Objects.requireNonNull(candidateSha256, "candidateSha256");
        // The report is frozen before the consistency check, so a null report fails with a
        // NullPointerException first.
        report = Collections.unmodifiableMap(new TreeMap<>(report));
        // A convertible plan without a candidate hash, or a non-convertible plan with one, is
        // rejected.
        if (convertible != candidateSha256.isPresent()) {
            throw new IllegalArgumentException("Invalid candidate evidence");
        }
    }
}
