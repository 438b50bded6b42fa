/*
 * Pairs an assessment with an unmodifiable copy of its findings, so later changes to the caller's
 * list do not reach it.
 */
package dev.raltelor.converter.policy;

import dev.raltelor.converter.report.Assessment;
import dev.raltelor.converter.report.Finding;

import java.util.List;

public record PolicyResult(Assessment assessment, List<Finding> findings) {
  public PolicyResult {
    findings = List.copyOf(findings);
  }
}
