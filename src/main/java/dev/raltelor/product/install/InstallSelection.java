package dev.raltelor.product.install;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * One converted job selected for installation. An empty replaceTransaction adds the artifact; a
 * present one names the transaction whose managed artifact it replaces. The installer validates
 * the paths and digests itself.
 */
public record InstallSelection(
        Path original,
        String originalSha256,
        Path staged,
        String resultSha256,
        Optional<Path> replaceTransaction) {
    public InstallSelection {
        Objects.requireNonNull(original);
        Objects.requireNonNull(originalSha256);
        Objects.requireNonNull(staged);
        Objects.requireNonNull(resultSha256);
        Objects.requireNonNull(replaceTransaction);
    }
}
