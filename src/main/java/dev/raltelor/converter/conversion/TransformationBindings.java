/*
 * Builds, for each supported conversion, a fixed list of runtime adapter descriptors by passing
 * every adapter ID through AdapterCatalog.require. Most factories take their IDs from an artifact
 * adapter's requiredAdapters(). The network, logic, lifecycle and food factories list their IDs
 * inline. forPlan first checks a ContentPlan against size and property limits, then asks
 * AdapterSelection for IDs based on what the plan contains. An instance then answers lookups by ID
 * and renders the same list as a binding tree and as a per-adapter report, both in the list's
 * order.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.AdapterDescriptor;
import dev.raltelor.runtime.compat.AdapterSelection;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import dev.raltelor.runtime.compat.logic.BooleanToggleBlockArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ClientConfigArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ComposedArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ConstructorArtifactAdapter;
import dev.raltelor.runtime.compat.logic.DurableItemArtifactAdapter;
import dev.raltelor.runtime.compat.logic.EventArtifactAdapter;
import dev.raltelor.runtime.compat.logic.HierarchyArtifactAdapter;
import dev.raltelor.runtime.compat.logic.HorizontalBlockArtifactAdapter;
import dev.raltelor.runtime.compat.logic.InterfaceArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ItemAttributeArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ItemAttributeDurabilityArtifactAdapter;
import dev.raltelor.runtime.compat.logic.LifecycleSuiteAdapter;
import dev.raltelor.runtime.compat.logic.OwnedStackDamageArtifactAdapter;
import dev.raltelor.runtime.compat.logic.OwnedStackRepairUseArtifactAdapter;
import dev.raltelor.runtime.compat.logic.PlainBlockArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ReceiverArtifactAdapter;
import dev.raltelor.runtime.compat.logic.ServerConfigArtifactAdapter;
import dev.raltelor.runtime.compat.logic.StaticShapeBlockArtifactAdapter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Names the exact runtime adapters required by the emitted structural graph. */
public final class TransformationBindings {
    /**
     * Descriptors in the order their IDs were listed; List.copyOf gives an unmodifiable copy, so
     * later changes to the caller's list do not reach it.
     */
    private final List<AdapterDescriptor> adapters;
    /**
     * Private, so instances come only from the static factories below, each of which has already
     * resolved its IDs through the catalog.
     */
    private TransformationBindings(List<AdapterDescriptor> adapters) { this.adapters = List.copyOf(adapters); }

