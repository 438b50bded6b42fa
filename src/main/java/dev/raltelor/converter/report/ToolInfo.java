/*
 * Names the writing tool by name, version and policy version, and refuses a null component with
 * NullPointerException.
 */
package dev.raltelor.converter.report;

import java.util.Objects;

/** The tool that wrote a report. */
public record ToolInfo(String name, String version, String policyVersion) {
  public ToolInfo {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(version, "version");
    Objects.requireNonNull(policyVersion, "policyVersion");
  }
}
