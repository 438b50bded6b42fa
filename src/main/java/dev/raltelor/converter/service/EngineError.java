/*
 * Builds a diagnostic from an error code and two texts. The code must be an uppercase identifier
 * of at most 80 characters, and both texts are bounded and sanitized.
 */
package dev.raltelor.converter.service;

import java.util.Objects;

/** Safe diagnostic surface; unknown input diagnostics are reduced to bounded plain text. */
public record EngineError(String code, String message, String remediation) {
    public EngineError {
        Objects.requireNonNull(code, "code");
        // The first character must be an uppercase letter, followed by up to 79 uppercase letters,
        // digits or underscores.
        if (!code.matches("[A-Z][A-Z0-9_]{0,79}")) {
            throw new IllegalArgumentException("Invalid error code");
        }
        message = safeText(message);
        remediation = safeText(remediation);
    }

    private static String safeText(String value) {
        Objects.requireNonNull(value, "diagnostic");
        StringBuilder result = new StringBuilder();
        // Keeps at most 512 code points and replaces control and format characters with spaces.
        // Trimming afterwards can shorten the result further.
        value.codePoints().limit(512).forEach(cp -> result.appendCodePoint(
                Character.isISOControl(cp) || Character.getType(cp) == Character.FORMAT ? ' ' : cp));
        String bounded = result.toString().strip();
        // Text that is empty after stripping, such as "\n\t", becomes the fixed fallback message.
        return bounded.isEmpty() ? "No further details available." : bounded;
    }
}
