package dev.raltelor.converter.operation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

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
     * Rethrows the first stop found in the failure, its causes or its suppressed exceptions;
     * returns otherwise. Wrappers such as ASM's AnalyzerException hide a stop this way.
     */
    public static void rethrowIfPresent(Throwable failure) {
        OperationStoppedException stopped = find(failure,
                Collections.newSetFromMap(new IdentityHashMap<>()));
        if (stopped != null) {
            throw stopped;
        }
    }

    private static OperationStoppedException find(Throwable failure, Set<Throwable> seen) {
        if (failure == null || !seen.add(failure)) {
            return null;
        }
        if (failure instanceof OperationStoppedException stopped) {
            return stopped;
        }
        OperationStoppedException found = find(failure.getCause(), seen);
        for (Throwable suppressed : failure.getSuppressed()) {
            if (found != null) {
                break;
            }
            found = find(suppressed, seen);
        }
        return found;
    }
}
