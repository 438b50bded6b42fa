/*
 * Holds one fixed list of enabled runtime capabilities and answers queries on it by type, while
 * implementedAdapters passes through to AdapterCatalog. The single instance is built once in a
 * static field and shared through current().
 */
package dev.raltelor.runtime;

import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;

import java.util.List;
import java.util.Objects;

/** Capabilities enabled in this runtime build plus the implemented adapters. */
public final class RuntimeCapabilityCatalog {
  public static final int SCHEMA_VERSION = 1;
  public static final String RESOURCE_PATH = "META-INF/raltelor/runtime-capabilities.json";
  /**
   * Only a LEGACY_API_SHIM capability is enabled, so hasEnabledCapability(BYTECODE_TRANSFORMATION)
   * is false.
   */
  private static final RuntimeCapabilityCatalog CURRENT =
      new RuntimeCapabilityCatalog(
          List.of(
              new RuntimeCapability("simple-content-v1", RuntimeCapabilityType.LEGACY_API_SHIM)));
  private final List<RuntimeCapability> enabledCapabilities;

  private RuntimeCapabilityCatalog(List<RuntimeCapability> enabledCapabilities) {
    this.enabledCapabilities = List.copyOf(enabledCapabilities);
  }

  public static RuntimeCapabilityCatalog current() {
    return CURRENT;
  }

  public List<RuntimeCapability> enabledCapabilities() {
    return enabledCapabilities;
  }

  public List<AdapterDescriptor> implementedAdapters() {
    return AdapterCatalog.all();
  }

  /**
   * Returns a new filtered list on each call; with the current catalog, LEGACY_API_SHIM yields one
   * item and BYTECODE_TRANSFORMATION yields none.
   */
  public List<RuntimeCapability> enabledCapabilities(RuntimeCapabilityType type) {
    Objects.requireNonNull(type, "type");
    return enabledCapabilities.stream().filter(capability -> capability.type() == type).toList();
  }

  public boolean hasEnabledCapability(RuntimeCapabilityType type) {
    Objects.requireNonNull(type, "type");
    return enabledCapabilities.stream().anyMatch(capability -> capability.type() == type);
  }
}
