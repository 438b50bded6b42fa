/*
 * Sorts bytecode references, content inventories, classification markers and bytecode summaries
 * into legacy feature identifiers, counting occurrences and keeping a small sorted sample of
 * evidence strings for each feature. Every entry point ends in a MutableUsage that is created
 * lazily per feature id and held in one EnumMap. Counts are added with overflow-checked
 * arithmetic. Evidence passes an attempt cap and then a size cap, and a sticky truncated flag is
 * set whenever a count or sample is left out of the evidence. Separately filled collectors can be
 * combined with merge, and snapshot reads the map in enum order to build immutable report entries.
 */
package dev.raltelor.converter.analysis;

import dev.raltelor.converter.bytecode.BytecodeReference;
import dev.raltelor.converter.bytecode.BytecodeReferenceKind;
import dev.raltelor.converter.content.ContentCategory;
import dev.raltelor.converter.content.ContentCategorySummary;
import dev.raltelor.converter.content.ContentInventory;
import dev.raltelor.converter.report.BytecodeSummary;
import dev.raltelor.converter.report.FeatureMarker;
import dev.raltelor.converter.report.UnsupportedFeature;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Accumulates occurrence counts and bounded examples without a fixed-size report. */
public final class LegacyFeatureUsageCollector {
    /** Maximum sorted examples retained for a single complete feature. */
    public static final int EVIDENCE_LIMIT = 16;
    /** Maximum characters retained for a single evidence string. */
    public static final int EVIDENCE_CHARACTER_LIMIT = 4_096;
    /** Maximum evidence strings evaluated for one complete logical feature. */
    public static final int EVIDENCE_ATTEMPT_LIMIT = 256;
    /**
     * Method names on java/lang/Class that isReflection counts, only when the reference kind is
     * METHOD.
     */
    private static final Set<String> REFLECTIVE_CLASS_METHODS = Set.of(
            "forName", "getDeclaredClasses", "getDeclaredConstructors", "getDeclaredConstructor",
            "getDeclaredFields", "getDeclaredField", "getDeclaredMethods", "getDeclaredMethod",
            "getClasses", "getConstructors", "getConstructor", "getFields", "getField", "getMethods",
            "getMethod", "newInstance");
    /**
     * Method names on java/lang/ClassLoader that isReflection counts. Any other ClassLoader method
     * reference is rejected outright.
     */
    private static final Set<String> DYNAMIC_CLASS_LOADER_METHODS = Set.of(
            "loadClass", "defineClass", "findClass", "findSystemClass");

    /**
     * Holds one entry per feature that has been touched. Entries are created only through idUsage,
     * and EnumMap iteration in enum declaration order is what gives snapshot its stable order.
     */
    private final EnumMap<LegacyFeatureId, MutableUsage> usages = new EnumMap<>(LegacyFeatureId.class);

