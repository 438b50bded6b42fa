/*
 * Checks a small graph of composition operations and puts it in dependency order; each operation
 * claims archive paths together with their SHA-256. Claim and Operation check rules for a single
 * entry: path shape, hash form, ID form, and which file kinds each operation kind may own. They
 * also sort their requires and claims. The plan constructor then checks rules that span
 * operations: unique IDs, disjoint paths, no class files in platform packages, no mixing of body
 * preservation with registration replacement, and every required operation present. It then
 * replaces the list with a dependency order. toTree renders the result with publicationAllowed
 * always false.
 */
package dev.raltelor.converter.conversion.composition;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Explicitly ordered, ownership-disjoint structural composition graph. */
public record CompositionPlan(List<Operation> operations) {
    /**
     * PRESERVE_RECIPE_RESOURCES may own only non-class files; the other two kinds may own only
     * .class files.
     */
    public enum Kind { PRESERVE_OWNED_BODIES, PRESERVE_RECIPE_RESOURCES, REPLACE_REGISTRATION_GRAPH }

    public record Claim(String path, String sourceSha256) {
        public Claim {
            Objects.requireNonNull(path);
            Objects.requireNonNull(sourceSha256);
            // Paths must be relative, use forward slashes, be at most 512 characters, and contain
            // no control characters or colons. Splitting with limit -1 keeps trailing empty
            // segments, so "a/", "a//b" and "a/../b" all fail. The hash must be exactly 64
            // lowercase hex digits.
            if (path.length() > 512 || path.isBlank() || path.startsWith("/") || path.contains("\\")
                    || Arrays.stream(path.split("/", -1))
                    .anyMatch(s -> s.isEmpty() || s.equals(".") || s.equals(".."))
                    || path.codePoints().anyMatch(c -> Character.isISOControl(c) || c == ':')
                    || !sourceSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid archive claim");
            }
        }
    }

    public record Operation(String id, Kind kind, Set<String> requires, List<Claim> claims) {
        public Operation {
            Objects.requireNonNull(kind);
            // IDs start with a lowercase letter and are at most 96 characters long. The null check
            // must come before matches.
            if (id == null || !id.matches("[a-z][a-z0-9.-]{0,95}")) {
                throw new IllegalArgumentException("Invalid operation ID");
            }
            if (requires.size() > 8 || claims.size() > 4096) {
                throw new IllegalArgumentException("Operation bound exceeded");
            }
            // TreeSet sorts and deduplicates requires, and claims are sorted by path, so the
            // output does not depend on input order. Duplicate paths inside one operation survive
            // here and are caught later by the plan's path set.
            requires = Collections.unmodifiableSet(new TreeSet<>(requires));
            claims = claims.stream().sorted(Comparator.comparing(Claim::path)).toList();
            // Checked after normalizing, so an empty claim list is rejected regardless of the
            // other arguments.
            if (claims.isEmpty()) {
                throw new IllegalArgumentException("Empty operation is not implemented work");
            }
            for (Claim claim : claims) {
                boolean code = claim.path().endsWith(".class");
                // Rejects when the recipe kind meets a .class file, or another kind meets a
                // non-class file. For example, PRESERVE_OWNED_BODIES with "data/x.json" gives
                // false == false and is rejected.
                if ((kind == Kind.PRESERVE_RECIPE_RESOURCES) == code) {
                    throw new IllegalArgumentException("Operation does not own this file kind");
                }
                // Only the recipe kind reaches this with a non-class path, and such paths must lie
                // under assets/ or data/.
                if (!code && !claim.path().startsWith("assets/") && !claim.path().startsWith("data/")) {
                    throw new IllegalArgumentException("Recipe policy does not own metadata");
                }
            }
        }

        public String implementation() {
            // The switch covers every Kind, so adding a constant requires a new case here.
            return switch (kind) {
                case PRESERVE_OWNED_BODIES -> "LogicPreservingConverter/LogicBodyPreservation/OfflineLinkageVerifier";
                case PRESERVE_RECIPE_RESOURCES -> "ContentResourceValidator.validateDatapackRecipes";
                case REPLACE_REGISTRATION_GRAPH -> "TransformationPipeline/StaticContentExtractor";
            };
        }

