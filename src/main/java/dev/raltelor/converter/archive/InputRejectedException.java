package dev.raltelor.converter.archive;

import java.util.Objects;

/**
 * Checked rejection of an input archive, with a stable reason code. Not an IOException, so
 * callers can catch both in one multi-catch.
 */
public final class InputRejectedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String reasonCode;

    public InputRejectedException(String reasonCode, String message) {
        super(Objects.requireNonNull(message, "message"));
        this.reasonCode = Objects.requireNonNull(reasonCode, "reasonCode");
    }

    public InputRejectedException(String reasonCode, String message, Throwable cause) {
        super(Objects.requireNonNull(message, "message"), cause);
        this.reasonCode = Objects.requireNonNull(reasonCode, "reasonCode");
    }

    public String reasonCode() {
        return reasonCode;
    }
}
