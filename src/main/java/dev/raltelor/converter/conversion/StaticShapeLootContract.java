/*
 * Checks the resource inventory of a converted single block and, when that block's self-drop loot
 * table is present, proves it has one fixed shape and returns a descriptive tree; an absent table
 * yields Optional.empty. Any other loot-like path, or any missing, extra or different JSON member,
 * raises a SubsetRejectionException with the STATIC_SHAPE_LOOT_UNSUPPORTED prefix. The table is
 * decoded as strict UTF-8, parsed with BoundedJsonParser and matched by exact key sets and map
 * equality.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.operation.OperationControl;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Supports only a single self-drop block loot table with the survives_explosion condition; every ambiguous, weighted or extra member rejects. */
public final class StaticShapeLootContract {
    private static final int MAX_JSON_BYTES = 1024 * 1024;

    private StaticShapeLootContract() {
    }

    /**
     * Returns empty when the expected table is missing, and the proof tree when it matches.
     */
    public static Optional<Map<String, Object>> inspect(Map<String, byte[]> entries, ContentPlan plan)
            throws SubsetRejectionException {
        OperationControl.checkpoint();
        require(entries != null && entries.size() <= 4096, "Bounded resource inventory required");
        require(plan != null && plan.modId() != null && plan.modId().matches("[a-z][a-z0-9_]{1,63}")
                && plan.blocks().size() == 1 && plan.items().size() == 1 && plan.sounds().isEmpty(),
                "Exactly one proved Block/BlockItem and no registered sounds");
        ContentPlan.BlockDefinition block = plan.blocks().get(0);
        ContentPlan.ItemDefinition item = plan.items().get(0);
        // The item must share the block's name and point at modId:name, so the single entry name
        // checked below is the block's own item.
        require(block != null && block.name() != null && block.name().matches("[a-z0-9_]{1,128}")
                && item != null && block.name().equals(item.name()) && (plan.modId() + ":" + block.name()).equals(item.block()),
                "Exact owned BlockItem identity");
        String itemId = plan.modId() + ":" + block.name();
        // For mod demo and block slab this is data/demo/loot_tables/blocks/slab.json.
        String path = "data/" + plan.modId() + "/loot_tables/blocks/" + block.name() + ".json";
        // Every path is scanned before the table is read, so a stray loot table or modifier
        // refuses even when the expected table is absent.
        for (String candidate : entries.keySet()) {
            OperationControl.checkpoint();
            require(candidate != null, "Null resource path");
            if (lootLike(candidate) && !path.equals(candidate)) {
                reject("Unsupported loot table/modifier or ambiguous/future path: " + candidate);
            }
        }
        if (!entries.containsKey(path)) {
            return Optional.empty();
        }
        byte[] bytes = entries.get(path);
        require(bytes != null && bytes.length <= MAX_JSON_BYTES, "Loot JSON absent or exceeds 1 MiB");
        Map<?, ?> root;
        try {
            // REPORT makes malformed or unmappable bytes throw and be refused, instead of being
            // replaced silently.
            String json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(bytes)).toString();
            root = object(BoundedJsonParser.parse(json), "root");
        } catch (CharacterCodingException | BoundedJsonParser.JsonSyntaxException failure) {
            throw new SubsetRejectionException("STATIC_SHAPE_LOOT_UNSUPPORTED: Invalid bounded UTF-8 JSON: "
                    + failure.getMessage());
        }
        // Set equality refuses both missing and extra keys, so a table with functions or a
        // random_sequence member fails here.
        require(root.keySet().equals(Set.of("type", "pools")) && "minecraft:block".equals(root.get("type")),
                "Only an explicit block table and pools; no functions, sequence or unknown root members");
        Map<?, ?> pool = object(single(root.get("pools"), "pools"), "pool");
        require(pool.keySet().equals(Set.of("rolls", "entries", "conditions")),
                "Only rolls, entries and conditions; bonus_rolls must remain omitted");
        // compareTo ignores scale, so 1 and 1.0 both pass, while 2, 0.5 or a provider object are
        // refused.
        require(pool.get("rolls") instanceof BigDecimal rolls && rolls.compareTo(BigDecimal.ONE) == 0,
                "Exactly one numeric roll; no providers, fractions, booleans or strings");
        Map<?, ?> entry = object(single(pool.get("entries"), "entries"), "entry");
        // Map equality requires exactly these two members, so any count, weight or nested function
        // makes the maps differ.
        require(entry.equals(Map.of("type", "minecraft:item", "name", itemId)),
                "Exactly the local BlockItem, with no count, weight, quality, functions or conditions");
        Map<?, ?> condition = object(single(pool.get("conditions"), "conditions"), "condition");
        require(condition.equals(Map.of("condition", "minecraft:survives_explosion")),
                "Exactly the reviewed survives_explosion condition");
        OperationControl.checkpoint();
        // The hash is taken over the unmodified bytes, and the probability text restates the
        // survives_explosion rule rather than anything computed here.
        return Optional.of(Map.ofEntries(Map.entry("schemaVersion", 1), Map.entry("kind", "STATIC_SHAPE_SELF_DROP"),
                Map.entry("path", path), Map.entry("sha256", SimpleContentConverter.hash(bytes)), Map.entry("item", itemId),
                Map.entry("rolls", 1), Map.entry("bonusRolls", "OMITTED_NATIVE_ZERO"),
                Map.entry("probability", Map.of("withoutExplosionRadius", "TRUE",
                "withExplosionRadius", "nextFloat() <= 1.0F / explosionRadius", "outcome", "ZERO_OR_ONE_LOCAL_ITEM",
                "contextRequired", "NATIVE_LOOT_CONTEXT")),
                Map.entry("contextDifferences", List.of("Target TNT explosion-decay game rule defaults to false; "
                + "source/target radius presence is not assumed identical",
                "Native random sources differ; matching formula does not promise matching random outcomes")),
                Map.entry("resourceBytesModified", false), Map.entry("runtimeValidation", "NOT_RUN"),
                Map.entry("classesExecuted", false)));
    }

    /**
     * Backslashes become slashes and empty segments are kept; a path matches if any segment is a
     * loot folder or the global modifier file, or if segment 2 starts with loot_table or
     * loot_modifier, so data/x/loot_tables_old/a.json matches while assets/x/textures/a.png does
     * not.
     */
    private static boolean lootLike(String path) {
        String[] segments = path.replace('\\', '/').split("/", -1);
        for (int index = 0; index < segments.length; index++) {
            String lower = segments[index].toLowerCase(Locale.ROOT);
            if (lower.equals("loot_tables") || lower.equals("loot_table") || lower.equals("loot_modifiers")
                    || lower.equals("global_loot_modifiers.json")
                    || index == 2 && (lower.startsWith("loot_table") || lower.startsWith("loot_modifier"))) {
                return true;
            }
        }
        return false;
    }

    private static Map<?, ?> object(Object value, String role) throws SubsetRejectionException {
        require(value instanceof Map, role + " must be an object");
        return (Map<?, ?>) value;
    }

    /**
     * Lets the caller index element 0 only after the list is proved to hold exactly one value.
     */
    private static Object single(Object value, String role) throws SubsetRejectionException {
        require(value instanceof List<?> values && values.size() == 1, role + " must contain exactly one element");
        return ((List<?>) value).get(0);
    }

    /**
     * Unlike the block contract, failures here are checked SubsetRejectionExceptions that callers
     * must handle.
     */
    private static void require(boolean accepted, String message) throws SubsetRejectionException {
        if (!accepted) {
            reject(message);
        }
    }

    private static void reject(String message) throws SubsetRejectionException {
        throw new SubsetRejectionException("STATIC_SHAPE_LOOT_UNSUPPORTED: " + message);
    }
}
