/*
 * Holds one mod's declared id, version and display name, storing nulls as empty strings so
 * MetadataSummary can sort on them.
 */
package dev.raltelor.converter.report;

import java.util.Objects;

public record ModDeclaration(String modId, String version, String displayName) {
  public ModDeclaration {
    modId = Objects.requireNonNullElse(modId, "");
    version = Objects.requireNonNullElse(version, "");
    displayName = Objects.requireNonNullElse(displayName, "");
  }
}
