/*
 * Sorts JAR entry names, one call at a time, into ContentCategory counts and samples, then freezes
 * them into a ContentInventory. accept routes each non-directory name in a fixed order: exact root
 * pack files, then assets/ and data/ entries (split into namespace and relative path and
 * classified by their first folder), then case-only variants of those roots, miscased loader
 * metadata and class files, and last configuration files. All counters live in one instance with
 * no synchronization; snapshot can be called at any time and does not reset them.
 */
package dev.raltelor.converter.content;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Streaming collector for JAR entry names.
 *
 * <p>The collector keeps aggregate counts and bounded per-category samples rather than every entry
 * name; distinct namespaces are retained so that they can be counted.
 */
public final class ContentInventoryCollector implements Consumer<String> {
  /**
   * Caps both the per-category sample lists and the namespace sample lists.
   */
  public static final int DEFAULT_SAMPLE_LIMIT = 16;
  public static final int MAX_SAMPLE_LIMIT = 256;

  /**
   * Namespaces allow lowercase letters, digits, underscore, dot and hyphen; resource paths
   * additionally allow slash.
   */
  private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
  private static final Pattern VALID_RESOURCE_PATH = Pattern.compile("[a-z0-9/._-]+");

  private final int sampleLimit;
  /**
   * Filled lazily by record, so a category with no entries is absent from the snapshot rather than
   * present with a zero count.
   */
  private final Map<ContentCategory, MutableCategory> categories =
      new EnumMap<>(ContentCategory.class);
  /**
   * These keep every distinct namespace for an exact count; sampleLimit only trims the snapshot
   * samples.
   */
  private final MutableNamespaces assetNamespaces;
  private final MutableNamespaces dataNamespaces;
  /**
   * Counts every non-directory entry, including ones that land in no category.
   */
  private long observedFileCount;
  private long assetEntryCount;
  private long dataPackEntryCount;

  public ContentInventoryCollector() {
    this(DEFAULT_SAMPLE_LIMIT);
  }

  public ContentInventoryCollector(int sampleLimit) {
    if (sampleLimit < 1 || sampleLimit > MAX_SAMPLE_LIMIT) {
      throw new IllegalArgumentException(
          "sampleLimit must be between 1 and " + MAX_SAMPLE_LIMIT);
    }
    this.sampleLimit = sampleLimit;
    this.assetNamespaces = new MutableNamespaces(sampleLimit);
    this.dataNamespaces = new MutableNamespaces(sampleLimit);
  }

  /** Records one JAR entry name. Directory entries are ignored. */
  @Override
  public void accept(String entryName) {
    Objects.requireNonNull(entryName, "entryName");
    if (entryName.isBlank()) {
      throw new IllegalArgumentException("entryName must not be blank");
    }
    // Directories are skipped before counting, so a name like assets/minecraft/ adds nothing
    // anywhere.
    if (entryName.endsWith("/")) {
      return;
    }
    // addExact throws ArithmeticException instead of wrapping to a negative count.
    observedFileCount = Math.addExact(observedFileCount, 1L);

    // Exact, case-sensitive matches are tried first; assets/ and data/ below are case-sensitive
    // prefixes too, so Assets/x only reaches the lowercase check.
    if (entryName.equals("pack.mcmeta")) {
      record(ContentCategory.PACK_METADATA, entryName);
      return;
    }
    if (entryName.equals("pack.png")) {
      record(ContentCategory.PACK_ICON, entryName);
      return;
    }
    if (entryName.startsWith("assets/")) {
      recordPackEntry(entryName, "assets/", true);
      return;
    }
    if (entryName.startsWith("data/")) {
      recordPackEntry(entryName, "data/", false);
      return;
    }

    // The lowercase form is used only to detect near-misses; samples always keep the original
    // name. Locale.ROOT keeps case mapping independent of the default locale.
    var lower = entryName.toLowerCase(Locale.ROOT);
    // For example Pack.png or DATA/x/y.json goes to NON_CANONICAL_RESOURCE_PATH alone and is not
    // counted as an asset or data entry.
    if (lower.equals("pack.mcmeta") || lower.equals("pack.png")
        || lower.startsWith("assets/") || lower.startsWith("data/")) {
      record(ContentCategory.NON_CANONICAL_RESOURCE_PATH, entryName);
      return;
    }
    // A miscased loader file such as meta-inf/mods.toml is recorded in two categories, so category
    // counts can add up to more than observedFileCount.
    if (isNonCanonicalLoaderPath(entryName, lower)) {
      record(ContentCategory.CONFIGURATION, entryName);
      record(ContentCategory.NON_CANONICAL_RESOURCE_PATH, entryName);
      return;
    }
    // Foo.CLASS is flagged here, while Foo.class falls through to the configuration test.
    if (lower.endsWith(".class") && !entryName.endsWith(".class")) {
      record(ContentCategory.NON_CANONICAL_RESOURCE_PATH, entryName);
      return;
    }
    // Entries matching nothing are only reflected in observedFileCount.
    if (isRelevantConfiguration(entryName, lower)) {
      record(ContentCategory.CONFIGURATION, entryName);
    }
  }

