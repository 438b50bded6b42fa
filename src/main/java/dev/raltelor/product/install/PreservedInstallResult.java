package dev.raltelor.product.install;

import dev.raltelor.converter.service.EngineError;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** Observed state of a preserved add-only install or update transaction. */
public record PreservedInstallResult(
        State state,
        Optional<Path> transaction,
        Optional<String> planSha256,
        Optional<Path> installed,
        Optional<EngineError> error) {

    /** Later marks win: RESTORED over RESTORING over COMMITTED over PARTIAL over PREPARED. */
    public enum State {
        PREPARED,
        PARTIAL,
        COMMITTED,
        RESTORING,
        RESTORED,
        RECOVERY_REQUIRED
    }

    public PreservedInstallResult {
        Objects.requireNonNull(state);
        Objects.requireNonNull(transaction);
        Objects.requireNonNull(planSha256);
        Objects.requireNonNull(installed);
        Objects.requireNonNull(error);
        // An observed state needs its transaction and pin and carries no error. RECOVERY_REQUIRED
        // may lack either but must carry a diagnostic.
        if (state != State.RECOVERY_REQUIRED
                && (transaction.isEmpty() || planSha256.isEmpty() || error.isPresent())) {
            throw new IllegalArgumentException("Missing observed transaction evidence");
        }
        if (state == State.RECOVERY_REQUIRED && error.isEmpty()) {
            throw new IllegalArgumentException("Missing recovery diagnostic");
        }
    }

    /** True only without an error and after a commit or a completed restore. */
    public boolean safeToClose() {
        return error.isEmpty() && (state == State.COMMITTED || state == State.RESTORED);
    }
}
