/*
 * Holds the allowlisted attributes read from a JAR manifest, copied into a key-sorted, read-only
 * map, with flags for whether the manifest existed, whether it parsed, and whether values were cut
 * short. The constructor rejects any unlisted key or any value over 4096 characters rather than
 * dropping it, so callers must filter and truncate first.
 */
package dev.raltelor.converter.report;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Bounded allowlisted JAR manifest evidence. */
public record ManifestSummary(
    boolean present, boolean parsed, Map<String, String> attributes, boolean valuesTruncated) {
  public static final int MAX_VALUE_CHARS = 4096;
  public static final java.util.Set<String> ALLOWED_ATTRIBUTES =
      java.util.Set.of(
          "Automatic-Module-Name",
          "Class-Path",
          "ContainedDeps",
          "FMLCorePlugin",
          "FMLCorePluginContainsFMLMod",
          "ForceLoadAsMod",
          "Implementation-Title",
          "Implementation-Version",
          "MixinConfigs",
          "TweakClass");
  public static final ManifestSummary ABSENT =
      new ManifestSummary(false, false, Map.of(), false);

  public ManifestSummary {
    Objects.requireNonNull(attributes, "attributes");
    // The TreeMap orders the keys, so attribute order in reports never depends on the caller's
    // map.
    TreeMap<String, String> copy = new TreeMap<>();
    attributes.forEach(
        (key, value) -> {
          String checkedKey = Objects.requireNonNull(key, "manifest attribute key");
          String checkedValue = Objects.requireNonNull(value, "manifest attribute value");
          if (!ALLOWED_ATTRIBUTES.contains(checkedKey))
            throw new IllegalArgumentException(
                "manifest attribute is not allowlisted: " + checkedKey);
          if (checkedValue.length() > MAX_VALUE_CHARS)
            throw new IllegalArgumentException("manifest attribute value exceeds the report limit");
          copy.put(checkedKey, checkedValue);
        });
    attributes = Collections.unmodifiableMap(copy);
    // Valid states are ABSENT with nothing set, present but unparsed with no attributes, or
    // present and parsed. Attribute checks run first, so an unlisted key fails before these
    // checks.
    if (!present && parsed)
      throw new IllegalArgumentException("an absent manifest cannot be parsed");
    if (!parsed && !attributes.isEmpty())
      throw new IllegalArgumentException("unparsed manifest has no attributes");
    if (!present && valuesTruncated)
      throw new IllegalArgumentException("an absent manifest cannot have truncated values");
  }
}
