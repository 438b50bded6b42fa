package dev.raltelor.converter.service;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable mutation-free evidence for one exact input/mapping iron-sword inspection attempt.
 *
 * @param inputSha256 SHA-256 of the exact inspected artifact
 * @param constructorRecognized whether the preserved iron-sword wiring was recognized
 * @param identity mod id/version/registry identity when established
 * @param blockers public non-empty reasons that no target candidate can be written
 * @param checks named check results with JSON-compatible values
 */
public record IronSwordInspection(
        String inputSha256,
        boolean constructorRecognized,
        Optional<Identity> identity,
        List<EngineError> blockers,
        Map<String, Object> checks) {

    /**
     * Establishes all inspection-decision invariants. Blockers are mandatory, and a recognized
     * constructor requires an established identity.
     */
    public IronSwordInspection {
        // No lowercasing happens here, unlike the request records, so an uppercase digest is
        // rejected rather than normalized.
        if (inputSha256 == null || !inputSha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid selected hash");
        }
        identity = Objects.requireNonNull(identity);
        // Copying detaches the record from later changes to the caller's list; a null list or null
        // element throws.
        blockers = List.copyOf(blockers);
        // Every inspection needs at least one blocker, matching the constant UNSUPPORTED status in
        // toTree. A recognized constructor without an identity is also refused. && binds tighter
        // than ||.
        if (blockers.isEmpty() || constructorRecognized && identity.isEmpty()) {
            throw new IllegalArgumentException("An inspection cannot erase the missing semantic recipe");
        }
        // Sorts keys and checks nested values for JSON-compatible types, so toTree renders in a
        // stable order.
        checks = freezeMap(checks);
    }

    /**
     * Returns a stable tree for console and JSON rendering.
     *
     * @return non-null immutable evidence tree
     */
    public Map<String, Object> toTree() {
        TreeMap<String, Object> out = new TreeMap<>();
        out.put("schemaVersion", 1);
        out.put("reportType", "LEGACY_IRON_SWORD_SEMANTIC_INSPECTION");
        // Status and the false flags below are constants, so this report never presents a
        // convertible or installable result.
        out.put("status", "UNSUPPORTED");
        out.put("inputSha256", inputSha256);
        out.put("constructorRecognized", constructorRecognized);
        // An absent identity renders as explicit nulls, so the three keys always appear; TreeMap
        // accepts null values.
        out.put("modId", identity.map(Identity::modId).orElse(null));
        out.put("modVersion", identity.map(Identity::modVersion).orElse(null));
        out.put("registryName", identity.map(Identity::registryName).orElse(null));
        out.put("checks", checks);
        out.put(
                "blockers",
                blockers.stream()
                        .map(e -> Map.of("code", e.code(), "message", e.message(), "remediation", e.remediation()))
                        .toList());
        out.put("convertible", false);
        out.put("candidateGenerated", false);
        out.put("classesExecuted", false);
        out.put("publicationAllowed", false);
        out.put("installationAllowed", false);
        out.put("installed", false);
        out.put("runtimeValidation", "NOT_RUN");
        out.put("transformationCount", 0);
        return Collections.unmodifiableMap(out);
    }

    /**
     * Public metadata proven original from the artifact; the registry path is evidence, not proof of
     * the first numeric ID or of the translated target registry key.
     *
     * @param modId stable modid
     * @param modVersion mod version
     * @param registryName legacy public registry path for the iron-sword item
     */
    public record Identity(String modId, String modVersion, String registryName) {}

    private static Map<String, Object> freezeMap(Map<String, Object> input) {
        TreeMap<String, Object> out = new TreeMap<>();
        // A null top-level key throws; null values are kept.
        Objects.requireNonNull(input).forEach((key, value) -> out.put(Objects.requireNonNull(key), freeze(value)));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Recursively copies maps and lists into unmodifiable forms, with maps re-sorted as TreeMaps.
     * Only null and the scalar types listed below pass through unchanged; any other type, such as
     * a Path or an enum, throws.
     */
    private static Object freeze(Object value) {
        if (value instanceof Map<?, ?> map) {
            TreeMap<String, Object> copy = new TreeMap<>();
            map.forEach((key, child) -> {
                // A nested map with a null or non-String key fails this check.
                if (!(key instanceof String typedKey)) {
                    throw new IllegalArgumentException("Non-string evidence key");
                }
                copy.put(typedKey, freeze(child));
            });
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List<?> list) {
            return list.stream().map(IronSwordInspection::freeze).toList();
        }
        if (value == null
                || value instanceof String
                || value instanceof Boolean
                || value instanceof Byte
                || value instanceof Short
                || value instanceof Integer
                || value instanceof Long
                || value instanceof Float
                || value instanceof Double
                || value instanceof BigInteger
                || value instanceof BigDecimal) {
            return value;
        }
        throw new IllegalArgumentException("Non-JSON evidence value");
    }
}