    /** Identifies Forge-era APIs by owner family and reference kind. */
    public void accept(String classEntry, BytecodeReference reference) {
        Objects.requireNonNull(classEntry, "classEntry");
        Objects.requireNonNull(reference, "reference");
        String owner = reference.owner();
        // The detectors are not exclusive, so one reference can add several ids and each gets one
        // occurrence. For example, ClientRegistry.bindTileEntityRenderer matches both TILE_ENTITY
        // and CLIENT_RENDERING, and ForgeWorldType matches both WORLD_GENERATION and DIMENSIONS.
        EnumSet<LegacyFeatureId> matched = EnumSet.noneOf(LegacyFeatureId.class);
        if (isRegistry(reference)) matched.add(LegacyFeatureId.LEGACY_REGISTRIES);
        if (isEvent(reference)) matched.add(LegacyFeatureId.LEGACY_EVENTS);
        if (isNetworking(reference)) matched.add(LegacyFeatureId.LEGACY_NETWORKING);
        if (isCapability(owner)) matched.add(LegacyFeatureId.LEGACY_CAPABILITIES);
        if (isCustomEntity(reference)) matched.add(LegacyFeatureId.CUSTOM_ENTITIES);
        if (isTileEntity(reference)) matched.add(LegacyFeatureId.TILE_ENTITY);
        if (isRendering(reference)) matched.add(LegacyFeatureId.CLIENT_RENDERING);
        if (isGui(reference)) matched.add(LegacyFeatureId.GUI);
        if (isWorldGeneration(owner)) matched.add(LegacyFeatureId.WORLD_GENERATION);
        if (isDimension(reference)) matched.add(LegacyFeatureId.DIMENSIONS);
        if (isRecipe(reference)) matched.add(LegacyFeatureId.RECIPES);
        if (isLoot(owner)) matched.add(LegacyFeatureId.LOOT);
        if (isReflection(reference)) matched.add(LegacyFeatureId.REFLECTION);
        // Any owner in the mixin package counts, whatever the reference kind or member.
        if (owner.startsWith("org/spongepowered/asm/mixin/")) matched.add(LegacyFeatureId.MIXINS);
        if (isTransformationService(owner)) {
            matched.add(LegacyFeatureId.TRANSFORMATION_SERVICE);
        }
        // References that match no feature leave the map untouched, so no empty entry appears in
        // the snapshot.
        if (matched.isEmpty()) return;
        // Building the evidence string is skipped when every matched feature has used up its
        // attempts. The idUsage call here also creates the entries for the matched ids.
        boolean evidenceWanted = matched.stream()
                .map(this::idUsage)
                .anyMatch(MutableUsage::canAttemptEvidence);
        if (!evidenceWanted) {
            // Each matched feature still gains its occurrence. Its truncated flag is forced on,
            // because this occurrence has no evidence.
            matched.forEach(id -> idUsage(id).recordOccurrenceWithoutEvidence());
            return;
        }
        // The evidence is built from the bounded copy, while the truncation flag is read from the
        // original reference.
        BytecodeReference retained = reference.boundedForReport();
        boolean evidenceTruncated = reference.requiresReportTruncation();
        // Format is entry#kind:owner, then .member and the descriptor when they are non-empty. For
        // example, entry a/B.class, kind METHOD, owner java/lang/Class, member forName and
        // descriptor (Ljava/lang/String;)Ljava/lang/Class; give
        // a/B.class#METHOD:java/lang/Class.forName(Ljava/lang/String;)Ljava/lang/Class; with the
        // kind shown in its string form.
        String evidence = classEntry + "#" + retained.kind() + ":" + retained.owner()
                + (retained.memberName().isEmpty() ? "" : "." + retained.memberName())
                + (retained.descriptor().isEmpty() ? "" : retained.descriptor());
        // Bounding the parts does not bound their joined length, so the whole string is capped
        // again here.
        if (evidence.length() > EVIDENCE_CHARACTER_LIMIT) {
            evidence = boundedEvidence(evidence);
            evidenceTruncated = true;
        }
        // The same string is offered to every matched feature. A feature already at its attempt
        // limit only sets truncated, while the others still count the occurrence and try to keep
        // the string.
        for (LegacyFeatureId id : matched) {
            record(id, evidence, evidenceTruncated);
        }
    }

    /** Counts static data forms whose runtime behavior cannot be reconstructed. */
    public void accept(ContentInventory content) {
        // Several content categories can feed one feature. Both loot tables and Forge loot
        // modifiers add to LOOT, and worldgen and structures add to WORLD_GENERATION, so their
        // entry counts are summed.
        recordContent(content, ContentCategory.DATA_RECIPES, LegacyFeatureId.RECIPES);
        recordContent(content, ContentCategory.DATA_LOOT_TABLES, LegacyFeatureId.LOOT);
        recordContent(content, ContentCategory.DATA_FORGE_LOOT_MODIFIERS, LegacyFeatureId.LOOT);
        recordContent(content, ContentCategory.DATA_WORLDGEN, LegacyFeatureId.WORLD_GENERATION);
        recordContent(content, ContentCategory.DATA_STRUCTURES, LegacyFeatureId.WORLD_GENERATION);
        recordContent(content, ContentCategory.DATA_DIMENSIONS, LegacyFeatureId.DIMENSIONS);
        recordContent(
                content,
                ContentCategory.DATA_DIMENSION_TYPES,
                LegacyFeatureId.DIMENSIONS);
    }

