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
    if (code.isBlank()) throw new IllegalArgumentException("code must not be blank");
    if (category.isBlank()) throw new IllegalArgumentException("category must not be blank");
    if (message.isBlank()) throw new IllegalArgumentException("message must not be blank");
    // List.copyOf rejects null items and keeps the order, which carries meaning for some codes.
    evidence = List.copyOf(Objects.requireNonNull(evidence, "evidence"));
  }
}
