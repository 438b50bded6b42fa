/*
 * Builds and checks a staging plan that gives every entry of a target jar exactly one owner. An
 * owner is either an operation of the base composition plan, a generated metadata rule, or an
 * allowlisted notice file that is copied unchanged. Both chains of flag overloads funnel into one
 * full method each: metadataRules decides which metadata paths are generated and with which
 * adapter ids, and resolve validates the base graph and its claims and then records a source hash,
 * a target hash and an owner for every target path. After resolve, verify checks that neither byte
 * map has drifted from the recorded hashes, and toTree serializes the plan and its derived
 * metadata operations into a canonical tree.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.composition.CompositionPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Exact private staging plan for generated composition metadata. */
final class CompositionArtifactPlan {
  /**
   * One entry per target path, in sorted path order as built by resolve; the list is an immutable
   * copy, so the plan cannot change after construction.
   */
  private final List<Entry> entries;
  /**
   * The two-operation base plan that resolve validated; it is serialized again in toTree under
   * "baseOperations".
   */
  private final CompositionPlan base;
  /**
   * Generated path to adapter id, exactly as returned by metadataRules for the flags given to
   * resolve; toTree derives one metadata operation from each pair.
   */
  private final Map<String, String> metadataRules;

  /**
   * One planned jar entry: before holds the source hash and is empty when the path is new in the
   * target, after is the target hash, operation is the owning operation id, and adapter is present
   * only when the path is one of the generated metadata rules.
   */
  record Entry(
      String path,
      Optional<String> before,
      String after,
      String operation,
      Optional<String> adapter) {
    /**
     * A TreeMap is used here rather than Map.of because sourceSha256 and adapter may be null,
     * which Map.of rejects; it also keeps the keys sorted.
     */
    Map<String, Object> toTree() {
      Map<String, Object> result = new TreeMap<>();
      result.put("path", path);
      result.put("sourceSha256", before.orElse(null));
      result.put("targetSha256", after);
      result.put("operation", operation);
      // The adapter id is looked up in AdapterCatalog and replaced by its reference tree; paths
      // with no rule keep a null adapter.
      result.put(
          "adapter",
          adapter.map(AdapterCatalog::require).map(AdapterDescriptor::referenceTree).orElse(null));
      // The disposition is derived from the two hashes: no source hash gives GENERATE, an equal
      // hash gives PRESERVE_BYTES, and a different hash gives REWRITE. For example, a pack.mcmeta
      // with source hash h1 and target hash h2 is REWRITE, while a generated adapters.json with no
      // source hash is GENERATE.
      result.put(
          "disposition",
          before.isEmpty()
              ? "GENERATE"
              : before.get().equals(after) ? "PRESERVE_BYTES" : "REWRITE");
      return SimpleContentConverter.canonicalTree(result);
    }
  }

  private CompositionArtifactPlan(
      List<Entry> entries, CompositionPlan base, Map<String, String> metadataRules) {
    // List.copyOf and Map.copyOf both reject null elements, so a null entry, key or value fails
    // here instead of inside a later serialization.
    this.entries = List.copyOf(entries);
    this.base = base;
    this.metadataRules = Map.copyOf(metadataRules);
  }

  /**
   * Each shorter overload fills in the next family flag as false and passes it on, until the chain
   * reaches the eighteen-parameter version that does the work. A call with only modId therefore
   * yields the default composition family.
   */
  static Map<String, String> metadataRules(String modId) {
    return metadataRules(modId, false);
  }

  static Map<String, String> metadataRules(String modId, boolean constructors) {
    return metadataRules(modId, constructors, false);
  }

