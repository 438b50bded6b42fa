/*
 * Holds one dependency that one mod's metadata declares on another mod, with null text fields
 * stored as empty strings.
 */
package dev.raltelor.converter.report;

import java.util.Objects;

public record DependencyDeclaration(
    String ownerModId,
    String modId,
    boolean mandatoryDeclared,
    boolean mandatory,
    String versionRange,
    String ordering,
    String side) {
  /**
   * Empty strings keep the sort keys used by MetadataSummary non-null.
   */
  public DependencyDeclaration {
    ownerModId = Objects.requireNonNullElse(ownerModId, "");
    modId = Objects.requireNonNullElse(modId, "");
    versionRange = Objects.requireNonNullElse(versionRange, "");
    ordering = Objects.requireNonNullElse(ordering, "");
    side = Objects.requireNonNullElse(side, "");
  }
}
