/*
 * Describes one compatibility adapter through five identity fields, which binding files must
 * reproduce, and a set of documentation fields. The constructor validates every field.
 * referenceTree yields the identity map that bindings are compared against, and documentationTree
 * merges both groups into a read-only map sorted by key.
 */
package dev.raltelor.runtime.compat;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public record AdapterDescriptor(
        String id,
        int revision,
        String implementationClass,
        String method,
        String descriptor,
        String phase,
        String legacyApi,
        String targetApi,
        String transformation,
        String behaviorDifferences,
        String knownLimitations,
        List<String> fixtures) {
    public AdapterDescriptor {
        // Every documentation field must be present and non-blank.
        for (String value : List.of(id, implementationClass, method, descriptor, phase, legacyApi, targetApi,
                transformation, behaviorDifferences, knownLimitations)) {
            Objects.requireNonNull(value);
            if (value.isBlank()) throw new IllegalArgumentException("Adapter documentation must not be blank");
        }
        // Only revision 1 is allowed. Ids start with a lowercase letter followed by one or more
        // lowercase letters, digits, dots or hyphens, such as "world.stone-mining.v1".
        if (revision != 1 || !id.matches("[a-z][a-z0-9.-]+")) {
            throw new IllegalArgumentException("Invalid adapter identity");
        }
        // Copying makes fixtures unmodifiable and rejects null elements.
        fixtures = List.copyOf(fixtures);
        if (fixtures.isEmpty()) throw new IllegalArgumentException("Adapter must identify motivating fixture evidence");
    }

    /**
     * Converts a dotted class name to slash form; for example, "a.b.C" becomes "a/b/C".
     */
    public String owner() {
        return implementationClass.replace('.', '/');
    }

    /**
     * The keys and value types match what AdapterBindings collects for each entry, with revision
     * boxed as Integer, so the two maps compare equal.
     */
    public Map<String, Object> referenceTree() {
        return Map.of(
                "id", id,
                "revision", revision,
                "implementationClass", implementationClass,
                "method", method,
                "descriptor", descriptor);
    }

    public Map<String, Object> documentationTree() {
        // The TreeMap sorts keys alphabetically, giving a stable order.
        Map<String, Object> tree = new TreeMap<>(referenceTree());
        tree.put("phase", phase);
        tree.put("legacyApi", legacyApi);
        tree.put("targetApi", targetApi);
        tree.put("transformation", transformation);
        tree.put("behaviorDifferences", behaviorDifferences);
        tree.put("knownLimitations", knownLimitations);
        tree.put("fixtures", fixtures);
        return Collections.unmodifiableMap(tree);
    }
}
