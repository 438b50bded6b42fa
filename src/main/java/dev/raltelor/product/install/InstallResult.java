package dev.raltelor.product.install;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/** Read-only observation of one legacy V1 add-only transaction and its installed file. */
record InstallResult(Path transaction, Path installed, String sha256, List<String> modIds) {
    InstallResult {
        Objects.requireNonNull(transaction);
        Objects.requireNonNull(installed);
        Objects.requireNonNull(sha256);
        modIds = List.copyOf(modIds);
    }
}
