/*
 * Wraps a cohort inspection selection as a planning request and rejects a null source.
 */
package dev.raltelor.converter.service;

import java.util.Objects;

/** Cohort conversion selection. */
public record CohortPlanningRequest(CohortInspectionRequest source) {
    public CohortPlanningRequest {
        Objects.requireNonNull(source);
    }
}