    /**
     * Each delegating factory keeps the order of the adapter's requiredAdapters() list; toList
     * preserves stream order.
     */
    public static TransformationBindings forOwnedHierarchy() {
        return new TransformationBindings(HierarchyArtifactAdapter.requiredAdapters().stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forOwnedConstructors() {
        return new TransformationBindings(ConstructorArtifactAdapter.requiredAdapters().stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forComposition() {
        return new TransformationBindings(ComposedArtifactAdapter.requiredAdapters().stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forNetwork() {
        // Inline ID list; the order written here is the order bindingTree and report emit.
        return new TransformationBindings(List.of(
                "network.snapshot-contracts.v1",
                "network.snapshot-manifest.v1",
                "network.snapshot-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1").stream().map(AdapterCatalog::require).toList());
    }

    /**
     * Shares its last two IDs with forNetwork but uses the logic contract, manifest and binding
     * adapters in place of the network snapshot ones.
     */
    public static TransformationBindings forLogic() {
        return new TransformationBindings(List.of(
                "logic.symbol-contracts.v1",
                "logic.mod-manifest.v1",
                "logic.adapter-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1").stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forOwnedInterfaceDefaults() {
        return new TransformationBindings(InterfaceArtifactAdapter.requiredAdapters().stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forLifecycle() {
        // Keeps logic.symbol-contracts.v1 from forLogic and uses lifecycle-specific contract,
        // manifest and binding adapters.
        return new TransformationBindings(List.of(
                "logic.symbol-contracts.v1",
                "logic.lifecycle-contracts.v1",
                "logic.lifecycle-manifest.v1",
                "logic.lifecycle-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1").stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forBooleanToggleBlock() {
        return new TransformationBindings(BooleanToggleBlockArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forStaticShapeBlock() {
        return new TransformationBindings(StaticShapeBlockArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forHorizontalBlock() {
        return new TransformationBindings(HorizontalBlockArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forPlainBlock() {
        return new TransformationBindings(PlainBlockArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forItemAttributes() {
        return new TransformationBindings(ItemAttributeArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forItemAttributeDurability() {
        return new TransformationBindings(ItemAttributeDurabilityArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forOwnedStackRepairUse() {
        return new TransformationBindings(OwnedStackRepairUseArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forOwnedStackDamage() {
        return new TransformationBindings(OwnedStackDamageArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forDurableItem() {
        return new TransformationBindings(DurableItemArtifactAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forLifecycleSuite() {
        return new TransformationBindings(LifecycleSuiteAdapter.requiredAdapters().stream()
                .map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forServerConfig() {
        return new TransformationBindings(
                ServerConfigArtifactAdapter.requiredAdapters().stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forClientConfig() {
        return new TransformationBindings(
                ClientConfigArtifactAdapter.requiredAdapters().stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forEventPriority() {
        return new TransformationBindings(
                EventArtifactAdapter.requiredAdapters().stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forOwnedReceiverHandles() {
        return new TransformationBindings(
                ReceiverArtifactAdapter.requiredAdapters().stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forFood() {
        // Same shape as forLifecycle, with the symbol contracts followed by three food-specific
        // adapters and the shared metadata and resource-pack adapters.
        return new TransformationBindings(List.of(
                "logic.symbol-contracts.v1",
                "item.food-properties.v1",
                "item.food-manifest.v1",
                "item.food-bindings.v1",
                "registry.mod-metadata.v1",
                "client.resource-pack.v1").stream().map(AdapterCatalog::require).toList());
    }

    public static TransformationBindings forPlan(ContentPlan plan) {
        // Each category is capped at 1024 and the total at 2048, so 1024 items, 1024 blocks and 1
        // sound (2049) fail even though no single category is over. Because of short-circuiting,
        // the sum is only computed once every size is at most 1024, so it cannot overflow.
        if (plan.items().size() > 1024 || plan.blocks().size() > 1024 || plan.sounds().size() > 1024
                || plan.items().size() + plan.blocks().size() + plan.sounds().size() > 2048) {
            throw new UnsupportedCompatibilityException("Plan exceeds the runtime's validated array/definition bounds");
        }
        // Every item must pass before any adapter is chosen, so one unsupported item rejects the
        // whole plan.
        for (ContentPlan.ItemDefinition item : plan.items()) {
            var p = item.properties();
            // Accepts only stack sizes 1 to 64, durability 0, not fire resistant and rarity
            // exactly "COMMON". The constant-first equals makes a null rarity fail the check
            // instead of throwing.
            if (p.stackSize() < 1 || p.stackSize() > 64 || p.durability() != 0 || p.fireResistant()
                    || !"COMMON".equals(p.rarity())) {
                throw new UnsupportedCompatibilityException("No fixture-backed adapter for these item properties: " + item.name());
            }
            // A null creative tab means no tab and is allowed; any other value must be MISC or
            // BUILDING_BLOCKS.
            if (p.creativeTab() != null && !Set.of("MISC", "BUILDING_BLOCKS").contains(p.creativeTab())) {
                throw new UnsupportedCompatibilityException("No fixture-backed creative category adapter: " + p.creativeTab());
            }
        }
        for (ContentPlan.BlockDefinition block : plan.blocks()) {
            var p = block.properties();
            // Blocks must use STONE for both material and sound, must not require the correct
            // tool, and must keep occlusion.
            if (!"STONE".equals(p.material()) || !"STONE".equals(p.sound()) || p.requiresCorrectTool() || p.noOcclusion()) {
                throw new UnsupportedCompatibilityException("No fixture-backed semantic material/property adapter: " + block.name());
            }
        }
        // Passes five flags: has items, has blocks, some item links a block, has sounds, and some
        // item names a creative tab. For example, two items (one linked to a block), that block
        // and no sounds give true, true, true, false, false.
        return new TransformationBindings(AdapterSelection.required(!plan.items().isEmpty(), !plan.blocks().isEmpty(),
                plan.items().stream().anyMatch(i -> i.block() != null), !plan.sounds().isEmpty(),
                plan.items().stream().anyMatch(i -> i.properties().creativeTab() != null)).stream()
                .map(AdapterCatalog::require).toList());
    }

    /**
     * Linear scan that returns the first descriptor whose ID matches exactly. An ID that is not
     * bound fails with an exception that names it.
     */
    public AdapterDescriptor require(String id) {
        return adapters.stream().filter(a -> a.id().equals(id)).findFirst()
                .orElseThrow(() -> new UnsupportedCompatibilityException(
                        "Transformation omitted its required adapter: " + id));
    }

    /**
     * Unmodifiable map with a fixed schema version and runtime version. Each adapter contributes
     * its referenceTree in list order.
     */
    public Map<String, Object> bindingTree() {
        return Map.of(
                "schemaVersion", 1,
                "runtimeVersion", "0.1.1-SNAPSHOT",
                "adapters", adapters.stream().map(AdapterDescriptor::referenceTree).toList());
    }

    /**
     * One map per adapter, in list order. Map.of rejects null values, so a descriptor with any
     * null field here makes the report throw.
     */
    public List<Map<String, Object>> report() {
        return adapters.stream().map(a -> Map.<String, Object>of(
                "operation", a.transformation(),
                "adapter", a.referenceTree(),
                "phase", a.phase(),
                "legacyApi", a.legacyApi(),
                "targetApi", a.targetApi(),
                "behaviorDifferences", a.behaviorDifferences(),
                "knownLimitations", a.knownLimitations(),
                "fixtures", a.fixtures())).toList();
    }
}
