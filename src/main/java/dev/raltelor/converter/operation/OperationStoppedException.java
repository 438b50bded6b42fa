package dev.raltelor.converter.operation;

import java.util.Objects;

/**
 * Unchecked stop of a cooperative operation (cancel, deadline or budget). It is thrown from ASM
 * callbacks, so it cannot be checked.
 */
public final class OperationStoppedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** The names become engine error codes. */
    public enum Code {
        CANCELLED,
        TIMEOUT,
        MEMORY_PRESSURE,
        INPUT_LIMIT,
        INFLATED_LIMIT,
        CAPTURE_LIMIT
    }

    private final Code code;

    public OperationStoppedException(Code code, String message) {
        super(Objects.requireNonNull(message, "message"));
        this.code = Objects.requireNonNull(code, "code");
    }

    public Code code() {
        return code;
    }

    /**
     * Rethrows the first stop in the failure's cause chain; returns otherwise. Wrappers such as
     * ASM's AnalyzerException hide a stop this way.
     */
    public static void rethrowIfPresent(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof OperationStoppedException stopped) {
                throw stopped;
            }
        }
    }
}
