/*
 * Records a semantic inspection of a single selected input. It holds the input hash, whether a
 * constructor was recognized, an optional identity, at least one blocker, and a frozen map of
 * checks. The constructor validates and deep-freezes this data. toTree renders it as a sorted,
 * read-only report tree whose status is UNSUPPORTED and whose permission and activity flags are
 * all false. freezeMap and freeze recursively copy the checks, accepting only JSON-like values
 * with string keys.
 */
package dev.raltelor.converter.service;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Non-admission evidence: recognition is localized, but semantic recipe transformation is absent. */
public record IronHelmetInspection(
        String inputSha256,
        boolean constructorRecognized,
        Optional<Identity> identity,
        List<EngineError> blockers,
        Map<String, Object> checks) {

    /**
     * Mod id, mod version and registry name, copied into the report tree when present.
     */
    public record Identity(String modId, String modVersion, String registryName) {}

    public IronHelmetInspection {
        // The hash must be exactly 64 lowercase hex digits; uppercase is rejected.
        if (inputSha256 == null || !inputSha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid selected hash");
        }
        identity = Objects.requireNonNull(identity);
        blockers = List.copyOf(blockers);
        // Because && binds tighter than ||, this rejects an empty blocker list, or a recognized
        // constructor with no identity.
        if (blockers.isEmpty() || constructorRecognized && identity.isEmpty()) {
            throw new IllegalArgumentException("An inspection cannot erase the missing semantic recipe");
        }
        // Deep-copies the checks so that later changes to the caller's nested maps or lists do not
        // reach this record.
        checks = freezeMap(checks);
    }

    /**
     * Builds a fresh TreeMap on each call, so keys come out sorted; the TreeMap permits the null
     * identity values below.
     */
    public Map<String, Object> toTree() {
        var result = new TreeMap<String, Object>();
        result.put("schemaVersion", 1);
        result.put("reportType", "LEGACY_IRON_HELMET_SEMANTIC_INSPECTION");
        result.put("status", "UNSUPPORTED");
        result.put("inputSha256", inputSha256);
        result.put("constructorRecognized", constructorRecognized);
        result.put("modId", identity.map(Identity::modId).orElse(null));
        result.put("modVersion", identity.map(Identity::modVersion).orElse(null));
        result.put("registryName", identity.map(Identity::registryName).orElse(null));
        result.put("checks", checks);
        // Map.of rejects nulls, and EngineError's constructor already guarantees non-null code,
        // message and remediation.
        result.put("blockers", blockers.stream().map(blocker -> Map.of(
                "code", blocker.code(),
                "message", blocker.message(),
                "remediation", blocker.remediation())).toList());
        // These outcome fields are fixed constants in every report, independent of the record's
        // data.
        result.put("convertible", false);
        result.put("candidateGenerated", false);
        result.put("classesExecuted", false);
        result.put("publicationAllowed", false);
        result.put("installationAllowed", false);
        result.put("installed", false);
        result.put("runtimeValidation", "NOT_RUN");
        result.put("transformationCount", 0);
        return Collections.unmodifiableMap(result);
    }

    private static Map<String, Object> freezeMap(Map<String, Object> values) {
        var copy = new TreeMap<String, Object>();
        Objects.requireNonNull(values).forEach((key, value) ->
                copy.put(Objects.requireNonNull(key), freeze(value)));
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Maps become sorted unmodifiable copies, lists become unmodifiable copies with each element
     * frozen, and scalars pass through unchanged.
     */
    private static Object freeze(Object value) {
        if (value instanceof Map<?, ?> map) {
            var copy = new TreeMap<String, Object>();
            map.forEach((key, child) -> {
                // A map key that is not a string, such as Integer 1, aborts the whole freeze.
                if (key instanceof String name) {
                    copy.put(name, freeze(child));
                } else {
                    throw new IllegalArgumentException("Non-string evidence key");
                }
            });
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List<?> list) {
            return list.stream().map(IronHelmetInspection::freeze).toList();
        }
        // Only null, strings, booleans and the boxed or big numeric types count as JSON values;
        // any other object, such as a Path, is rejected below.
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Byte
                || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double || value instanceof BigInteger
                || value instanceof BigDecimal) {
            return value;
        }
        throw new IllegalArgumentException("Non-JSON evidence value");
    }
}
