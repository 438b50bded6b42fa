/*
 * Records evidence that a mod depends on another library and names where that evidence came from;
 * LegacyAnalysisSummary sorts these by source, identifier and version range.
 */
package dev.raltelor.converter.report;

import java.util.Objects;
import java.util.Set;

/** Conservative dependency evidence for support planning. */
public record ThirdPartyDependency(
    String identifier, String source, boolean mandatory, String versionRange) {
  private static final Set<String> SOURCES =
      Set.of(
          "DECLARED_MOD",
          "INFERRED_PACKAGE",
          "MANIFEST_CLASS_PATH",
          "MANIFEST_CONTAINED_DEPS");

  public ThirdPartyDependency {
    identifier = requireNonBlank(identifier, "identifier");
    source = requireNonBlank(source, "source");
    if (!SOURCES.contains(source))
      throw new IllegalArgumentException("source is not a supported dependency-evidence type");
    // A null range becomes an empty string, so all three sort keys used by LegacyAnalysisSummary
    // are non-null.
    versionRange = Objects.requireNonNullElse(versionRange, "");
  }

  private static String requireNonBlank(String value, String name) {
    Objects.requireNonNull(value, name);
    if (value.isBlank()) throw new IllegalArgumentException(name + " must not be blank");
    return value;
  }
}
