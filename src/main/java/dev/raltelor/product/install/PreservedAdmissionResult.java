/*
 * Carries the outcome of an admission attempt: a state plus an optional transaction directory,
 * plan digest, inspection and error. The compact constructor ties the state to its evidence. Every
 * state except RECOVERY_REQUIRED needs a path, a digest and a validated inspection, and must have
 * no error. RECOVERY_REQUIRED needs an error. Both permission queries return false whatever the
 * state.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.PreservedArtifactInspection;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** Admission result that never authorizes installation or closing. */
public record PreservedAdmissionResult(
        State state,
        Optional<Path> transaction,
        Optional<String> planSha256,
        Optional<PreservedArtifactInspection> inspection,
        Optional<EngineError> error) {

    public enum State {
        RECORDED_NOT_INSTALLABLE,
        RECHECKED_NOT_INSTALLABLE,
        INCOMPLETE,
        RECOVERY_REQUIRED
    }

    public PreservedAdmissionResult {
        Objects.requireNonNull(state);
        Objects.requireNonNull(transaction);
        Objects.requireNonNull(planSha256);
        Objects.requireNonNull(inspection);
        Objects.requireNonNull(error);
        // Example: RECHECKED_NOT_INSTALLABLE with an inspection whose validated() is false is
        // rejected here. RECOVERY_REQUIRED skips this check, so it may have no transaction, digest
        // or inspection.
        if (state != State.RECOVERY_REQUIRED
                && (transaction.isEmpty()
                        || planSha256.isEmpty()
                        || inspection.isEmpty()
                        || !inspection.orElseThrow().validated()
                        || error.isPresent())) {
            throw new IllegalArgumentException("Missing fresh admission evidence");
        }
        if (state == State.RECOVERY_REQUIRED && error.isEmpty()) {
            throw new IllegalArgumentException("Missing recovery diagnostic");
        }
    }

    /** Always false at this layer. */
    public boolean installationAllowed() {
        return false;
    }

    /** Always false; this result can never authorize shutdown or quit. */
    public boolean safeToClose() {
        return false;
    }
}
