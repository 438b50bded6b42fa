/*
 * One validated progress report passed to an OperationControl observer.
 */
package dev.raltelor.converter.operation;

import java.util.Objects;

/** Bounded display progress; a negative total means the total is unknown. */
public record OperationProgress(
        OperationStage stage, long completed, long total, String detail) {

    public OperationProgress {
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(detail, "detail");
        // For example, completed 3 of total 10 and completed 3 of unknown total -1 are valid; 11
        // of 10 and a total of -2 are not.
        if (completed < 0 || total < -1 || (total >= 0 && completed > total)
                || detail.length() > 4096) {
            throw new IllegalArgumentException("Invalid bounded operation progress");
        }
    }
}