        /**
         * phase, runtimeContext and preconditions each split only on whether the kind is the
         * recipe kind.
         */
        public Map<String, Object> toTree() {
            return Map.ofEntries(
                    Map.entry("id", id),
                    Map.entry("kind", kind.name()),
                    Map.entry("revision", 1),
                    Map.entry("requires", List.copyOf(requires)),
                    Map.entry("implementation", implementation()),
                    Map.entry("claims", claims.stream()
                            .map(c -> Map.of("path", c.path(), "sourceSha256", c.sourceSha256())).toList()),
                    Map.entry("phase", kind == Kind.PRESERVE_RECIPE_RESOURCES
                            ? "RESOURCE_VALIDATION" : "OWNED_CLASS_TRANSFORMATION"),
                    Map.entry("executionThread", "BOUNDED_ENGINE_WORKER_NO_MOD_EXECUTION"),
                    Map.entry("runtimeContext", kind == Kind.PRESERVE_RECIPE_RESOURCES
                            ? "Native datapack loading/reload; registry IDs from proven body envelope; no thread relocation"
                            : "Original static initialization/supplier/constructor order; native MOD event bus; "
                            + "BOTH physical sides; original virtual dispatch caller"),
                    Map.entry("preconditions", kind == Kind.PRESERVE_RECIPE_RESOURCES
                            ? List.of("Proven item registry inventory", "Closed versioned JSON/resource policy",
                            "No byte changes")
                            : List.of("Mod-owned classes only", "Exact reviewed mapping recipes",
                            "Source and target offline linkage", "Finite envelope and body proof")));
        }
    }

    public CompositionPlan {
        // Accepts 1 to 8 operations.
        if (operations.isEmpty() || operations.size() > 8) {
            throw new IllegalArgumentException("Composition admits 1..8 operations");
        }
        // Keyed by ID in sorted order. It detects duplicate IDs and holds the operations still to
        // be ordered; its ID order breaks ties in the ordering loop.
        Map<String, Operation> remaining = new TreeMap<>();
        Set<String> paths = new HashSet<>();
        int claims = 0;
        boolean bodies = false;
        boolean replacement = false;
        for (Operation operation : operations) {
            OperationControl.checkpoint();
            if (remaining.putIfAbsent(operation.id(), operation) != null) {
                reject("DUPLICATE_OPERATION");
            }
            bodies |= operation.kind() == Kind.PRESERVE_OWNED_BODIES;
            replacement |= operation.kind() == Kind.REPLACE_REGISTRATION_GRAPH;
            for (Claim claim : operation.claims()) {
                // The count runs across all operations, so the 4096 limit applies to the plan as a
                // whole as well as to each operation.
                if (++claims > 4096) reject("CLAIM_LIMIT");
                // Fails on any path already claimed, whether by another operation or by the same
                // one twice.
                if (!paths.add(claim.path())) reject("OWNERSHIP_CONFLICT: " + claim.path());
                // Only class claims are tested against these package prefixes; resource paths are
                // not.
                if (claim.path().endsWith(".class") && List.of("net/minecraft/", "net/minecraftforge/",
                        "com/mojang/", "cpw/mods/", "java/", "javax/", "jdk/", "sun/",
                        "dev/raltelor/runtime/").stream().anyMatch(claim.path()::startsWith)) {
                    reject("PLATFORM_OWNERSHIP: " + claim.path());
                }
            }
        }
        if (bodies && replacement) {
            reject("SEMANTIC_CONFLICT: preserved behavior cannot compose with bootstrap replacement");
        }
        // Every required ID must name an operation in this plan. A self-requirement passes this
        // check but can never resolve, so it ends as OPERATION_CYCLE.
        for (Operation operation : operations) for (String required : operation.requires()) {
            if (!remaining.containsKey(required)) reject("MISSING_OPERATION: " + required);
        }
        List<Operation> ordered = new ArrayList<>();
        Set<String> resolved = new HashSet<>();
        // Each pass takes the lowest-ID remaining operation whose requirements are all resolved.
        // For example, with "a" requiring "b", the first pass skips "a" and takes "b", and the
        // second takes "a", giving b, a.
        while (!remaining.isEmpty()) {
            OperationControl.checkpoint();
            Operation next = remaining.values().stream()
                    .filter(op -> resolved.containsAll(op.requires()))
                    .findFirst().orElse(null);
            // reject always throws, so next is non-null after this line.
            if (next == null) reject("OPERATION_CYCLE");
            ordered.add(next);
            resolved.add(next.id());
            remaining.remove(next.id());
        }
        // Reassigning the compact-constructor parameter stores the dependency order, not the
        // caller's order, in the record.
        operations = List.copyOf(ordered);
    }

    public Map<String, Object> toTree() {
        return Map.of("schemaVersion", 1, "kind", "STRUCTURAL_GRAPH_NOT_AUTHORITY",
                "runtimeAbi", "0.1.1-SNAPSHOT",
                "operations", operations.stream().map(Operation::toTree).toList(),
                "publicationAllowed", false);
    }

    /**
     * Every rejection reason gets the COMPOSITION_ prefix and is thrown as a
     * TransformationException, unlike the IllegalArgumentException thrown by the nested records.
     */
    private static void reject(String reason) {
        throw new TransformationException("COMPOSITION_" + reason);
    }
}
