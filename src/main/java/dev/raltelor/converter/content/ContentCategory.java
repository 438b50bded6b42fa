package dev.raltelor.converter.content;

/** Conservative categories of standard or loader-relevant JAR entries. */
public enum ContentCategory {
  /**
   * Snapshots use EnumMap, so the order of these constants is the order categories appear in
   * reports. Reordering them changes report output.
   */
  PACK_METADATA,
  PACK_ICON,
  ASSET_BLOCKSTATES,
  ASSET_MODELS,
  ASSET_TEXTURES,
  ASSET_LANG,
  ASSET_SOUNDS,
  ASSET_SHADERS,
  ASSET_FONTS,
  ASSET_PARTICLES,
  ASSET_ATLASES,
  ASSET_OTHER,
  DATA_RECIPES,
  DATA_LOOT_TABLES,
  DATA_WORLDGEN,
  DATA_DIMENSIONS,
  DATA_DIMENSION_TYPES,
  DATA_TAGS,
  DATA_ADVANCEMENTS,
  DATA_FUNCTIONS,
  DATA_PREDICATES,
  DATA_ITEM_MODIFIERS,
  DATA_STRUCTURES,
  /**
   * Assigned to data/<namespace>/loot_modifiers/ entries.
   */
  DATA_FORGE_LOOT_MODIFIERS,
  DATA_OTHER,
  /** Forge configuration, registration metadata, and coremod manifests relevant to shims. */
  CONFIGURATION,
  /**
   * Paths that appear intended for canonical resource-pack/data-pack locations but do not match
   * the exact lowercase prefix Minecraft will read at runtime.
   */
  NON_CANONICAL_RESOURCE_PATH
}
