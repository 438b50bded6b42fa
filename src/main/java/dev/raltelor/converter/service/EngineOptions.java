/*
 * Holds the engine's queue capacity, inventory limit and operation limits, and checks their
 * ranges. The defaults factory supplies a standard configuration.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.operation.OperationLimits;

import java.time.Duration;
import java.util.Objects;

public record EngineOptions(int queueCapacity, int inventoryLimit, OperationLimits operationLimits) {
    public EngineOptions {
        // Valid range is 1 to 32 inclusive; for example, 0 and 33 both throw.
        if (queueCapacity < 1 || queueCapacity > 32) {
            throw new IllegalArgumentException("Queue capacity must be 1..32");
        }
        if (inventoryLimit < 1 || inventoryLimit > 256) {
            throw new IllegalArgumentException("Inventory limit must be 1..256");
        }
        Objects.requireNonNull(operationLimits, "operationLimits");
    }

    public static EngineOptions defaults() {
        // Defaults are a queue capacity of 8, an inventory limit of 128, and limits built from 64
        // MiB, 128 MiB and 64 MiB byte counts with a two-minute duration.
        return new EngineOptions(8, 128, new OperationLimits(
                64L << 20, 128L << 20, 64L << 20, Duration.ofMinutes(2)));
    }
}
