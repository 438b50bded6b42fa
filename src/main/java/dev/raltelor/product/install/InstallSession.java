package dev.raltelor.product.install;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

/**
 * Host state observed by the caller: loaded mod IDs, loaded mod files and whether a world is open.
 * Callers compare sessions by value, so the sets are copied and later changes to the caller's sets
 * do not alter a captured session.
 */
public record InstallSession(Set<String> loadedModIds, Set<Path> loadedModFiles, boolean worldOpen) {
    public InstallSession {
        loadedModIds = Set.copyOf(Objects.requireNonNull(loadedModIds));
        loadedModFiles = Set.copyOf(Objects.requireNonNull(loadedModFiles));
    }
}