    /** Adds aggregated usage collected independently from another source. */
    public void merge(LegacyFeatureUsageCollector other) {
        Objects.requireNonNull(other, "other");
        // Only features present in the other collector are visited. Any missing target entry is
        // created by idUsage.
        other.usages.forEach((id, source) -> {
            MutableUsage target = idUsage(id);
            // Math.addExact throws ArithmeticException instead of wrapping when the combined count
            // would exceed Long.MAX_VALUE.
            target.occurrences = Math.addExact(target.occurrences, source.occurrences);
            // Only the strings the source kept are replayed, in sorted order. Each one spends an
            // attempt in the target, and the source's own attempt count is not carried over.
            source.evidence.forEach(target::retainAttempt);
            // A truncation in either side keeps the merged flag set.
            target.truncated |= source.truncated;
        });
    }

    /** Preserves occurrence counts produced by classification entry points. */
    public void acceptMarkers(List<FeatureMarker> markers) {
        for (FeatureMarker marker : markers) {
            // Marker ids are matched as exact strings. An unknown id yields null and that marker
            // is ignored entirely.
            LegacyFeatureId id = switch (marker.id()) {
                case "MIXIN_CONFIGURATION" -> LegacyFeatureId.MIXINS;
                case "ACCESS_TRANSFORMER" -> LegacyFeatureId.ACCESS_TRANSFORMER;
                case "COREMOD" -> LegacyFeatureId.COREMOD;
                case "TRANSFORMATION_SERVICE" -> LegacyFeatureId.TRANSFORMATION_SERVICE;
                // Native library markers share NATIVE_CODE with the native method count from
                // acceptBytecode, so both add to one total.
                case "NATIVE_LIBRARY" -> LegacyFeatureId.NATIVE_CODE;
                case "NESTED_JAR" -> LegacyFeatureId.NESTED_JAR;
                case "SIGNED_JAR" -> LegacyFeatureId.SIGNED_JAR;
                case "MULTI_RELEASE" -> LegacyFeatureId.MULTI_RELEASE;
                case "SERVICE_PROVIDER" -> LegacyFeatureId.SERVICE_PROVIDER;
                case "EXTERNAL_CLASS_PATH" -> LegacyFeatureId.EXTERNAL_CLASS_PATH;
                case "LEGACY_BOOTSTRAP" -> LegacyFeatureId.LEGACY_BOOTSTRAP;
                default -> null;
            };
            if (id != null) {
                MutableUsage usage = idUsage(id);
                // Unlike record, this adds the marker's own occurrence count rather than one.
                usage.occurrences = Math.addExact(usage.occurrences, marker.occurrenceCount());
                // A marker without evidence still leaves a trace such as marker:COREMOD, so the
                // feature never reports a count with no example.
                if (marker.evidence().isEmpty()) {
                    usage.retainAttempt("marker:" + marker.id());
                } else {
                    marker.evidence().forEach(usage::retainAttempt);
                }
                usage.truncated |= marker.evidenceTruncated();
            }
        }
    }

