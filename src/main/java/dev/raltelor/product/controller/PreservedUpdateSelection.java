/*
 * Pairs a validated replacement install selection with the previous installation's path and plan
 * hash; the constructor rejects a null replacement, a relative, non-normalized or
 * over-4096-character path, or a hash that is not 64 lowercase hex characters.
 */
package dev.raltelor.product.controller;

import java.nio.file.Path;
import java.util.Objects;

/** Replacement selection plus the exact previous installation and its plan hash. */
public record PreservedUpdateSelection(
    PreservedInstallSelection replacement, Path previousInstallation,
    String previousPlanSha256) {
  public PreservedUpdateSelection {
    Objects.requireNonNull(replacement);
    if (previousInstallation == null || !previousInstallation.isAbsolute()
        || !previousInstallation.equals(previousInstallation.normalize())
        || previousInstallation.toString().length() > 4096
        || previousPlanSha256 == null
        || !previousPlanSha256.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException(
          "Explicit bounded canonical predecessor and SHA-256 required");
    }
  }
}