  /** Returns an immutable snapshot with categories in enum declaration order. */
  public ContentInventory snapshot() {
    // Each category snapshot copies its samples, so later accept calls leave the returned
    // inventory unchanged.
    var frozen = new EnumMap<ContentCategory, ContentCategorySummary>(ContentCategory.class);
    categories.forEach((category, value) -> frozen.put(category, value.snapshot()));
    return new ContentInventory(
        observedFileCount,
        assetEntryCount,
        dataPackEntryCount,
        assetNamespaces.snapshot(),
        dataNamespaces.snapshot(),
        frozen);
  }

  /** Convenience entry point for callers that already have a bounded list of entry names. */
  public static ContentInventory inventory(Iterable<String> entryNames) {
    // Uses DEFAULT_SAMPLE_LIMIT; a null or blank element stops the scan with the exception accept
    // throws.
    Objects.requireNonNull(entryNames, "entryNames");
    var collector = new ContentInventoryCollector();
    for (String entryName : entryNames) {
      collector.accept(entryName);
    }
    return collector.snapshot();
  }

  private void recordPackEntry(String entryName, String root, boolean asset) {
    String remainder = entryName.substring(root.length());
    int separator = remainder.indexOf('/');
    // A name with no namespace folder, such as assets/pack.png (no slash in the remainder) or
    // assets//x (empty namespace), is flagged and not counted as an asset or data entry.
    if (separator <= 0 || separator == remainder.length() - 1) {
      record(ContentCategory.NON_CANONICAL_RESOURCE_PATH, entryName);
      return;
    }

    // For assets/minecraft/textures/block/stone.png this gives namespace minecraft and relative
    // path textures/block/stone.png, which classifies as ASSET_TEXTURES.
    String namespace = remainder.substring(0, separator);
    String relativePath = remainder.substring(separator + 1);
    if (asset) {
      assetEntryCount = Math.addExact(assetEntryCount, 1L);
      assetNamespaces.record(namespace);
      record(classifyAsset(relativePath), entryName);
    } else {
      dataPackEntryCount = Math.addExact(dataPackEntryCount, 1L);
      dataNamespaces.record(namespace);
      record(classifyData(relativePath), entryName);
    }
    // Validity is checked after classifying, so assets/MyMod/textures/a.png counts in
    // ASSET_TEXTURES, adds MyMod to the namespaces as written, and is also flagged as
    // non-canonical.
    if (!VALID_NAMESPACE.matcher(namespace).matches()
        || !VALID_RESOURCE_PATH.matcher(relativePath).matches()) {
      record(ContentCategory.NON_CANONICAL_RESOURCE_PATH, entryName);
    }
  }

  /**
   * Only the first folder under the namespace matters; font and fonts both map to ASSET_FONTS, and
   * a file directly under the namespace is ASSET_OTHER unless it is exactly sounds.json.
   */
  private static ContentCategory classifyAsset(String relativePath) {
    return switch (firstSegment(relativePath)) {
      case "blockstates" -> ContentCategory.ASSET_BLOCKSTATES;
      case "models" -> ContentCategory.ASSET_MODELS;
      case "textures" -> ContentCategory.ASSET_TEXTURES;
      case "lang" -> ContentCategory.ASSET_LANG;
      case "sounds" -> ContentCategory.ASSET_SOUNDS;
      case "shaders" -> ContentCategory.ASSET_SHADERS;
      case "font", "fonts" -> ContentCategory.ASSET_FONTS;
      case "particles" -> ContentCategory.ASSET_PARTICLES;
      case "atlases" -> ContentCategory.ASSET_ATLASES;
      default -> relativePath.equals("sounds.json")
          ? ContentCategory.ASSET_SOUNDS
          : ContentCategory.ASSET_OTHER;
    };
  }

  /**
   * Folder names must match exactly, so recipe/x.json (singular) lands in DATA_OTHER.
   */
  private static ContentCategory classifyData(String relativePath) {
    return switch (firstSegment(relativePath)) {
      case "recipes" -> ContentCategory.DATA_RECIPES;
      case "loot_tables" -> ContentCategory.DATA_LOOT_TABLES;
      case "worldgen" -> ContentCategory.DATA_WORLDGEN;
      case "dimension" -> ContentCategory.DATA_DIMENSIONS;
      case "dimension_type" -> ContentCategory.DATA_DIMENSION_TYPES;
      case "tags" -> ContentCategory.DATA_TAGS;
      case "advancements" -> ContentCategory.DATA_ADVANCEMENTS;
      case "functions" -> ContentCategory.DATA_FUNCTIONS;
      case "predicates" -> ContentCategory.DATA_PREDICATES;
      case "item_modifiers" -> ContentCategory.DATA_ITEM_MODIFIERS;
      case "structures" -> ContentCategory.DATA_STRUCTURES;
      case "loot_modifiers" -> ContentCategory.DATA_FORGE_LOOT_MODIFIERS;
      default -> ContentCategory.DATA_OTHER;
    };
  }

