/*
 * Carries the mod-loader metadata found in an input: whether it existed and parsed, the loader
 * fields, and the declared mods and dependencies. Both lists are sorted by their text fields.
 * missing() and malformed() give the two unparsed states, both with empty content.
 */
package dev.raltelor.converter.report;

import java.util.List;
import java.util.Objects;

/** Closed metadata evidence included in a report. */
public record MetadataSummary(
    boolean present,
    boolean parsed,
    String modLoader,
    String loaderVersion,
    List<ModDeclaration> mods,
    List<DependencyDeclaration> dependencies) {
  public MetadataSummary {
    modLoader = Objects.requireNonNullElse(modLoader, "");
    loaderVersion = Objects.requireNonNullElse(loaderVersion, "");
    Objects.requireNonNull(mods, "mods");
    // Sort keys are never null because ModDeclaration replaces null fields with empty strings;
    // entries equal on all three keys keep their input order.
    mods =
        mods.stream()
            .map(value -> Objects.requireNonNull(value, "mods must not contain null"))
            .sorted(
                java.util.Comparator.comparing(ModDeclaration::modId)
                    .thenComparing(ModDeclaration::version)
                    .thenComparing(ModDeclaration::displayName))
            .toList();
    Objects.requireNonNull(dependencies, "dependencies");
    dependencies =
        dependencies.stream()
            .map(value -> Objects.requireNonNull(value, "dependencies must not contain null"))
            .sorted(
                java.util.Comparator.comparing(DependencyDeclaration::ownerModId)
                    .thenComparing(DependencyDeclaration::modId)
                    .thenComparing(DependencyDeclaration::versionRange))
            .toList();
  }

  public static MetadataSummary missing() {
    return new MetadataSummary(false, false, "", "", List.of(), List.of());
  }

  public static MetadataSummary malformed() {
    return new MetadataSummary(true, false, "", "", List.of(), List.of());
  }
}