    /** Summarizes unreadable and newer class data without storing individual names beyond bounds. */
    public void acceptBytecode(BytecodeSummary bytecode) {
        // Each nonzero count is recorded once, with the full count as occurrences and a single
        // synthetic evidence string such as unreadableClassCount=3. Zero counts create no entry.
        if (bytecode.unreadableClassCount() > 0) {
            record(
                    idUsage(LegacyFeatureId.UNREADABLE_BYTECODE),
                    bytecode.unreadableClassCount(),
                    "unreadableClassCount=" + bytecode.unreadableClassCount(),
                    false);
        }
        if (bytecode.nativeMethodCount() > 0) {
            record(
                    idUsage(LegacyFeatureId.NATIVE_CODE),
                    bytecode.nativeMethodCount(),
                    "nativeMethodCount=" + bytecode.nativeMethodCount(),
                    false);
        }
        if (bytecode.previewClassCount() > 0) {
            record(
                    idUsage(LegacyFeatureId.PREVIEW_BYTECODE),
                    bytecode.previewClassCount(),
                    "previewClassCount=" + bytecode.previewClassCount(),
                    false);
        }
        // Sums class counts for every major version above 61. For example, {61=10, 65=3, 66=2}
        // gives 5.
        long tooNew = bytecode.classMajorVersions().entrySet().stream()
                .filter(entry -> entry.getKey() > 61)
                .mapToLong(Map.Entry::getValue)
                .sum();
        if (tooNew > 0) {
            // Lists only the versions above 61, joined by commas in the map's key iteration order.
            // With the example above that is classMajor=65,classMajor=66.
            String evidence = bytecode.classMajorVersions().keySet().stream()
                    .filter(version -> version > 61)
                    .map(version -> "classMajor=" + version)
                    .collect(Collectors.joining(","));
            record(
                    idUsage(LegacyFeatureId.UNSUPPORTED_CLASS_VERSION),
                    tooNew,
                    evidence,
                    false);
        }
    }

    /** Returns all observed features in stable identifier order. */
    public List<UnsupportedFeature> snapshot() {
        List<UnsupportedFeature> result = new ArrayList<>();
        // Only ids that entered the map appear, and they appear in enum declaration order.
        usages.forEach((id, usage) -> result.add(usage.snapshot(id)));
        return List.copyOf(result);
    }

    private void recordContent(
            ContentInventory content,
            ContentCategory category,
            LegacyFeatureId id) {
        ContentCategorySummary summary = content.categories().get(category);
        // Absent or empty categories are skipped before idUsage, so they add no zero-count entry.
        if (summary == null || summary.entryCount() == 0L) return;
        MutableUsage usage = idUsage(id);
        // Samples spend evidence attempts before the count is added. Each one, duplicates
        // included, uses one attempt.
        for (String sample : summary.samples()) usage.retainAttempt(sample);
        usage.occurrences = Math.addExact(usage.occurrences, summary.entryCount());
        usage.truncated |= summary.samplesTruncated();
    }

    /**
     * Single-occurrence recording whose evidence is not flagged as shortened.
     */
    private void record(LegacyFeatureId id, String evidence) {
        record(id, evidence, false);
    }

    /**
     * Adds exactly one occurrence and one evidence attempt for a feature. The truncated flag can
     * only be turned on here, never cleared.
     */
    private void record(LegacyFeatureId id, String evidence, boolean truncated) {
        MutableUsage usage = idUsage(id);
        usage.occurrences = Math.addExact(usage.occurrences, 1);
        usage.retainAttempt(evidence);
        usage.truncated |= truncated;
    }

    /**
     * Bulk form that adds an arbitrary count with a single evidence string. It takes the usage
     * directly, so the caller decides which entry is created.
     */
    private static void record(
            MutableUsage usage,
            long occurrences,
            String evidence,
            boolean truncated) {
        usage.occurrences = Math.addExact(usage.occurrences, occurrences);
        usage.retainAttempt(evidence);
        usage.truncated |= truncated;
    }

    /**
     * Lazily creates the usage on first touch. Every path that writes counts or evidence goes
     * through here.
     */
    private MutableUsage idUsage(LegacyFeatureId id) {
        return usages.computeIfAbsent(id, ignored -> new MutableUsage());
    }