  /** Metadata rules for one independent candidate family. */
  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy) {
    // Same chaining pattern as the overloads above; any flag omitted by the caller is treated as
    // false.
    return metadataRules(modId, constructors, hierarchy, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults) {
    return metadataRules(modId, constructors, hierarchy, defaults, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, false);
  }

  /**
   * Adding a family means extending every overload in this chain, the full resolve signature, the
   * two adapter ternaries in the full method, the bindings ternary in resolve and the switch in
   * metadataOperation, all in the same flag order.
   */
  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, durable, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable, boolean plainBlock) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, durable, plainBlock, false);
  }

  /** Metadata rules for one independent candidate family. */
  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable, boolean plainBlock, boolean horizontalBlock) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable, boolean plainBlock, boolean horizontalBlock,
      boolean staticShapeBlock) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable, boolean plainBlock, boolean horizontalBlock,
      boolean staticShapeBlock, boolean booleanToggleBlock) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, booleanToggleBlock, false);
  }

  /** Metadata rules for one independent candidate family. */
  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable, boolean plainBlock, boolean horizontalBlock,
      boolean staticShapeBlock, boolean booleanToggleBlock, boolean itemAttributes) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, booleanToggleBlock, itemAttributes, false);
  }

  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable, boolean plainBlock, boolean horizontalBlock,
      boolean staticShapeBlock, boolean booleanToggleBlock, boolean itemAttributes,
      boolean itemAttributeDurability) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, booleanToggleBlock, itemAttributes, itemAttributeDurability,
        false);
  }

  /**
   * Forwards to the final overload with ownedStackRepairUse false.
   */
  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable, boolean plainBlock, boolean horizontalBlock,
      boolean staticShapeBlock, boolean booleanToggleBlock, boolean itemAttributes,
      boolean itemAttributeDurability, boolean ownedStackDamage) {
    return metadataRules(modId, constructors, hierarchy, defaults, receivers, events,
        clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, booleanToggleBlock, itemAttributes, itemAttributeDurability,
        ownedStackDamage, false);
  }

  /** Metadata rules for one independent candidate family. */
  static Map<String, String> metadataRules(
      String modId, boolean constructors, boolean hierarchy, boolean defaults,
      boolean receivers, boolean events, boolean clientConfig, boolean serverConfig,
      boolean suite, boolean durable, boolean plainBlock, boolean horizontalBlock,
      boolean staticShapeBlock, boolean booleanToggleBlock, boolean itemAttributes,
      boolean itemAttributeDurability, boolean ownedStackDamage, boolean ownedStackRepairUse) {
    // Each flag adds one to the sum, and a total above one fails. For example, plainBlock and
    // durable both true give 2 and throw "Independent candidate contracts cannot combine
    // implicitly", while all false give 0 and select the default composition adapters.
    require(
        (ownedStackRepairUse ? 1 : 0)
                + (ownedStackDamage ? 1 : 0)
                + (itemAttributeDurability ? 1 : 0)
                + (itemAttributes ? 1 : 0)
                + (booleanToggleBlock ? 1 : 0)
                + (staticShapeBlock ? 1 : 0)
                + (horizontalBlock ? 1 : 0)
                + (plainBlock ? 1 : 0)
                + (constructors ? 1 : 0)
                + (hierarchy ? 1 : 0)
                + (defaults ? 1 : 0)
                + (receivers ? 1 : 0)
                + (events ? 1 : 0)
                + (clientConfig ? 1 : 0)
                + (serverConfig ? 1 : 0)
                + (suite ? 1 : 0)
                + (durable ? 1 : 0)
            <= 1,
        "Independent candidate contracts cannot combine implicitly");
    // Four paths are fixed for every family. The manifest adapter and the adapters.json adapter
    // follow the single active flag. For example, with modId "abc" and no flag set, the map
    // includes "META-INF/raltelor/abc/adapters.json", mapped to
    // "composition.adapter-bindings.v1".
    TreeMap<String, String> rules = new TreeMap<>(
        Map.of(
            "META-INF/mods.toml",
            "registry.mod-metadata.v1",
            "pack.mcmeta",
            "client.resource-pack.v1",
            "META-INF/MANIFEST.MF",
            ownedStackRepairUse
                ? "item.owned-stack-repair-use-manifest.v1"
                : ownedStackDamage ? "item.owned-stack-damage-manifest.v1"
                    : itemAttributeDurability ? "item.attribute-durability-manifest.v1"
                        : itemAttributes ? "item.attributes-manifest.v1"
                    : booleanToggleBlock ? "block.boolean-toggle-manifest.v1"
                        : staticShapeBlock ? "block.static-shape-manifest.v1"
                    : horizontalBlock ? "block.horizontal-manifest.v1"
                    : plainBlock ? "block.plain-manifest.v1"
                    : durable ? "item.durable-manifest.v1"
                    : suite ? "logic.lifecycle-suite-manifest.v1"
                    : serverConfig ? "logic.server-config-manifest.v1"
                    : clientConfig ? "logic.client-config-manifest.v1"
                    : events ? "logic.event-manifest.v1" :
                              receivers ? "logic.receiver-manifest.v1" :
                              defaults ? "logic.interface-manifest.v1" :
                                  hierarchy ? "logic.hierarchy-manifest.v1" :
                                      constructors ? "logic.constructor-manifest.v1" :
                                          "composition.mod-manifest.v1",
            "META-INF/raltelor/" + modId + "/adapters.json",
            ownedStackRepairUse
                ? "item.owned-stack-repair-use-bindings.v1"
                : ownedStackDamage ? "item.owned-stack-damage-bindings.v1"
                    : itemAttributeDurability ? "item.attribute-durability-bindings.v1"
                        : itemAttributes ? "item.attributes-bindings.v1"
                    : booleanToggleBlock ? "block.boolean-toggle-bindings.v1"
                        : staticShapeBlock ? "block.static-shape-bindings.v1"
                    : horizontalBlock ? "block.horizontal-bindings.v1"
                    : plainBlock ? "block.plain-bindings.v1"
                    : durable ? "item.durable-bindings.v1"
                    : suite ? "logic.lifecycle-suite-bindings.v1"
                    : serverConfig ? "logic.server-config-bindings.v1"
                    : clientConfig ? "logic.client-config-bindings.v1"
                    : events ? "logic.event-bindings.v1" : receivers ? "logic.receiver-bindings.v1" : defaults ? "logic.interface-bindings.v1" : hierarchy ? "logic.hierarchy-bindings.v1" : constructors ? "logic.constructor-bindings.v1" : "composition.adapter-bindings.v1"));
    // Only the four block families add a fifth generated path, the pickaxe mining tag, so block
    // families yield five rules and every other family yields four.
    if (plainBlock || horizontalBlock || staticShapeBlock || booleanToggleBlock) {
      rules.put("data/minecraft/tags/blocks/mineable/pickaxe.json", "world.stone-mining.v1");
    }
    // Map.copyOf returns an immutable map with an unspecified iteration order, which is why toTree
    // sorts the rules again through a TreeMap.
    return Map.copyOf(rules);
  }

  /**
   * Same forwarding chain as metadataRules: each shorter overload passes false for the next flag
   * until the full resolve is reached.
   */
  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId) {
    return resolve(source, target, base, modId, false);
  }

  /**
   * Forwards with hierarchy false; the flag order here must match metadataRules exactly, because
   * the full resolve passes the flags through positionally.
   */
  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors) {
    return resolve(source, target, base, modId, constructors, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy) {
    return resolve(source, target, base, modId, constructors, hierarchy, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, durable, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable,
      boolean plainBlock) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, durable, plainBlock, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable,
      boolean plainBlock,
      boolean horizontalBlock) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable,
      boolean plainBlock,
      boolean horizontalBlock,
      boolean staticShapeBlock) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable,
      boolean plainBlock,
      boolean horizontalBlock,
      boolean staticShapeBlock,
      boolean booleanToggleBlock) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, booleanToggleBlock, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable,
      boolean plainBlock,
      boolean horizontalBlock,
      boolean staticShapeBlock,
      boolean booleanToggleBlock,
      boolean itemAttributes) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, booleanToggleBlock, itemAttributes, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable,
      boolean plainBlock,
      boolean horizontalBlock,
      boolean staticShapeBlock,
      boolean booleanToggleBlock,
      boolean itemAttributes,
      boolean itemAttributeDurability) {
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, booleanToggleBlock, itemAttributes, itemAttributeDurability, false);
  }

  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable,
      boolean plainBlock,
      boolean horizontalBlock,
      boolean staticShapeBlock,
      boolean booleanToggleBlock,
      boolean itemAttributes,
      boolean itemAttributeDurability,
      boolean ownedStackDamage) {
    // Last forwarding overload; it supplies ownedStackRepairUse as false.
    return resolve(source, target, base, modId, constructors, hierarchy, defaults, receivers,
        events, clientConfig, serverConfig, suite, durable, plainBlock, horizontalBlock,
        staticShapeBlock, booleanToggleBlock, itemAttributes, itemAttributeDurability,
        ownedStackDamage, false);
  }

  /** Resolve source and target bytes against owned bodies and generated metadata. */
  static CompositionArtifactPlan resolve(
      Map<String, byte[]> source,
      Map<String, byte[]> target,
      CompositionPlan base,
      String modId,
      boolean constructors,
      boolean hierarchy,
      boolean defaults,
      boolean receivers,
      boolean events,
      boolean clientConfig,
      boolean serverConfig,
      boolean suite,
      boolean durable,
      boolean plainBlock,
      boolean horizontalBlock,
      boolean staticShapeBlock,
      boolean booleanToggleBlock,
      boolean itemAttributes,
      boolean itemAttributeDurability,
      boolean ownedStackDamage,
      boolean ownedStackRepairUse) {
    // The target may hold at most 4,096 entries, and every source path must still exist in the
    // target. For example, a source with "a.txt" and a target without it fails as "source loss",
    // even when every other entry matches.
    require(target.size() <= 4_096 && target.keySet().containsAll(source.keySet()),
        "Entry bound or source loss");
    // Only one base graph is accepted: exactly two operations in this order, owned bodies first
    // and recipe resources second, with the second requiring exactly the first. Any other shape,
    // including the same two operations in reverse order, is rejected.
    require(base.operations().size() == 2
            && base.operations().get(0).id().equals("logic.owned-bodies")
            && base.operations().get(0).kind() == CompositionPlan.Kind.PRESERVE_OWNED_BODIES
            && base.operations().get(1).id().equals("data.recipe-resources")
            && base.operations().get(1).kind()
                == CompositionPlan.Kind.PRESERVE_RECIPE_RESOURCES
            && base.operations().get(1).requires().equals(Set.of("logic.owned-bodies")),
        "Unimplemented base graph");
    // Maps each claimed path to the id of the operation that claimed it. If both operations claim
    // the same path, the later put wins, so the recipe-resources operation would own it.
    Map<String, String> owners = new HashMap<>();
    for (CompositionPlan.Operation operation : base.operations())
      for (CompositionPlan.Claim claim : operation.claims()) {
        // Each claim carries the source hash it was planned against; if the current source bytes
        // hash differently, or the path is gone, the base plan is stale and resolution stops.
        require(source.containsKey(claim.path())
                && hash(source.get(claim.path())).equals(claim.sourceSha256()),
            "Stale source claim: " + claim.path());
        owners.put(claim.path(), operation.id());
      }
    // Computed with the same flags, so the single-family check in metadataRules also guards
    // resolve.
    Map<String, String> rules =
        metadataRules(
            modId,
            constructors,
            hierarchy,
            defaults,
            receivers,
            events,
            clientConfig,
            serverConfig,
            suite,
            durable,
            plainBlock,
            horizontalBlock,
            staticShapeBlock,
            booleanToggleBlock,
            itemAttributes,
            itemAttributeDurability,
            ownedStackDamage,
            ownedStackRepairUse);
    // The mining tag is always generated for block families, so a source that already ships that
    // path is refused rather than overwritten.
    if (plainBlock || horizontalBlock || staticShapeBlock || booleanToggleBlock) {
      require(!source.containsKey("data/minecraft/tags/blocks/mineable/pickaxe.json"),
          "Source cannot predeclare generated mining tag");
    }
    // Every generated path (four or five, depending on the family) must be present in the target,
    // so a target without the adapters.json for modId fails here.
    require(target.keySet().containsAll(rules.keySet()), "Missing generated metadata");
    List<Entry> entries = new ArrayList<>();
    // Iterating a TreeSet of the target keys gives a deterministic path order, so entries and
    // their serialized tree come out the same for the same input.
    for (String path : new TreeSet<>(target.keySet())) {
      OperationControl.checkpoint();
      // The target hash is computed once and reused as the entry's after value and in the claim
      // validation below.
      String after = hash(target.get(path));
      new CompositionPlan.Claim(
          path, after); // constructed only so the Claim constructor validates path and hash
      // A path may be both claimed and a rule path; in that case the claim owner wins, but the
      // adapter is still recorded on the entry.
      String owner = owners.get(path);
      String adapter = rules.get(path);
      // Owned-body paths may change bytes, but recipe-resource paths must be byte-identical
      // between source and target.
      if (owner != null) {
        if (owner.equals("data.recipe-resources"))
          require(Arrays.equals(source.get(path), target.get(path)),
              "Resource mutation: " + path);
      } else if (adapter != null) {
        // Generated metadata is owned by its derived operation id, for example
        // "client.resource-pack.v1" becomes "metadata.pack-format".
        owner = metadataOperation(adapter);
      } else {
        // Anything else must be a preserved notice file. One leading "META-INF/" is stripped, and
        // the rest must have no slash and must match the notice pattern case-insensitively. For
        // example, "META-INF/LICENSE.txt" gives "license.txt" and passes, "docs/README.md" fails
        // on the slash, and "LICENSE" passes; the bytes must also be unchanged from the source.
        String leaf = path.startsWith("META-INF/") ? path.substring("META-INF/".length()) : path;
        require(
            !leaf.contains("/")
                && leaf.toLowerCase(Locale.ROOT)
                    .matches("(?:license|copying|notice|readme|authors)(?:[._-][a-z0-9._-]+)?")
                && source.containsKey(path)
                && Arrays.equals(source.get(path), target.get(path)),
            "Unowned entry: " + path);
        // All passing notice files share this single owner, which toTree uses to decide whether to
        // emit the inert notices operation.
        owner = "inert.notices";
      }
      // A path that is new in the target is allowed only when it is the active family's
      // adapters.json, the mining tag for a block family, or the manifest. So mods.toml and
      // pack.mcmeta may be rewritten but must already exist in the source: a target that adds
      // pack.mcmeta fails with "Unapproved generated entry". The bindings ternary must match the
      // one in metadataRules exactly.
      require(
          source.containsKey(path)
              || adapter != null
                  && adapter.equals(
                      ownedStackRepairUse
                          ? "item.owned-stack-repair-use-bindings.v1"
                          : ownedStackDamage ? "item.owned-stack-damage-bindings.v1"
                              : itemAttributeDurability ? "item.attribute-durability-bindings.v1"
                                  : itemAttributes ? "item.attributes-bindings.v1"
                              : booleanToggleBlock ? "block.boolean-toggle-bindings.v1"
                                  : staticShapeBlock ? "block.static-shape-bindings.v1"
                          : horizontalBlock ? "block.horizontal-bindings.v1"
                          : plainBlock ? "block.plain-bindings.v1"
                          : durable ? "item.durable-bindings.v1"
                          : suite ? "logic.lifecycle-suite-bindings.v1"
                          : serverConfig ? "logic.server-config-bindings.v1"
                          : clientConfig ? "logic.client-config-bindings.v1"
                          : events ? "logic.event-bindings.v1" :
                                   receivers ? "logic.receiver-bindings.v1" : defaults
                               ? "logic.interface-bindings.v1"
                               : hierarchy ? "logic.hierarchy-bindings.v1"
                                   : constructors ? "logic.constructor-bindings.v1"
                                       : "composition.adapter-bindings.v1")
              || ((plainBlock || horizontalBlock || staticShapeBlock || booleanToggleBlock)
                      && "world.stone-mining.v1".equals(adapter))
              || path.equals("META-INF/MANIFEST.MF"),
          "Unapproved generated entry: " + path);
      // The source hash is present only when the source has the path; it uses the same hash
      // function as the target side, so equal bytes yield equal strings and PRESERVE_BYTES in the
      // entry tree.
      entries.add(
          new Entry(
              path,
              Optional.ofNullable(source.get(path)).map(SimpleContentConverter::hash),
              after,
              owner,
              Optional.ofNullable(adapter)));
    }
    // The rules are kept with the plan so that toTree can emit metadata operations without
    // recomputing them from flags.
    return new CompositionArtifactPlan(entries, base, rules);
  }

  /** Verify source immutability and the complete planned jar byte surface. */
  void verify(Map<String, byte[]> source, Map<String, byte[]> target) {
    // Rebuilds the expected key sets from the recorded entries while checking each hash. Any byte
    // change since resolve raises a drift error, and any added or removed path fails the final set
    // comparison.
    Set<String> expectedSource = new TreeSet<>();
    Set<String> expectedTarget = new TreeSet<>();
    for (Entry entry : entries) {
      OperationControl.checkpoint();
      expectedTarget.add(entry.path());
      // Every entry must still exist in the target with its recorded hash, including the generated
      // entries.
      require(
          target.containsKey(entry.path()) && hash(target.get(entry.path())).equals(entry.after()),
          "Target byte drift: " + entry.path());
      // Only entries that had source bytes are expected in the source; generated entries such as
      // adapters.json contribute to the target set alone.
      if (entry.before().isPresent()) {
        expectedSource.add(entry.path());
        require(
            source.containsKey(entry.path())
                && hash(source.get(entry.path())).equals(entry.before().get()),
            "Source byte drift: " + entry.path());
      }
    }
    // Set equality compares elements regardless of the set implementation, so the sorted sets
    // compare directly with the maps' key sets. For example, an extra stray file in either map
    // fails here even though all planned hashes matched.
    require(
        expectedSource.equals(source.keySet()) && expectedTarget.equals(target.keySet()),
        "Complete ownership mismatch");
  }

  /**
   * Serializes the plan. There is one metadata operation per rule, each requiring both base
   * operations, and the mining tag rule gets its own phase, runtime context and preconditions.
   */
  Map<String, Object> toTree() {
    ArrayList<Map<String, Object>> operations = new ArrayList<>();
    // Iterating a sorted copy gives metadata operations in path order, because the stored map's
    // order is unspecified.
    for (Map.Entry<String, String> rule : new TreeMap<>(metadataRules).entrySet()) {
      // Every rule value passes through metadataOperation and AdapterCatalog.require here, so an
      // adapter id without a switch case fails while serializing. The mining tag's first
      // precondition depends on whether the plan is for the static-shape block family, detected by
      // its manifest adapter among the rule values.
      operations.add(
          Map.of(
              "id",
              metadataOperation(rule.getValue()),
              "path",
              rule.getKey(),
              "adapter",
              AdapterCatalog.require(rule.getValue()).referenceTree(),
              "requires",
              List.of("logic.owned-bodies", "data.recipe-resources"),
              "phase",
              "world.stone-mining.v1".equals(rule.getValue())
                  ? "PRIVATE_MINING_RESOURCE_GENERATION"
                  : "PRIVATE_METADATA_SERIALIZATION",
              "thread",
              "BOUNDED_ENGINE_WORKER",
              "runtimeContext",
              "world.stone-mining.v1".equals(rule.getValue())
                  ? "Additive pickaxe eligibility for proven STONE blocks; behavior-affecting target tag, native QA pending"
                  : "Inert native loading metadata; no callbacks, bus or thread rescheduling",
              "preconditions",
              "world.stone-mining.v1".equals(rule.getValue())
                  ? List.of(
                      metadataRules.containsValue("block.static-shape-manifest.v1")
                          ? "Exact static bottom-half geometry with independently requalified STONE defaults"
                          : "Exact native STONE full-cube contract",
                      "No source global tag override",
                      "Regenerated tag bytes match on readback",
                      "Complete byte ownership")
                  : List.of(
                      "Source and target dependency closure",
                      "Exact implemented metadata generators",
                      "Complete byte ownership")));
    }
    // The top-level tree always has publicationAllowed false and the kind
    // PRIVATE_ARTIFACT_PLAN_NOT_AUTHORITY. entryCount is the size of the full entry list, notices
    // included.
    return SimpleContentConverter.canonicalTree(
        Map.of(
            "schemaVersion",
            1,
            "kind",
            "PRIVATE_ARTIFACT_PLAN_NOT_AUTHORITY",
            "baseOperations",
            base.toTree(),
            "metadataOperations",
            operations,
            "entryCount",
            entries.size(),
            "entries",
            entries.stream().map(Entry::toTree).toList(),
            "runtimeVersion",
            "0.1.1-SNAPSHOT",
            "inertOperations",
            entries.stream().anyMatch(entry -> entry.operation().equals("inert.notices"))
                ? List.of(
                    Map.ofEntries(
                        Map.entry("id", "inert.notices"),
                        Map.entry("revision", 1),
                        Map.entry("implementation", "ContentResourceValidator + exact byte preservation"),
                        Map.entry("requires", List.of("data.recipe-resources")),
                        Map.entry("phase", "RESOURCE_PRESERVATION"),
                        Map.entry("thread", "BOUNDED_ENGINE_WORKER"),
                        Map.entry(
                            "runtimeContext",
                            "Inert notices; no executable or resource-pack behavior"),
                        Map.entry(
                            "preconditions",
                            List.of(
                                "Existing allowlisted notice path",
                                "Source and target bytes identical"))))
                : List.of(),
            "publicationAllowed",
            false));
  }

  /**
   * Turns an adapter id into an operation id by prefixing "metadata." to a fixed suffix, for
   * example "world.stone-mining.v1" gives "metadata.stone-mining-tag". Every adapter id that
   * metadataRules can return has a case here.
   */
  private static String metadataOperation(String adapter) {
    return "metadata."
        + switch (adapter) {
          case "registry.mod-metadata.v1" -> "mod-dependencies";
          case "client.resource-pack.v1" -> "pack-format";
          case "composition.mod-manifest.v1" -> "composition-identity";
          case "composition.adapter-bindings.v1" -> "adapter-bindings";
          case "logic.constructor-manifest.v1" -> "constructor-candidate-identity";
          case "logic.constructor-bindings.v1" -> "constructor-adapter-bindings";
          case "logic.hierarchy-manifest.v1" -> "hierarchy-candidate-identity";
          case "logic.hierarchy-bindings.v1" -> "hierarchy-adapter-bindings";
          case "block.plain-manifest.v1" -> "plain-block-candidate-identity";
          case "block.plain-bindings.v1" -> "plain-block-adapter-bindings";
          case "block.boolean-toggle-manifest.v1" -> "boolean-toggle-block-candidate-identity";
          case "block.boolean-toggle-bindings.v1" -> "boolean-toggle-block-adapter-bindings";
          case "block.static-shape-manifest.v1" -> "static-shape-block-candidate-identity";
          case "block.static-shape-bindings.v1" -> "static-shape-block-adapter-bindings";
          case "block.horizontal-manifest.v1" -> "horizontal-block-candidate-identity";
          case "block.horizontal-bindings.v1" -> "horizontal-block-adapter-bindings";
          case "world.stone-mining.v1" -> "stone-mining-tag";
          case "item.owned-stack-repair-use-manifest.v1" -> "owned-stack-repair-use-candidate-identity";
          case "item.owned-stack-repair-use-bindings.v1" -> "owned-stack-repair-use-adapter-bindings";
          case "item.owned-stack-damage-manifest.v1" -> "owned-stack-damage-candidate-identity";
          case "item.owned-stack-damage-bindings.v1" -> "owned-stack-damage-adapter-bindings";
          case "item.attribute-durability-manifest.v1" -> "item-attribute-durability-candidate-identity";
          case "item.attribute-durability-bindings.v1" -> "item-attribute-durability-adapter-bindings";
          case "item.attributes-manifest.v1" -> "item-attribute-candidate-identity";
          case "item.attributes-bindings.v1" -> "item-attribute-adapter-bindings";
          case "item.durable-manifest.v1" -> "durable-item-candidate-identity";
          case "item.durable-bindings.v1" -> "durable-item-adapter-bindings";
          case "logic.lifecycle-suite-manifest.v1" -> "lifecycle-suite-candidate-identity";
          case "logic.lifecycle-suite-bindings.v1" -> "lifecycle-suite-adapter-bindings";
          case "logic.server-config-manifest.v1" -> "server-config-candidate-identity";
          case "logic.server-config-bindings.v1" -> "server-config-adapter-bindings";
          case "logic.client-config-manifest.v1" -> "client-config-candidate-identity";
          case "logic.client-config-bindings.v1" -> "client-config-adapter-bindings";
          case "logic.event-manifest.v1" -> "event-candidate-identity";
          case "logic.event-bindings.v1" -> "event-adapter-bindings";
          case "logic.receiver-manifest.v1" -> "receiver-candidate-identity";
          case "logic.receiver-bindings.v1" -> "receiver-adapter-bindings";
          case "logic.interface-manifest.v1" -> "interface-candidate-identity";
          case "logic.interface-bindings.v1" -> "interface-adapter-bindings";
          // Any other id fails with the same COMPOSITION_ARTIFACT prefix that require uses.
          default -> throw new TransformationException("COMPOSITION_ARTIFACT: Unknown metadata operation");
        };
  }

  /**
   * Delegates to the converter's hash, so claim hashes, entry hashes and verify checks all use one
   * function.
   */
  private static String hash(byte[] bytes) {
    return SimpleContentConverter.hash(bytes);
  }

  /**
   * Every check in this class fails as a TransformationException whose message begins
   * "COMPOSITION_ARTIFACT: " followed by the detail, so callers can tell artifact-plan failures
   * apart by prefix.
   */
  private static void require(boolean condition, String detail) {
    if (!condition) throw new TransformationException("COMPOSITION_ARTIFACT: " + detail);
  }
}
