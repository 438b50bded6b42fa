/*
 * Validates an install selection when it is built: the admission path and any recovery transaction
 * path must be absolute, normalized and at most 4096 characters, hashes must be 64 lowercase hex
 * characters, and no component may be null.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.service.MappingData;
import dev.raltelor.product.install.RecoveryAction;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Explicit absolute paths and SHA-256 pins for an install, with optional recovery. */
public record PreservedInstallSelection(
    Path admission, String admissionSha256, MappingData data,
    Optional<PreservedInstallSelection.Recovery> recovery) {
  /**
   * A recovery is checked by its own constructor, so an invalid one fails before the enclosing
   * selection is built.
   */
  public record Recovery(
      Path transaction, String planSha256, UUID priorApprovalId,
      RecoveryAction action) {
    public Recovery {
      path(transaction);
      hash(planSha256);
      Objects.requireNonNull(priorApprovalId);
      Objects.requireNonNull(action);
    }
  }

  public PreservedInstallSelection {
    path(admission);
    hash(admissionSha256);
    Objects.requireNonNull(data);
    Objects.requireNonNull(recovery);
    // Only a portable bundle carrying an expected manifest SHA-256 is accepted; any other data
    // kind, or a bundle without that pin, throws.
    if (data.kind() != MappingData.Kind.PORTABLE_BUNDLE
        || data.expectedManifestSha256().isEmpty()) {
      throw new IllegalArgumentException(
          "Explicit reviewed full data and manifest pin required");
    }
  }

  private static void path(Path value) {
    if (value == null || !value.isAbsolute()
        || !value.equals(value.normalize())
        || value.toString().length() > 4096) {
      throw new IllegalArgumentException(
          "Explicit bounded absolute canonical selection required");
    }
  }

  private static void hash(String value) {
    if (value == null || !value.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Exact SHA-256 required");
    }
  }
}
