package dev.raltelor.converter.service;

import dev.raltelor.converter.mapping.builtin.EmbeddedCohortData;
import dev.raltelor.converter.mapping.builtin.EmbeddedSimpleContentData;
import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.mapping.source.MappingInputsLoader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Typed, pre-authorized local mapping inputs for one conversion request. Development file sets are
 * selected only through {@link #profile(Path)}; an included bundle contains generated data and no
 * adjacent or development-cache discovery occurs.
 *
 * @param kind mechanically distinct source
 * @param path absolute normalized profile or bundle directory; absent for included offline data
 */
public record MappingData(
        Kind kind, Optional<Path> path, Optional<String> expectedManifestSha256) {

    /**
     * Shorthand for a selection with no pinned manifest digest.
     */
    public MappingData(Kind kind, Optional<Path> path) {
        this(kind, path, Optional.empty());
    }

    /** Prepared local data source kind. */
    public enum Kind {
        PORTABLE_BUNDLE,
        EXPLICIT_PROFILE,
        BUILTIN_SIMPLE_CONTENT,
        UNAVAILABLE,
        BUILTIN_COHORT_PREVIEW
    }

    /**
     * Validates path presence matches the explicit source and operation shape.
     *
     * @throws IllegalArgumentException when the source is self-contradictory
     */
    public MappingData {
        kind = Objects.requireNonNull(kind, "kind");
        path = Objects.requireNonNull(path, "path");
        expectedManifestSha256 = Objects.requireNonNull(expectedManifestSha256, "expectedManifestSha256");
        // A manifest digest is accepted only with PORTABLE_BUNDLE, and only as 64 lowercase hex
        // characters; unlike the input digests, it is not lowercased first.
        if (expectedManifestSha256.isPresent()
                && (kind != Kind.PORTABLE_BUNDLE
                        || !expectedManifestSha256.orElseThrow().matches("[a-f0-9]{64}"))) {
            throw new IllegalArgumentException(
                    "Only an explicit portable bundle can carry a reviewed manifest SHA-256");
        }
        // Built-in and unavailable sources must carry no path; the two directory-backed kinds must
        // carry one. For example, EXPLICIT_PROFILE with an empty path throws.
        boolean pathless =
                kind == Kind.UNAVAILABLE
                        || kind == Kind.BUILTIN_SIMPLE_CONTENT
                        || kind == Kind.BUILTIN_COHORT_PREVIEW;
        if (pathless != path.isEmpty()) {
            throw new IllegalArgumentException("Mapping source/path mismatch");
        }
        // Normalization runs after the presence check. A relative path is resolved against the
        // working directory at construction time.
        path = path.map(p -> p.toAbsolutePath().normalize());
    }

    /**
     * Creates an explicit portable-bundle request.
     *
     * @param path local bundle directory containing a valid manifest
     * @return request with no ambient fallback
     */
    public static MappingData bundle(Path path) {
        return new MappingData(Kind.PORTABLE_BUNDLE, Optional.of(path));
    }

    /**
     * Creates an explicit portable-bundle request pinned to a reviewed immutable manifest.
     *
     * @param path local bundle directory containing a valid manifest
     * @param sha256 reviewed manifest digest
     * @return request that rejects any changed local manifest before mapping use
     */
    public static MappingData reviewedBundle(Path path, String sha256) {
        return new MappingData(Kind.PORTABLE_BUNDLE, Optional.of(path), Optional.of(sha256));
    }

    /**
     * Creates an explicit development-profile request.
     *
     * @param path local loose-file profile directory
     * @return request that never enables or selects bundle precedence
     */
    public static MappingData profile(Path path) {
        return new MappingData(Kind.EXPLICIT_PROFILE, Optional.of(path));
    }

    /**
     * Creates the deliberate fail-closed source for destination-dependent work.
     *
     * @return unavailable source
     */
    public static MappingData unavailable() {
        return new MappingData(Kind.UNAVAILABLE, Optional.empty());
    }

    /**
     * Creates selected built-in simple-content data for one exact translation operation.
     *
     * @return embedded explicit-mapping source
     */
    public static MappingData builtinSimpleContent() {
        return new MappingData(Kind.BUILTIN_SIMPLE_CONTENT, Optional.empty());
    }

    /**
     * Creates selected built-in finite-cohort data for matcher calibration only.
     *
     * @return embedded finite-cohort source
     */
    public static MappingData builtinCohortPreview() {
        return new MappingData(Kind.BUILTIN_COHORT_PREVIEW, Optional.empty());
    }

    /**
     * Loads exactly the selected trusted source, or definitively unavailable when no authorized
     * source was provided. No source is tried after the selected one fails.
     *
     * @return complete validated inputs from the selected source
     * @throws IOException for unavailable or invalid selected data
     */
    MappingInputs load() throws IOException {
        // This switch has no default, so adding a Kind without a case fails compilation. Each case
        // loads only its own source and never falls back to another kind.
        return switch (kind) {
            case PORTABLE_BUNDLE ->
                    PortableMappingBundle.load(path.orElseThrow(), expectedManifestSha256.orElse(null));
            case EXPLICIT_PROFILE -> new MappingInputsLoader().load(path.orElseThrow());
            case BUILTIN_SIMPLE_CONTENT -> EmbeddedSimpleContentData.load();
            case BUILTIN_COHORT_PREVIEW -> EmbeddedCohortData.load();
            // UNAVAILABLE always fails with the remediation message instead of returning empty
            // inputs.
            case UNAVAILABLE -> throw new MissingMappingDataException();
        };
    }

    /** Safe remediation for the intentional absence of ambient mapping data. */
    static final class MissingMappingDataException extends IOException {
        MissingMappingDataException() {
            super("Select a prepared local mapping bundle or an explicit mapping profile; "
                    + "no data is downloaded automatically.");
        }
    }

    /** Deterministic rejection of the included finite component outside its source scope. */
    static final class MappingScopeException extends IOException {
        MappingScopeException() {
            super(
                    "Included data is scoped to its exact operation: simple-content conversion or "
                            + "finite cohort preview. Select explicit full data for other operations; "
                            + "no fallback.");
        }
    }
}
