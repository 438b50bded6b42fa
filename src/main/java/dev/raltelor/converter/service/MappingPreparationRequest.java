package dev.raltelor.converter.service;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Explicit offline preparation source. Public preparation never performs implicit cache discovery:
 * callers must opt into the development source.
 *
 * @param output absent destination bundle directory
 * @param profile explicit complete development profile, absent for cache
 * @param fromDevelopmentCache operator opt-in to the exact local development cache source tree
 */
public record MappingPreparationRequest(Path output, Optional<Path> profile, boolean fromDevelopmentCache) {

    /**
     * Normalizes output identity and rejects ambiguous or implicit source selection.
     *
     * @throws IllegalArgumentException unless exactly one source is explicitly requested
     */
    public MappingPreparationRequest {
        output = Objects.requireNonNull(output, "output").toAbsolutePath().normalize();
        Objects.requireNonNull(profile, "profile");
        // Both sources, or neither, throw. Exactly one of profile or development cache must be
        // chosen.
        if (profile.isPresent() == fromDevelopmentCache) {
            throw new IllegalArgumentException(
                    "Choose exactly one explicit profile or development-cache preparation");
        }
        // The profile path is normalized only after the choice is validated. The output path is
        // normalized even though it need not exist yet.
        profile = profile.map(p -> p.toAbsolutePath().normalize());
    }
}