    /**
     * Keeps a prefix and appends the original length, so the result is exactly
     * EVIDENCE_CHARACTER_LIMIT characters. For example, a 5000-character string gets the
     * 16-character suffix ...[length=5000] after its first 4080 characters.
     */
    private static String boundedEvidence(String evidence) {
        String suffix = "...[length=" + evidence.length() + "]";
        return evidence.substring(0, EVIDENCE_CHARACTER_LIMIT - suffix.length()) + suffix;
    }

    private static boolean isRegistry(BytecodeReference reference) {
        String owner = reference.owner();
        return owner.startsWith("net/minecraftforge/registries/")
                || owner.equals("net/minecraftforge/fml/RegistryObject")
                || owner.startsWith("net/minecraft/util/registry/")
                || owner.equals("net/minecraft/util/RegistryKey")
                || owner.startsWith("net/minecraftforge/event/RegistryEvent");
    }

    /**
     * Because && binds tighter than ||, the MinecraftForge clause matches only a FIELD reference
     * named EVENT_BUS. Other references to that class are not counted as events.
     */
    private static boolean isEvent(BytecodeReference reference) {
        String owner = reference.owner();
        return owner.startsWith("net/minecraftforge/event/")
                || owner.startsWith("net/minecraftforge/client/event/")
                || owner.startsWith("net/minecraftforge/fml/event/")
                || owner.startsWith("net/minecraftforge/eventbus/api/")
                || owner.equals("net/minecraftforge/common/MinecraftForge")
                && reference.kind() == BytecodeReferenceKind.FIELD
                && reference.memberName().equals("EVENT_BUS");
    }

    /**
     * Any owner under fml/network/ counts, including NetworkHooks, so a NetworkHooks reference may
     * also be counted as a custom entity or GUI use.
     */
    private static boolean isNetworking(BytecodeReference reference) {
        String owner = reference.owner();
        if (owner.startsWith("net/minecraftforge/fml/network/")) return true;
        if (owner.equals("net/minecraftforge/fml/common/registry/IEntityAdditionalSpawnData")) {
            return true;
        }
        // Owners under net/minecraft/network/ count only when they end in /IPacket or contain one
        // of the listed substrings. Owners outside that package stop here.
        if (!owner.startsWith("net/minecraft/network/")) return false;
        return owner.endsWith("/IPacket")
                || owner.contains("NetworkManager")
                || owner.contains("CustomPayload")
                || owner.contains("CustomPacket");
    }

    private static boolean isCapability(String owner) {
        return owner.startsWith("net/minecraftforge/common/capabilities/")
                || owner.equals("net/minecraftforge/common/util/LazyOptional")
                || owner.startsWith("net/minecraftforge/items/")
                || owner.startsWith("net/minecraftforge/energy/")
                || owner.startsWith("net/minecraftforge/fluids/capability/")
                || owner.startsWith("net/minecraftforge/event/AttachCapabilitiesEvent");
    }

    private static boolean isCustomEntity(BytecodeReference reference) {
        String owner = reference.owner();
        // Any class that extends a type under net/minecraft/entity/ is treated as a custom entity,
        // whatever its other references.
        if (reference.kind() == BytecodeReferenceKind.SUPERCLASS
                && owner.startsWith("net/minecraft/entity/")) {
            return true;
        }
        return owner.startsWith("net/minecraft/entity/EntityType")
                || owner.equals("net/minecraft/entity/EntitySpawnPlacementRegistry")
                || owner.endsWith("/EntityAttributeCreationEvent")
                || owner.equals("net/minecraftforge/fml/common/registry/IEntityAdditionalSpawnData")
                || owner.equals("net/minecraftforge/fml/network/NetworkHooks")
                        && reference.kind() == BytecodeReferenceKind.METHOD
                        && reference.memberName().equals("getEntitySpawningPacket");
    }

