/*
 * Describes the running build by pairing a version, the Minecraft version and the Forge major
 * version with the capability catalog. The derived views, transformationsEnabled and enabledShims,
 * query that catalog by capability type.
 */
package dev.raltelor.runtime;

import java.util.List;
import java.util.Objects;

public record RuntimeDescriptor(
    String runtimeVersion,
    String minecraftVersion,
    int forgeMajor,
    RuntimeCapabilityCatalog capabilityCatalog) {
  public RuntimeDescriptor {
    Objects.requireNonNull(runtimeVersion, "runtimeVersion");
    Objects.requireNonNull(minecraftVersion, "minecraftVersion");
    Objects.requireNonNull(capabilityCatalog, "capabilityCatalog");
  }

  public boolean transformationsEnabled() {
    return capabilityCatalog.hasEnabledCapability(RuntimeCapabilityType.BYTECODE_TRANSFORMATION);
  }

  public List<RuntimeCapability> enabledShims() {
    return capabilityCatalog.enabledCapabilities(RuntimeCapabilityType.LEGACY_API_SHIM);
  }

  public static RuntimeDescriptor current() {
    // getImplementationVersion returns null when the jar manifest lacks an implementation version,
    // and "development" is then used instead.
    String version = RuntimeDescriptor.class.getPackage().getImplementationVersion();
    return new RuntimeDescriptor(
        version == null ? "development" : version,
        "1.20.1",
        47,
        RuntimeCapabilityCatalog.current());
  }
}
