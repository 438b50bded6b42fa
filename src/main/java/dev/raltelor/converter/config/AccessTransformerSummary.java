package dev.raltelor.converter.config;

import java.util.List;
import java.util.Objects;

/** One access transformer file: its rule count and bounded sorted rule samples. */
public record AccessTransformerSummary(
        String path, boolean parsed, long ruleCount, List<String> normalizedRuleSamples,
        boolean samplesTruncated) {
    public AccessTransformerSummary {
        Objects.requireNonNull(path, "path");
        normalizedRuleSamples = List.copyOf(normalizedRuleSamples);
    }
}