  /**
   * Without a slash the whole path is returned, which is how namespace-root files reach the
   * default branches.
   */
  private static String firstSegment(String relativePath) {
    int separator = relativePath.indexOf('/');
    return separator < 0 ? relativePath : relativePath.substring(0, separator);
  }

  /**
   * Accepts fixed config folders and META-INF files, mixin configs named *.mixins.json or
   * mixins.*.json at any depth, and .toml/.cfg/.properties/.yaml/.yml files either at the root or
   * directly in META-INF.
   */
  private static boolean isRelevantConfiguration(String entryName, String lower) {
    if (lower.startsWith("config/") || lower.startsWith("defaultconfigs/")
        || lower.equals("meta-inf/mods.toml")
        || lower.equals("meta-inf/accesstransformer.cfg")
        || lower.equals("meta-inf/coremods.json")) {
      return true;
    }
    int separator = lower.lastIndexOf('/');
    String fileName = separator < 0 ? lower : lower.substring(separator + 1);
    if (fileName.endsWith(".mixins.json")
        || fileName.startsWith("mixins.") && fileName.endsWith(".json")) {
      return true;
    }
    boolean rootLevel = separator < 0;
    // The last slash sits right after meta-inf only for a direct child: META-INF/foo.toml matches,
    // META-INF/sub/foo.toml does not.
    boolean metadataLevel = lower.startsWith("meta-inf/") && separator == "meta-inf".length();
    return (rootLevel || metadataLevel)
        && (fileName.endsWith(".toml") || fileName.endsWith(".cfg")
            || fileName.endsWith(".properties") || fileName.endsWith(".yaml")
            || fileName.endsWith(".yml"));
  }

  /**
   * True when a name equals a known loader file ignoring case but differs in case from the
   * expected spelling; for the services and versions folders only the folder prefix has to match
   * in case, so META-INF/services/Foo returns false.
   */
  private static boolean isNonCanonicalLoaderPath(String entryName, String lower) {
    return lower.equals("meta-inf/manifest.mf") && !entryName.equals("META-INF/MANIFEST.MF")
        || lower.equals("meta-inf/mods.toml") && !entryName.equals("META-INF/mods.toml")
        || lower.equals("meta-inf/accesstransformer.cfg")
            && !entryName.equals("META-INF/accesstransformer.cfg")
        || lower.equals("meta-inf/coremods.json") && !entryName.equals("META-INF/coremods.json")
        || lower.equals("meta-inf/services/cpw.mods.modlauncher.api.itransformationservice")
            && !entryName.equals(
                "META-INF/services/cpw.mods.modlauncher.api.ITransformationService")
        || lower.startsWith("meta-inf/services/") && !entryName.startsWith("META-INF/services/")
        || lower.startsWith("meta-inf/versions/")
            && !entryName.startsWith("META-INF/versions/")
        || lower.equals("module-info.class") && !entryName.equals("module-info.class");
  }

  private void record(ContentCategory category, String entryName) {
    categories.computeIfAbsent(category, ignored -> new MutableCategory(sampleLimit))
        .record(entryName);
  }

  private static final class MutableCategory {
    private final int sampleLimit;
    private final TreeSet<String> samples = new TreeSet<>();
    private long entryCount;

    private MutableCategory(int sampleLimit) {
      this.sampleLimit = sampleLimit;
    }

    /**
     * Keeps the sampleLimit smallest names in String order by adding and then dropping the
     * largest; with limit 2 and inputs a, c, b the set ends as a, b. A repeated name increments
     * entryCount but adds no sample, so the summary reports truncation for it.
     */
    private void record(String entryName) {
      entryCount = Math.addExact(entryCount, 1L);
      samples.add(entryName);
      if (samples.size() > sampleLimit) {
        samples.pollLast();
      }
    }

    private ContentCategorySummary snapshot() {
      return new ContentCategorySummary(
          entryCount,
          Collections.unmodifiableList(samples.stream().toList()),
          entryCount > samples.size());
    }
  }

  private static final class MutableNamespaces {
    private final int sampleLimit;
    /**
     * Unbounded, so the namespace count stays exact however many namespaces appear.
     */
    private final java.util.Set<String> namespaces = new TreeSet<>();

    private MutableNamespaces(int sampleLimit) {
      this.sampleLimit = sampleLimit;
    }

    private void record(String namespace) {
      namespaces.add(namespace);
    }

    /**
     * With limit 16 and 20 namespaces this reports count 20, the 16 alphabetically first names,
     * and truncated true.
     */
    private ContentNamespaceSummary snapshot() {
      return new ContentNamespaceSummary(
          namespaces.size(),
          namespaces.stream().limit(sampleLimit).toList(),
          namespaces.size() > sampleLimit);
    }
  }
}
