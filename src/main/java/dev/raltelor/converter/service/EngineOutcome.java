/*
 * Represents how an engine task ended, as a status plus an optional value and an optional error.
 * The constructor enforces which combinations are legal, and the static factories build each
 * allowed form.
 */
package dev.raltelor.converter.service;

import java.util.Objects;
import java.util.Optional;

/** Bounded task terminal state. A cancelled outcome can never carry a result. */
public record EngineOutcome<T>(Status status, Optional<T> value, Optional<EngineError> error) {
    public enum Status { COMPLETED, BLOCKED, FAILED, CANCELLED }

    public EngineOutcome {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(error, "error");
        // COMPLETED needs a value and forbids an error.
        if (status == Status.COMPLETED && (value.isEmpty() || error.isPresent())) {
            throw new IllegalArgumentException("Completed operation requires a value and no error");
        }
        // Every status other than COMPLETED must carry an error.
        if (status != Status.COMPLETED && error.isEmpty()) {
            throw new IllegalArgumentException("Non-completed operation requires a diagnostic");
        }
        // FAILED and CANCELLED forbid a value, while BLOCKED may carry one alongside its error.
        if ((status == Status.FAILED || status == Status.CANCELLED) && value.isPresent()) {
            throw new IllegalArgumentException("Failed or cancelled operation cannot expose a result");
        }
    }

    public static <T> EngineOutcome<T> completed(T value) {
        return new EngineOutcome<>(Status.COMPLETED, Optional.of(value), Optional.empty());
    }

    /**
     * Optional.of throws if value is null, so a blocked outcome always carries both parts.
     */
    public static <T> EngineOutcome<T> blocked(T value, EngineError error) {
        return new EngineOutcome<>(Status.BLOCKED, Optional.of(value), Optional.of(error));
    }

    public static <T> EngineOutcome<T> failed(EngineError error) {
        return new EngineOutcome<>(Status.FAILED, Optional.empty(), Optional.of(error));
    }

    /**
     * Cancellation always uses the same fixed diagnostic, which passes the EngineError code check.
     */
    public static <T> EngineOutcome<T> cancelled() {
        return new EngineOutcome<>(Status.CANCELLED, Optional.empty(), Optional.of(new EngineError(
                "CANCELLED",
                "Operation cancelled before publication.",
                "Start a new job when ready.")));
    }
}