    private static boolean isTileEntity(BytecodeReference reference) {
        String owner = reference.owner();
        // As in isEvent, the ClientRegistry clause requires a METHOD reference named
        // bindTileEntityRenderer.
        return owner.startsWith("net/minecraft/tileentity/")
                || owner.equals("net/minecraftforge/common/extensions/IForgeTileEntity")
                || owner.startsWith("net/minecraft/client/renderer/tileentity/")
                || owner.equals("net/minecraftforge/fml/client/registry/ClientRegistry")
                        && reference.kind() == BytecodeReferenceKind.METHOD
                        && reference.memberName().equals("bindTileEntityRenderer");
    }

    private static boolean isRendering(BytecodeReference reference) {
        String owner = reference.owner();
        // Forge client event classes are matched by name prefix, for example every class whose
        // name starts with Render under client/event. The ClientRegistry clause again binds only
        // to the bindTileEntityRenderer method.
        return owner.startsWith("net/minecraft/client/renderer/")
                || owner.startsWith("net/minecraft/client/particle/")
                || owner.startsWith("com/mojang/blaze3d/")
                || owner.startsWith("net/minecraftforge/client/model/")
                || owner.startsWith("net/minecraftforge/client/extensions/")
                || owner.startsWith("net/minecraftforge/client/textures/")
                || owner.equals("net/minecraftforge/client/CloudRenderHandler")
                || owner.equals("net/minecraftforge/client/ICloudRenderHandler")
                || owner.equals("net/minecraftforge/client/IRenderHandler")
                || owner.equals("net/minecraftforge/client/ISkyRenderHandler")
                || owner.equals("net/minecraftforge/client/IWeatherParticleRenderHandler")
                || owner.equals("net/minecraftforge/client/IWeatherRenderHandler")
                || owner.equals("net/minecraftforge/client/SkyRenderHandler")
                || owner.equals("net/minecraftforge/client/WeatherRenderHandler")
                || owner.equals("net/minecraftforge/client/ForgeRenderTypes")
                || owner.startsWith("net/minecraftforge/client/event/ColorHandlerEvent")
                || owner.startsWith("net/minecraftforge/client/event/DrawHighlightEvent")
                || owner.startsWith("net/minecraftforge/client/event/EntityViewRenderEvent")
                || owner.startsWith("net/minecraftforge/client/event/FOVUpdateEvent")
                || owner.startsWith("net/minecraftforge/client/event/ParticleFactoryRegisterEvent")
                || owner.startsWith("net/minecraftforge/client/event/Render")
                || owner.startsWith("net/minecraftforge/client/event/Model")
                || owner.startsWith("net/minecraftforge/client/event/Texture")
                || owner.equals("net/minecraftforge/fml/client/registry/RenderingRegistry")
                || owner.equals("net/minecraftforge/fml/client/registry/ClientRegistry")
                        && reference.kind() == BytecodeReferenceKind.METHOD
                        && reference.memberName().equals("bindTileEntityRenderer")
                || owner.startsWith("org/lwjgl/opengl/");
    }

    private static boolean isGui(BytecodeReference reference) {
        String owner = reference.owner();
        // GUI matching overlaps with rendering. RenderGameOverlayEvent and RenderTooltipEvent also
        // match the Render prefix in isRendering, and NetworkHooks.openGui also matches
        // isNetworking.
        return owner.startsWith("net/minecraft/client/gui/")
                || owner.startsWith("net/minecraft/inventory/container/")
                || owner.startsWith("net/minecraftforge/client/gui/")
                || owner.startsWith("net/minecraftforge/fml/client/gui/")
                || owner.startsWith("net/minecraftforge/client/ForgeWorldTypeScreens")
                || owner.startsWith("net/minecraftforge/client/event/Gui")
                || owner.startsWith("net/minecraftforge/client/event/RenderGameOverlayEvent")
                || owner.startsWith("net/minecraftforge/client/event/RenderTooltipEvent")
                || owner.equals("net/minecraftforge/fml/network/IContainerFactory")
                || owner.equals("net/minecraftforge/fml/network/NetworkHooks")
                        && reference.kind() == BytecodeReferenceKind.METHOD
                        && reference.memberName().equals("openGui");
    }

