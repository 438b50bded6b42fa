/*
 * Holds private evidence about a composition candidate: a validation flag, the input hash, an
 * optional candidate hash and a report map. The constructor ties the flag to the presence of the
 * candidate hash and requires lowercase 64-hex hashes, while publicationAllowed is fixed at false.
 */
package dev.raltelor.converter.service;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Private candidate evidence. It never participates in publication. */
public record CompositionCandidate(
        boolean validated,
        String inputSha256,
        Optional<String> candidateSha256,
        Map<String, Object> report) {

    public CompositionCandidate {
        Objects.requireNonNull(inputSha256);
        Objects.requireNonNull(candidateSha256);
        // Rejects validated=true without a candidate hash, validated=false with one, and any hash
        // that is not 64 lowercase hex digits.
        if (!inputSha256.matches("[0-9a-f]{64}")
                || validated != candidateSha256.isPresent()
                || candidateSha256.stream().anyMatch(value -> !value.matches("[0-9a-f]{64}"))) {
            throw new IllegalArgumentException("Invalid private candidate evidence");
        }
        // The TreeMap copy sorts the keys and detaches the map from the caller, and it rejects
        // null keys.
        report = Collections.unmodifiableMap(new TreeMap<>(report));
    }

    /** Candidate validation is intrinsically insufficient for publication. */
    public boolean publicationAllowed() {
        return false;
    }
}
