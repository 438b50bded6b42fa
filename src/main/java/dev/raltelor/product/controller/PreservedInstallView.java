/*
 * Immutable snapshot of an install review's state, ids, results, receipt and error, which the
 * developer form reads to decide whether a review can be confirmed.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.service.EngineError;
import dev.raltelor.product.install.PreservedAdmissionResult;
import dev.raltelor.product.install.PreservedInstallResult;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

/** GUI presentation of an install review and its outcome. */
public record PreservedInstallView(
    PreservedInstallView.State state, Optional<UUID> reviewId, Optional<UUID> operationId,
    Optional<PreservedAdmissionResult> admission,
    Optional<PreservedInstallResult> result, Optional<Path> receipt,
    Optional<EngineError> error) {
  public enum State {
    DISABLED, IDLE, REVIEWING, REVIEWED, BLOCKED,
    INSTALLING, PENDING_RESTART, RESTORED, FAILED
  }

  public static PreservedInstallView initial(boolean enabled) {
    // An enabled view starts IDLE and a disabled one DISABLED, with every optional empty.
    return new PreservedInstallView(enabled ? State.IDLE : State.DISABLED,
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty());
  }

  public boolean safeToClose() {
    // Closing is reported safe only after PENDING_RESTART or RESTORED with a receipt, no error and
    // a result that itself reports safeToClose; every other state gives false.
    return (state == State.PENDING_RESTART || state == State.RESTORED)
        && receipt.isPresent() && error.isEmpty()
        && result.filter(PreservedInstallResult::safeToClose).isPresent();
  }

  public String activation() {
    return "NOT_OBSERVED";
  }
}
