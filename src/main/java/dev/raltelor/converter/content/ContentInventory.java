/*
 * Holds the final tallies for one scanned JAR: non-directory files, entries under assets/ and
 * data/, a namespace summary for each root, and one summary per category that was seen. The
 * compact constructor rejects bad counts and copies the category map into an EnumMap, so lookups
 * and iteration follow enum declaration order whatever map the caller passed. The has* queries and
 * entryCount read only these fields.
 */
package dev.raltelor.converter.content;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable, deterministic inventory of resources and data-pack files in a Minecraft JAR.
 *
 * <p>Directory entries are deliberately ignored: they do not affect runtime behavior and their
 * presence or absence varies across archive tools.
 */
public record ContentInventory(
    long observedFileCount,
    long assetEntryCount,
    long dataPackEntryCount,
    ContentNamespaceSummary assetNamespaces,
    ContentNamespaceSummary dataNamespaces,
    Map<ContentCategory, ContentCategorySummary> categories) {
  public ContentInventory {
    if (observedFileCount < 0L || assetEntryCount < 0L || dataPackEntryCount < 0L) {
      throw new IllegalArgumentException("entry counts must not be negative");
    }
    // Each content count is bounded by the file total on its own; their sum is not compared with
    // it here.
    if (assetEntryCount > observedFileCount || dataPackEntryCount > observedFileCount) {
      throw new IllegalArgumentException("content counts must not exceed observedFileCount");
    }
    assetNamespaces = Objects.requireNonNull(assetNamespaces, "assetNamespaces");
    dataNamespaces = Objects.requireNonNull(dataNamespaces, "dataNamespaces");
    Objects.requireNonNull(categories, "categories");
    // The per-entry null checks run while copying, so a null key or value fails with its own
    // message; the copy also detaches the record from the caller's map.
    var copy = new EnumMap<ContentCategory, ContentCategorySummary>(ContentCategory.class);
    categories.forEach((category, summary) -> copy.put(
        Objects.requireNonNull(category, "categories must not contain a null key"),
        Objects.requireNonNull(summary, "categories must not contain a null value")));
    categories = Collections.unmodifiableMap(copy);
  }

  /**
   * With no categories, entryCount returns 0 and every has* query returns false.
   */
  public static ContentInventory empty() {
    return new ContentInventory(
        0L,
        0L,
        0L,
        ContentNamespaceSummary.EMPTY,
        ContentNamespaceSummary.EMPTY,
        Map.of());
  }

  public boolean hasAssets() {
    return assetEntryCount > 0L;
  }

  public boolean hasDataPack() {
    return dataPackEntryCount > 0L;
  }

  /**
   * The collector fills PACK_METADATA only for an entry named exactly pack.mcmeta at the root; a
   * differently cased name goes to NON_CANONICAL_RESOURCE_PATH instead, so this stays false for
   * it.
   */
  public boolean hasPackMetadata() {
    return entryCount(ContentCategory.PACK_METADATA) > 0L;
  }

  public boolean hasPackIcon() {
    return entryCount(ContentCategory.PACK_ICON) > 0L;
  }

  /**
   * A category that was never recorded has no map entry and reads as 0; a null category throws.
   */
  public long entryCount(ContentCategory category) {
    var summary = categories.get(Objects.requireNonNull(category, "category"));
    return summary == null ? 0L : summary.entryCount();
  }
}
