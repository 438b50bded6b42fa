package dev.raltelor.converter.conversion.extract;

import java.util.List;

/** Rejection raised when source content exceeds the supported subset. */
public final class SubsetRejectionException extends Exception {
    /**
     * Always holds exactly the one message passed in. List.of makes it unmodifiable and rejects
     * null.
     */
    private final List<String> diagnostics;

    public SubsetRejectionException(String diagnostic) {
        super(diagnostic);
        this.diagnostics = List.of(diagnostic);
    }

    public List<String> diagnostics() {
        return diagnostics;
    }
}
