/*
 * Holds an admission path, its expected SHA-256 digest and an approval ID. It rejects a relative
 * or non-normalized path, and any digest that is not exactly 64 lowercase hex characters.
 */
package dev.raltelor.product.install;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/** Explicitly selected admission plus its reviewed SHA-256 pin. */
public record PreservedInstallApproval(Path admission, String admissionSha256, UUID approvalId) {
    public PreservedInstallApproval {
        Objects.requireNonNull(admission); Objects.requireNonNull(approvalId);
        if (!admission.isAbsolute() || !admission.normalize().equals(admission)
                || admissionSha256 == null || !admissionSha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Explicit absolute admission and reviewed SHA-256 required");
        }
    }
}
