package dev.raltelor.converter.report;

import java.util.List;
import java.util.Objects;

/** One report finding. Evidence keeps the given order and may hold blank items. */
public record Finding(
    String code, Severity severity, String category, String message, List<String> evidence) {
  public Finding {
    Objects.requireNonNull(code, "code");
    Objects.requireNonNull(severity, "severity");
    Objects.requireNonNull(category, "category");
    Objects.requireNonNull(message, "message");
    evidence = List.copyOf(Objects.requireNonNull(evidence, "evidence"));
  }
}
