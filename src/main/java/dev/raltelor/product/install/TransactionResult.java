/*
 * Carries the outcome of an install transaction: an overall Status, one EntryResult per artifact,
 * and an optional error. Both compact constructors reject null components, so missing paths and
 * errors are written as Optional.empty() rather than null, and the entries list is copied so
 * callers cannot alter it afterwards.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.service.EngineError;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Outcome of an install transaction and its entries. */
public record TransactionResult(
    Path transaction,
    Status status,
    List<EntryResult> entries,
    Optional<EngineError> error) {
  /**
   * Overall outcome; safeToClose accepts only COMMITTED and RESTORED.
   */
  public enum Status {
    PREPARED,
    COMMITTED,
    PARTIAL,
    RESTORED,
    MANUAL,
    RECOVERY_REQUIRED
  }

  public enum EntryState {
    PREPARED,
    RETIRED,
    INSTALLED,
    RESTORED,
    MANUAL,
    RECOVERY_REQUIRED
  }

  /** Per-artifact result. */
  public record EntryResult(
      int index,
      String modId,
      String version,
      EntryState state,
      Optional<Path> installed,
      String sha256,
      Optional<EngineError> error) {
    /**
     * index is not checked; every reference component must be non-null.
     */
    public EntryResult {
      Objects.requireNonNull(modId);
      Objects.requireNonNull(version);
      Objects.requireNonNull(state);
      installed = Objects.requireNonNull(installed);
      Objects.requireNonNull(sha256);
      error = Objects.requireNonNull(error);
    }
  }

  public TransactionResult {
    Objects.requireNonNull(transaction);
    Objects.requireNonNull(status);
    entries = List.copyOf(entries);
    error = Objects.requireNonNull(error);
  }

  /** True when there is no error and the transaction committed or was restored. */
  public boolean safeToClose() {
    // PREPARED, PARTIAL, MANUAL and RECOVERY_REQUIRED all give false, even with no error.
    return error.isEmpty()
        && (status == Status.COMMITTED || status == Status.RESTORED);
  }
}
