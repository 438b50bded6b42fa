/*
 * Summarizes the bytecode references for one class of external reference: a total occurrence count
 * plus up to 256 distinct sample references in their natural sort order. Flags record truncation
 * and whether externality was fully determined. EMPTY is the zero-count state.
 */
package dev.raltelor.converter.report;

import dev.raltelor.converter.bytecode.BytecodeReference;
import dev.raltelor.converter.bytecode.BytecodeReferenceKind;

import java.util.List;
import java.util.Objects;

/** Bounded evidence for one external reference class. */
public record ReferenceSummary(
    long occurrenceCount,
    List<BytecodeReference> references,
    boolean referencesTruncated,
    boolean externalityComplete) {
  public static final ReferenceSummary EMPTY = new ReferenceSummary(0, List.of(), false, true);

  public ReferenceSummary {
    if (occurrenceCount < 0)
      throw new IllegalArgumentException("occurrenceCount must not be negative");
    Objects.requireNonNull(references, "references");
    if (references.size() > 256)
      throw new IllegalArgumentException("reference sample limit exceeded");
    references =
        references.stream()
            .map(reference -> Objects.requireNonNull(reference, "references must not contain null"))
            .peek(
                reference -> {
                  // Superclass and interface references must carry an empty descriptor; references
                  // of any other kind may have one.
                  if ((reference.kind() == BytecodeReferenceKind.SUPERCLASS
                          || reference.kind() == BytecodeReferenceKind.INTERFACE)
                      && !reference.descriptor().isEmpty())
                    throw new IllegalArgumentException(
                        "hierarchy reference descriptors must be empty in reports");
                })
            .distinct()
            .sorted()
            .toList();
    // The comparison is made after duplicates are removed, so 256 raw samples that collapse to 10
    // need only 10 occurrences.
    if (references.size() > occurrenceCount)
      throw new IllegalArgumentException("reference samples cannot exceed occurrences");
  }
}
