/*
 * Holds the state of a mapping-data review, with an optional review result and an optional error.
 * The constructor ties the presence of the review to the REVIEWED status, and initial supplies the
 * empty NOT_REQUESTED starting value.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.MappingDataReview;

import java.util.Objects;
import java.util.Optional;

public record MappingDataView(Status status,
                              Optional<MappingDataReview> review,
                              Optional<EngineError> error) {
    public enum Status { NOT_REQUESTED, RUNNING, REVIEWED, FAILED, CANCELLED }
    public MappingDataView {
        Objects.requireNonNull(status);
        Objects.requireNonNull(review);
        Objects.requireNonNull(error);
        // For example, REVIEWED with an empty review throws, and so does FAILED with a review; the
        // error is not tied to any status.
        if (review.isPresent() != (status == Status.REVIEWED)) {
            throw new IllegalArgumentException("Only a completed data review has a value");
        }
    }
    public static MappingDataView initial() {
        return new MappingDataView(Status.NOT_REQUESTED, Optional.empty(), Optional.empty());
    }
}
