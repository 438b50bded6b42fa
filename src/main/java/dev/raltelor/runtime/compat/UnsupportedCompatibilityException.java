/*
 * Unchecked exception whose message carries the same "UNSUPPORTED: " prefix used for binding
 * failures.
 */
package dev.raltelor.runtime.compat;

public final class UnsupportedCompatibilityException extends IllegalArgumentException {
    public UnsupportedCompatibilityException(String reason) {
        super("UNSUPPORTED: " + reason);
    }
}
