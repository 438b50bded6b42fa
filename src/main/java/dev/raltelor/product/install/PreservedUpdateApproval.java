package dev.raltelor.product.install;

import java.nio.file.Path;
import java.util.Objects;

/** Explicit replacement approval bound to the predecessor installation and its plan pin. */
public record PreservedUpdateApproval(
        PreservedInstallApproval replacement, Path previousInstallation, String previousPlanSha256) {
    public PreservedUpdateApproval {
        Objects.requireNonNull(replacement);
        // Same rule as the update selection: an absolute, normalized, bounded predecessor path and
        // an exact lowercase SHA-256.
        if (previousInstallation == null || !previousInstallation.isAbsolute()
                || !previousInstallation.equals(previousInstallation.normalize())
                || previousInstallation.toString().length() > 4096
                || previousPlanSha256 == null || !previousPlanSha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Explicit canonical predecessor and SHA-256 required");
        }
    }
}
