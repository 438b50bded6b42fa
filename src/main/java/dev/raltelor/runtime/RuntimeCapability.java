package dev.raltelor.runtime;

import java.util.Objects;

/** One capability enabled in the runtime, by id and type. */
public record RuntimeCapability(String id, RuntimeCapabilityType type) {
  public RuntimeCapability {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(type, "type");
  }
}
