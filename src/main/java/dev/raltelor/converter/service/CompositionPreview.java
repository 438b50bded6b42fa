/*
 * Carries static admission evidence for a composition: an admission flag, the input hash, an
 * optional CompositionPlan and a sorted, read-only report. The constructor requires the flag to
 * match the plan's presence, and publicationAllowed always answers false.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.conversion.composition.CompositionPlan;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Public-safe static admission evidence. It is deliberately not a publication token. */
public record CompositionPreview(
        boolean staticallyAdmitted,
        String inputSha256,
        Optional<CompositionPlan> operations,
        Map<String, Object> report) {

    public CompositionPreview {
        Objects.requireNonNull(inputSha256);
        Objects.requireNonNull(operations);
        // An admitted preview must carry operations and a rejected one must not; the hash must be
        // exactly 64 lowercase hex digits.
        if (!inputSha256.matches("[0-9a-f]{64}") || staticallyAdmitted != operations.isPresent()) {
            throw new IllegalArgumentException("Invalid composition evidence");
        }
        // Stored as an unmodifiable, key-sorted copy; a null report or a null key throws.
        report = Collections.unmodifiableMap(new TreeMap<>(report));
    }

    /** Static admission is intentionally insufficient for publication. */
    public boolean publicationAllowed() {
        return false;
    }
}
