/*
 * Groups the legacy and target mapping files and API indexes with the sources, diagnostics, a
 * completeness flag and a scope. The compact constructor requires every mapping file, API index
 * and scope, and allows complete only with FULL_ENVIRONMENT. It also copies sources and
 * diagnostics into unmodifiable lists. The nine-argument constructor fills in FULL_ENVIRONMENT.
 */
package dev.raltelor.converter.mapping.source;

import java.util.List;
import java.util.Objects;

import net.minecraftforge.srgutils.IMappingFile;

public record MappingInputs(
        IMappingFile legacyOfficial,
        IMappingFile targetOfficial,
        IMappingFile legacySrg,
        IMappingFile targetSrg,
        ApiIndex legacyApi,
        ApiIndex targetApi,
        List<MappingSource> sources,
        List<String> diagnostics,
        boolean complete,
        Scope scope
) {
    /**
     * Only FULL_ENVIRONMENT may be marked complete; the other two scopes must always have complete
     * set to false.
     */
    public enum Scope { FULL_ENVIRONMENT, SIMPLE_CONTENT_CONTRACT, FINITE_COHORT_CONTRACT }

    public MappingInputs(
            IMappingFile legacyOfficial,
            IMappingFile targetOfficial,
            IMappingFile legacySrg,
            IMappingFile targetSrg,
            ApiIndex legacyApi,
            ApiIndex targetApi,
            List<MappingSource> sources,
            List<String> diagnostics,
            boolean complete) {
        this(legacyOfficial, targetOfficial, legacySrg, targetSrg,
                legacyApi, targetApi, sources, diagnostics, complete,
                Scope.FULL_ENVIRONMENT);
    }

    public MappingInputs {
        Objects.requireNonNull(legacyOfficial, "legacyOfficial");
        Objects.requireNonNull(targetOfficial, "targetOfficial");
        Objects.requireNonNull(legacySrg, "legacySrg");
        Objects.requireNonNull(targetSrg, "targetSrg");
        Objects.requireNonNull(legacyApi, "legacyApi");
        Objects.requireNonNull(targetApi, "targetApi");
        Objects.requireNonNull(scope, "scope");
        if (scope != Scope.FULL_ENVIRONMENT && complete) {
            throw new IllegalArgumentException(
                    "A finite source contract is not a complete mapping environment");
        }
        // List.copyOf rejects a null list or null elements, and later changes to the caller's
        // lists do not reach this record.
        sources = List.copyOf(sources);
        diagnostics = List.copyOf(diagnostics);
    }
}
