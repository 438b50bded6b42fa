package dev.raltelor.converter.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Mutation-free evidence for the scoped preserved-artifact profile.
 *
 * @param validated whether the candidate satisfies the comparison
 * @param originalSha256 original binding
 * @param candidateSha256 candidate binding
 * @param identity proven identity when available
 * @param classCount parsed class count
 * @param methodCount parsed preserved-body count
 * @param blockers exact public reasons when not validated
 * @param checks bounded non-path evidence
 */
public record PreservedArtifactInspection(
        boolean validated,
        String originalSha256,
        String candidateSha256,
        Optional<Identity> identity,
        int classCount,
        int methodCount,
        List<EngineError> blockers,
        Map<String, Object> checks) {

    /** Compact bound identity for review renderers. */
    public record Identity(String modId, String modVersion) {}

    /**
     * Freezes evidence and enforces validation/count invariants.
     */
    public PreservedArtifactInspection {
        identity = Objects.requireNonNull(identity);
        blockers = List.copyOf(blockers);
        // Map.copyOf rejects null keys and values. Its iteration order is unspecified, which is
        // why toTree re-sorts the map.
        checks = Map.copyOf(checks);
        // Validated holds exactly when there are no blockers. Validation also requires an
        // identity, and both counts must be zero or more. Digests are not checked in this record.
        if (validated != blockers.isEmpty()
                || validated && identity.isEmpty()
                || classCount < 0
                || methodCount < 0) {
            throw new IllegalArgumentException("Inconsistent inspection evidence");
        }
    }

    /**
     * Returns a stable operator-readable tree.
     *
     * @return frozen decision evidence
     */
    public Map<String, Object> toTree() {
        var tree = new TreeMap<String, Object>();
        tree.put("schemaVersion", 1);
        tree.put("reportType", "LEGACY_PRESERVED_ARTIFACT_INSPECTION");
        // Only a validated inspection reports PASSED_SCOPED. The installation and publication
        // flags below stay false either way.
        tree.put("status", validated ? "PASSED_SCOPED" : "UNSUPPORTED");
        tree.put("profile", "logic-preserving-v1");
        tree.put("originalSha256", originalSha256);
        tree.put("candidateSha256", candidateSha256);
        // An absent identity renders as explicit nulls, so both keys always appear.
        tree.put("modId", identity.map(Identity::modId).orElse(null));
        tree.put("modVersion", identity.map(Identity::modVersion).orElse(null));
        tree.put("classCount", classCount);
        tree.put("methodCount", methodCount);
        // The sorted copy gives a stable key order for rendering.
        tree.put("checks", new TreeMap<>(checks));
        tree.put(
                "blockers",
                blockers.stream()
                        .map(e -> Map.of("code", e.code(), "message", e.message(), "remediation", e.remediation()))
                        .toList());
        tree.put("installationAllowed", false);
        tree.put("publicationAllowed", false);
        tree.put("classesExecuted", false);
        tree.put("runtimeValidation", "NOT_RUN");
        return Collections.unmodifiableMap(tree);
    }
}