    private static boolean isWorldGeneration(String owner) {
        return owner.startsWith("net/minecraft/world/gen/")
                || owner.startsWith("net/minecraft/world/biome/")
                || owner.startsWith("net/minecraftforge/common/world/BiomeGenerationSettingsBuilder")
                || owner.startsWith("net/minecraftforge/common/world/MobSpawnInfoBuilder")
                || owner.equals("net/minecraftforge/common/BiomeManager")
                || owner.equals("net/minecraftforge/common/world/ForgeWorldType")
                || owner.startsWith("net/minecraftforge/event/world/BiomeLoadingEvent");
    }

    private static boolean isDimension(BytecodeReference reference) {
        String owner = reference.owner();
        // Exact owner matches and event-name suffixes are accepted before any member check.
        if (owner.equals("net/minecraft/world/Dimension")
                || owner.equals("net/minecraft/world/DimensionType")
                || owner.equals("net/minecraft/world/gen/DimensionSettings")
                || owner.equals("net/minecraft/world/gen/settings/DimensionGeneratorSettings")
                || owner.equals("net/minecraft/client/world/DimensionRenderInfo")
                || owner.equals("net/minecraftforge/common/world/ForgeWorldType")
                || owner.equals("net/minecraftforge/common/util/ITeleporter")
                || owner.endsWith("/EntityTravelToDimensionEvent")
                || owner.endsWith("/PlayerChangedDimensionEvent")) {
            return true;
        }
        // A World field reference returns here whether or not its name is in the list, so other
        // World fields never fall through to later checks.
        if (owner.equals("net/minecraft/world/World") && reference.kind() == BytecodeReferenceKind.FIELD) {
            return Set.of("OVERWORLD", "NETHER", "END", "THE_NETHER", "THE_END",
                    "field_234918_g_", "field_234919_h_", "field_234920_i_")
                    .contains(reference.memberName());
        }
        // This owner also matches the registry prefix in isRegistry, so a listed field is counted
        // as both LEGACY_REGISTRIES and DIMENSIONS.
        if (owner.equals("net/minecraft/util/registry/Registry")
                && reference.kind() == BytecodeReferenceKind.FIELD) {
            return Set.of("WORLD_KEY", "DIMENSION_TYPE_KEY", "DIMENSION_KEY",
                    "DIMENSION_TYPE_REGISTRY", "DIMENSION_REGISTRY", "LEVEL_STEM_REGISTRY",
                    "field_239698_ad_", "field_239699_ae_", "field_239700_af_")
                    .contains(reference.memberName());
        }
        // Only Entity method references with one of these two names count. Fields and other
        // methods do not.
        return owner.equals("net/minecraft/entity/Entity")
                && reference.kind() == BytecodeReferenceKind.METHOD
                && Set.of("changeDimension", "func_241206_a_")
                        .contains(reference.memberName());
    }

    private static boolean isRecipe(BytecodeReference reference) {
        String owner = reference.owner();
        return owner.startsWith("net/minecraft/item/crafting/")
                || owner.startsWith("net/minecraftforge/common/crafting/");
    }

    private static boolean isLoot(String owner) {
        return owner.startsWith("net/minecraft/loot/")
                || owner.startsWith("net/minecraftforge/common/loot/")
                || owner.startsWith("net/minecraftforge/event/LootTableLoadEvent");
    }

