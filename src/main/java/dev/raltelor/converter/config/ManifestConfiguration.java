package dev.raltelor.converter.config;

import dev.raltelor.converter.report.ManifestSummary;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The allowlisted manifest evidence, kept as a report ManifestSummary, plus the Mixin configuration
 * paths its MixinConfigs attribute declares (sorted, distinct).
 */
public record ManifestConfiguration(ManifestSummary summary, List<String> declaredMixinConfigurationPaths) {
    static final ManifestConfiguration ABSENT = new ManifestConfiguration(ManifestSummary.ABSENT, List.of());

    public ManifestConfiguration {
        Objects.requireNonNull(summary, "summary");
        declaredMixinConfigurationPaths = List.copyOf(declaredMixinConfigurationPaths);
    }

    public boolean present() {
        return summary.present();
    }

    public boolean parsed() {
        return summary.parsed();
    }

    public Map<String, String> attributes() {
        return summary.attributes();
    }

    public boolean valuesTruncated() {
        return summary.valuesTruncated();
    }
}
