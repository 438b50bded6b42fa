package dev.raltelor.converter.config;

import java.util.List;
import java.util.Objects;

/** One coremods.json: its declaration count and bounded declarations sorted by name. */
public record CoremodConfigurationSummary(
        String path, boolean parsed, boolean partial, long declaredCoremodCount,
        List<Declaration> coremods, boolean samplesTruncated) {
    public CoremodConfigurationSummary {
        Objects.requireNonNull(path, "path");
        coremods = List.copyOf(coremods);
    }

    /** A coremod name and its script path, null when the value is not a string. */
    public record Declaration(String name, String scriptPath) {
        public Declaration {
            Objects.requireNonNull(name, "name");
        }
    }
}
