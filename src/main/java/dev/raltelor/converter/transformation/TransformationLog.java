/*
 * Keeps an ordered journal of verified bytecode and resource changes made during conversion and
 * renders it as a nested map tree. Each entry is checked as it is added, and the journal as a
 * whole is capped in size. Each entry's sequence number is its one-based position. toTree renders
 * every entry through Entry.toTree, which looks up its adapter's reference tree again at render
 * time.
 */
package dev.raltelor.converter.transformation;

import dev.raltelor.converter.mapping.MappingConfidence;
import dev.raltelor.runtime.compat.AdapterCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Conversion change log; entries are only handed out as copies. */
public final class TransformationLog {

  /**
   * Once the journal holds this many entries, the next distinct change makes add throw instead of
   * being dropped.
   */
  public static final int MAX_ENTRIES = 100_000;

  public enum Kind {
    CLASS_REMAP,
    METHOD_REMAP,
    FIELD_REMAP,
    DESCRIPTOR_REMAP,
    ADAPTER_CALL,
    RESOURCE_REWRITE
  }

  public record Entry(
      int sequence,
      Kind kind,
      String location,
      String before,
      String after,
      String rule,
      MappingConfidence confidence,
      String reason,
      String adapterId) {
    /**
     * Map.of rejects null keys and values, so every component must be non-null here. The adapter
     * id is resolved again through AdapterCatalog.require, so rendering depends on the catalog
     * still knowing that id.
     */
    public Map<String, Object> toTree() {
      return Map.of(
          "sequence",
          sequence,
          "kind",
          kind.name(),
          "location",
          location,
          "before",
          before,
          "after",
          after,
          "rule",
          rule,
          "confidence",
          confidence.name(),
          "reason",
          reason,
          "adapter",
          AdapterCatalog.require(adapterId).referenceTree());
    }
  }

  private final List<Entry> entries = new ArrayList<>();

  /**
   * Appends a verified change. Unverified confidence, unknown adapters, blank or oversized values
   * fail closed; changes where before equals after are skipped.
   */
  public void add(
      Kind kind,
      String location,
      String before,
      String after,
      String rule,
      MappingConfidence confidence,
      String reason,
      String adapterId) {
    Objects.requireNonNull(kind, "kind");
    // Any confidence other than VERIFIED, including null, is refused before anything else is
    // checked.
    if (confidence != MappingConfidence.VERIFIED) {
      throw new TransformationException(
          "Only semantically VERIFIED transformations may be journaled/applied");
    }
    AdapterCatalog.require(adapterId);
    // List.of rejects null elements, so a null text value throws NullPointerException here. Each
    // value may be at most 8192 characters.
    for (String text : List.of(location, before, after, rule, reason)) {
      if (text.isBlank() || text.length() > 8192) {
        throw new TransformationException("Transformation log values must be nonblank and bounded");
      }
    }
    // The no-op check comes after validation, so invalid input throws even when before equals
    // after. Skipped changes consume no sequence number.
    if (before.equals(after)) {
      return;
    }
    if (entries.size() >= MAX_ENTRIES) {
      throw new TransformationException("Transformation log limit exceeded; no changes omitted");
    }
    // The sequence is the size before adding plus one: the first entry gets 1, the second 2, with
    // no gaps left by skipped no-ops.
    entries.add(
        new Entry(
            entries.size() + 1,
            kind,
            location,
            before,
            after,
            rule,
            confidence,
            reason,
            adapterId));
  }

  public List<Entry> entries() {
    return List.copyOf(entries);
  }

  /**
   * The schema version is fixed at 1, and entries are listed in insertion order.
   */
  public Map<String, Object> toTree() {
    return Map.of(
        "schemaVersion",
        1,
        "entryCount",
        entries.size(),
        "entries",
        entries.stream().map(Entry::toTree).toList());
  }
}
