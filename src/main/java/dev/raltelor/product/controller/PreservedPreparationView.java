/*
 * Snapshot of a preparation run's state, operation, candidate, admission, reports, progress and
 * error, with a constructor that refuses a READY snapshot unless the run is fully recorded. Its
 * flags never grant installation or closing, and activation returns a fixed string.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.operation.OperationProgress;
import dev.raltelor.converter.service.EngineError;
import dev.raltelor.product.install.PreservedAdmissionResult;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Preparation progress and outcome; never permits installation itself. */
public record PreservedPreparationView(
    PreservedPreparationView.State state, Optional<UUID> operationId,
    Optional<PreservedPreparationRequest.Candidate> candidate,
    Optional<PreservedAdmissionResult> admission, Map<String, Path> reports,
    Optional<OperationProgress> progress, Optional<EngineError> error) {
  public enum State {
    DISABLED, IDLE, ANALYZING, CONVERTING, INSPECTING,
    ADMITTING, WRITING_REPORTS, READY, BLOCKED, FAILED, CANCELLED
  }
  public PreservedPreparationView {
    Objects.requireNonNull(state); Objects.requireNonNull(operationId);
    Objects.requireNonNull(candidate); Objects.requireNonNull(admission);
    Objects.requireNonNull(progress); Objects.requireNonNull(error);
    // Map.copyOf makes an unmodifiable copy and throws NullPointerException on a null map, key or
    // value; the bound of five reports is checked on that copy.
    reports = Map.copyOf(reports);
    if (reports.size() > 5) throw new IllegalArgumentException("Bounded report set required");
    // READY requires an operation id, a candidate, no error, a report under the key "preparation",
    // and an admission in RECORDED_NOT_INSTALLABLE without its own error.
    if (state == State.READY && (operationId.isEmpty() || candidate.isEmpty()
        || error.isPresent() || !reports.containsKey("preparation")
        || admission.filter(a -> a.state() == PreservedAdmissionResult.State.RECORDED_NOT_INSTALLABLE
            && a.error().isEmpty()).isEmpty())) {
      throw new IllegalArgumentException("Readiness requires complete admission and saved reports, never consent");
    }
  }
  public static PreservedPreparationView initial(boolean enabled) {
    return new PreservedPreparationView(enabled ? State.IDLE : State.DISABLED,
        Optional.empty(), Optional.empty(), Optional.empty(), Map.of(),
        Optional.empty(), Optional.empty());
  }
  /**
   * Constant false regardless of state, including READY.
   */
  public boolean installationAllowed() { return false; }
  public boolean safeToClose() { return false; }
  public String activation() { return "NOT_OBSERVED"; }
}
