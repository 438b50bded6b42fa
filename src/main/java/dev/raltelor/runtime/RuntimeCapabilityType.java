package dev.raltelor.runtime;

/** Kinds of runtime capability. */
public enum RuntimeCapabilityType {
  LEGACY_API_SHIM,
  /**
   * No capability of this type is enabled in the current catalog.
   */
  BYTECODE_TRANSFORMATION
}
