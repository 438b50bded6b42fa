/*
 * Groups the four statuses of one assessment: analysis outcome, source profile, conversion status
 * and execution status, rejecting any null component.
 */
package dev.raltelor.converter.report;

import java.util.Objects;

public record Assessment(
    AnalysisStatus analysisStatus,
    SourceProfile sourceProfile,
    ConversionStatus conversionStatus,
    ExecutionStatus executionStatus) {
  public Assessment {
    Objects.requireNonNull(analysisStatus, "analysisStatus");
    Objects.requireNonNull(sourceProfile, "sourceProfile");
    Objects.requireNonNull(conversionStatus, "conversionStatus");
    Objects.requireNonNull(executionStatus, "executionStatus");
  }
}
