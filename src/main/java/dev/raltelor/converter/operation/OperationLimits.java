/*
 * Validated per-operation byte budgets and a deadline that are read by OperationControl.
 */
package dev.raltelor.converter.operation;

import java.time.Duration;
import java.util.Objects;

/** Positive safety limits. */
public record OperationLimits(
        long maxInputBytes, long maxInflatedBytes, long maxCapturedBytes,
        Duration timeout) {

    public OperationLimits {
        Objects.requireNonNull(timeout, "timeout");
        if (maxInputBytes <= 0 || maxInflatedBytes <= 0 || maxCapturedBytes <= 0) {
            throw new IllegalArgumentException("Byte limits must be positive");
        }
        // The timeout must be above zero and at most one day.
        if (timeout.isNegative() || timeout.isZero()
                || timeout.compareTo(Duration.ofDays(1)) > 0) {
            throw new IllegalArgumentException(
                    "Timeout must be positive and at most one day");
        }
    }

    public static OperationLimits defaults() {
        // 256 MiB largest input, 1 GiB total inflated, 128 MiB total captured, and five minutes.
        return new OperationLimits(256L << 20, 1024L << 20, 128L << 20, Duration.ofMinutes(5));
    }
}