    private static boolean isReflection(BytecodeReference reference) {
        String owner = reference.owner();
        // Owners in these families count for any reference kind, with no check on the member.
        if (owner.startsWith("java/lang/reflect/")
                || owner.equals("net/minecraftforge/fml/common/ObfuscationReflectionHelper")
                || owner.equals("sun/misc/Unsafe")
                || owner.equals("jdk/internal/misc/Unsafe")) {
            return true;
        }
        // MethodHandles, its nested classes and MethodHandle count only for METHOD or FIELD
        // references, so references of other kinds to these owners are ignored.
        if ((owner.equals("java/lang/invoke/MethodHandles")
                || owner.startsWith("java/lang/invoke/MethodHandles$")
                || owner.equals("java/lang/invoke/MethodHandle"))
                && (reference.kind() == BytecodeReferenceKind.METHOD
                || reference.kind() == BytecodeReferenceKind.FIELD)) {
            return true;
        }
        // ClassLoader and ServiceLoader method references return here, so a name outside their
        // lists is a definite no.
        if (owner.equals("java/lang/ClassLoader")
                && reference.kind() == BytecodeReferenceKind.METHOD) {
            return DYNAMIC_CLASS_LOADER_METHODS.contains(reference.memberName());
        }
        if (owner.equals("java/util/ServiceLoader")
                && reference.kind() == BytecodeReferenceKind.METHOD) {
            return Set.of("load", "loadInstalled").contains(reference.memberName());
        }
        return owner.equals("java/lang/Class")
                && reference.kind() == BytecodeReferenceKind.METHOD
                && REFLECTIVE_CLASS_METHODS.contains(reference.memberName());
    }

    private static boolean isTransformationService(String owner) {
        // The nested-class form needs the $ separator, while the ITransformer prefix accepts any
        // owner whose name starts that way.
        return owner.equals("cpw/mods/modlauncher/api/ITransformationService")
                || owner.startsWith("cpw/mods/modlauncher/api/ITransformationService$")
                || owner.startsWith("cpw/mods/modlauncher/api/ITransformer");
    }

    private static final class MutableUsage {
        /**
         * Total occurrences, which can be larger than the number of evidence strings kept.
         */
        private long occurrences;
        /**
         * Sorted set, so duplicates collapse and the kept sample is always the lexicographically
         * smallest strings offered.
         */
        private final TreeSet<String> evidence = new TreeSet<>();
        /**
         * Counts strings offered while below the cap, duplicates included, so repeated identical
         * evidence still uses up attempts.
         */
        private int evidenceAttempts;
        /**
         * Sticky flag, set when an occurrence went unrecorded in the evidence, a string was
         * dropped or shortened, or a source reported truncation.
         */
        private boolean truncated;

        private boolean canAttemptEvidence() {
            return evidenceAttempts < EVIDENCE_ATTEMPT_LIMIT;
        }

        /**
         * Used when no evidence string is built, so the missing sample must be flagged.
         */
        private void recordOccurrenceWithoutEvidence() {
            occurrences = Math.addExact(occurrences, 1);
            truncated = true;
        }

        private void retainAttempt(String value) {
            // Past EVIDENCE_ATTEMPT_LIMIT the string is discarded without inspection, and only the
            // flag records the loss.
            if (!canAttemptEvidence()) {
                truncated = true;
                return;
            }
            evidenceAttempts = Math.incrementExact(evidenceAttempts);
            retain(value);
        }

        private void retain(String value) {
            evidence.add(value);
            // Adding a string that sorts before the kept ones pushes out the current largest. A
            // duplicate never grows the set, so it cannot trigger this.
            if (evidence.size() > EVIDENCE_LIMIT) {
                evidence.pollLast();
                truncated = true;
            }
        }

        private UnsupportedFeature snapshot(LegacyFeatureId id) {
            // The evidence list is copied, so later recording does not change a snapshot already
            // taken.
            return new UnsupportedFeature(
                    id.name(), occurrences, List.copyOf(evidence), truncated);
        }
    }
}
