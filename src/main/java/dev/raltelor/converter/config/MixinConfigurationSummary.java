package dev.raltelor.converter.config;

import java.util.List;
import java.util.Objects;

/**
 * One Mixin configuration. The string fields are null when absent; the lists are bounded sorted
 * samples and the counts give the full declared array sizes.
 */
public record MixinConfigurationSummary(
        String path,
        boolean parsed,
        boolean partial,
        String mixinPackage,
        String plugin,
        String compatibilityLevel,
        Boolean required,
        List<String> mixins,
        List<String> client,
        List<String> server,
        int declaredMixinCount,
        int declaredClientCount,
        int declaredServerCount,
        boolean samplesTruncated) {
    public MixinConfigurationSummary {
        Objects.requireNonNull(path, "path");
        mixins = List.copyOf(mixins);
        client = List.copyOf(client);
        server = List.copyOf(server);
    }
}
