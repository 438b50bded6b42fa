/*
 * Parses and validates a JSON content plan that declares items, blocks and sound events for one
 * mod, and produces an immutable record. `read` caps the input at 1 MiB and decodes it as strict
 * UTF-8. It then builds a Gson tree through readJson, which enforces depth, size and duplicate-key
 * limits while streaming. The tree is checked field by field by small typed accessors, and every
 * object must have exactly its expected key set. Blocks are processed before items so that item
 * references can be checked against declared block names, and violations surface as IOException.
 */
package dev.raltelor.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public record SimpleContentPlan(
        String modId,
        String modVersion,
        List<ItemDefinition> items,
        List<BlockDefinition> blocks,
        List<SoundDefinition> sounds) {
    /**
     * Size cap in bytes (1,048,576); a plan of exactly this length is accepted.
     */
    public static final int MAX_PLAN_BYTES = 1_048_576;
    /**
     * Allow-lists for enum-like string fields; token() rejects any value outside them.
     */
    private static final Set<String> MATERIALS = Set.of("STONE");
    private static final Set<String> SOUNDS = Set.of("STONE");
    private static final Set<String> TABS = Set.of("MISC", "BUILDING_BLOCKS");

    /**
     * List.copyOf makes the lists unmodifiable and throws NullPointerException for a null list or
     * null element, so records built directly also hold no nulls.
     */
    public SimpleContentPlan {
        items = List.copyOf(items);
        blocks = List.copyOf(blocks);
        sounds = List.copyOf(sounds);
    }

    public static SimpleContentPlan read(InputStream input, String expectedModId) throws IOException {
        // Read one byte past the limit so an oversized plan can be detected.
        byte[] data = input.readNBytes(MAX_PLAN_BYTES + 1);
        if (data.length > MAX_PLAN_BYTES) throw new IOException("Simple content plan exceeds 1 MiB");
        // The strict decoder throws CharacterCodingException, an IOException, on invalid UTF-8
        // instead of substituting replacement characters.
        String content = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
        try (JsonReader reader = new JsonReader(new StringReader(content))) {
            // Strict mode rejects comments, unquoted names and other non-standard JSON.
            reader.setLenient(false);
            // This single-element array acts as a counter shared by every recursive readJson call,
            // and it totals all values in the document.
            int[] values = {0};
            // object() demands exactly these six keys, so both missing and unknown top-level
            // fields fail.
            JsonObject root = object(readJson(reader, 0, values), Set.of("schemaVersion", "modId", "modVersion", "items", "blocks", "sounds"));
            // Rejects anything left after the root value.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw invalid("Trailing JSON content");
            // Only schema version 1 is accepted; a literal such as 1.0 also passes, because
            // intValueExact ignores a zero fractional part.
            if (integer(root, "schemaVersion", 1, 1) != 1) throw invalid("Unsupported schemaVersion");
            String modId = string(root, "modId");
            // The pattern needs a lowercase first letter followed by 1 to 63 lowercase letters,
            // digits or underscores, so ids are 2 to 64 characters long ("a" fails, "my_mod"
            // passes). The id must also equal the caller's expected id and must not be one of the
            // three reserved ids.
            if (!modId.matches("[a-z][a-z0-9_]{1,63}") || !modId.equals(expectedModId)
                    || Set.of("minecraft", "forge", "raltelor_runtime").contains(modId)) {
                throw invalid("Plan modId does not match the active converted mod");
            }
            String modVersion = string(root, "modVersion");
            if (modVersion.isBlank() || modVersion.length() > 128) throw invalid("Invalid modVersion");
            List<ItemDefinition> items = new ArrayList<>();
            List<BlockDefinition> blocks = new ArrayList<>();
            List<SoundDefinition> sounds = new ArrayList<>();
            // Names are unique within each kind only, so an item and a block may share a name.
            Set<String> itemNames = new HashSet<>();
            Set<String> blockNames = new HashSet<>();
            Set<String> soundNames = new HashSet<>();
            // Blocks go first so that blockNames is complete before items reference it. The JSON
            // order of the arrays does not matter, because the whole tree is already built.
            for (JsonElement element : array(root, "blocks")) {
                JsonObject object = object(element, Set.of("name", "properties"));
                String name = uniqueName(object, blockNames);
                JsonObject properties = object(object.get("properties"), Set.of(
                        "material", "hardness", "resistance", "sound", "requiresCorrectTool", "noOcclusion"));
                // A true value for either flag is rejected, so stored block properties always
                // carry false for both.
                if (bool(properties, "requiresCorrectTool") || bool(properties, "noOcclusion")) {
                    throw invalid("Only default stone occlusion/tool properties have verified adapters");
                }
                // Material and sound must be "STONE", and hardness and resistance must be finite
                // and nonnegative.
                blocks.add(new BlockDefinition(name, new BlockProperties(
                        token(properties, "material", MATERIALS), finite(properties, "hardness"),
                        finite(properties, "resistance"), token(properties, "sound", SOUNDS),
                        bool(properties, "requiresCorrectTool"), bool(properties, "noOcclusion"))));
            }
            for (JsonElement element : array(root, "items")) {
                JsonObject object = object(element, Set.of("name", "block", "properties"));
                String name = uniqueName(object, itemNames);
                // Null marks a plain item; any other value names the block this item places.
                String block = nullableString(object, "block");
                // A reference must be "<modId>:<blockName>" for a declared block. With modId
                // "demo", "demo:ore" requires a block named "ore", while "other:ore" and
                // "demo:missing" fail.
                if (block != null && (!block.startsWith(modId + ":")
                        || !blockNames.contains(block.substring(modId.length() + 1)))) {
                    throw invalid("BlockItem references an undeclared local block");
                }
                JsonObject properties = object(object.get("properties"), Set.of(
                        "stackSize", "durability", "fireResistant", "rarity", "creativeTab"));
                // Stack size must be 1 to 64, and durability must be exactly 0.
                int stackSize = integer(properties, "stackSize", 1, 64);
                int durability = integer(properties, "durability", 0, 0);
                if (bool(properties, "fireResistant")) throw invalid("Fire-resistant items have no verified adapter in this subset");
                String creativeTab = nullableString(properties, "creativeTab");
                // Null means no tab; otherwise the value must be one of the entries in TABS.
                if (creativeTab != null && !TABS.contains(creativeTab)) throw invalid("Unsupported creativeTab");
                // fireResistant is always false here because true was rejected above, and rarity
                // accepts only "COMMON".
                items.add(new ItemDefinition(name, block, new ItemProperties(stackSize, durability,
                        bool(properties, "fireResistant"), token(properties, "rarity", Set.of("COMMON")), creativeTab)));
            }
            for (JsonElement element : array(root, "sounds")) {
                JsonObject object = object(element, Set.of("name", "resourceLocation"));
                String name = uniqueName(object, soundNames);
                String resource = string(object, "resourceLocation");
                // The location must be "<modId>:<path>" with a path that passes validPath; for
                // example, "demo:sounds/click" checks "sounds/click".
                if (!resource.startsWith(modId + ":") || !validPath(resource.substring(modId.length() + 1))) {
                    throw invalid("Sound location must be a valid local resource location");
                }
                sounds.add(new SoundDefinition(name, resource));
            }
            // The total across all three kinds is capped at 2048, on top of the per-array cap of
            // 1024 that readJson applies.
            if (items.size() + blocks.size() + sounds.size() > 2048) throw invalid("Too many content definitions");
            return new SimpleContentPlan(modId, modVersion, items, blocks, sounds);
        } catch (IllegalStateException | NumberFormatException exception) {
            throw new IOException("Malformed simple content plan", exception);
        }
    }

    /**
     * Recursively copies the token stream into a Gson tree and enforces limits as it goes. It
     * rejects nesting deeper than 16 (the root is depth 0), more than 50,000 values in total,
     * field names over 128 characters, duplicate names, arrays over 1024 elements, strings over
     * 1024 characters and number literals over 64 characters.
     */
    private static JsonElement readJson(JsonReader reader, int depth, int[] values) throws IOException {
        if (depth > 16 || ++values[0] > 50_000) throw invalid("JSON structure exceeds plan limits");
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                reader.beginObject();
                JsonObject object = new JsonObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // The duplicate check belongs here because JsonObject.add would otherwise let
                    // a later duplicate silently replace the earlier value.
                    if (name.length() > 128 || object.has(name)) throw invalid("Duplicate or oversized JSON field");
                    object.add(name, readJson(reader, depth + 1, values));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                reader.beginArray();
                JsonArray array = new JsonArray();
                while (reader.hasNext()) {
                    if (array.size() >= 1024) throw invalid("Array exceeds plan limits");
                    array.add(readJson(reader, depth + 1, values));
                }
                reader.endArray();
                yield array;
            }
            case STRING -> {
                String value = reader.nextString();
                if (value.length() > 1024) throw invalid("Oversized JSON string");
                yield new JsonPrimitive(value);
            }
            case NUMBER -> {
                // nextString on a NUMBER token returns the literal text, so the number keeps its
                // exact decimal form as a BigDecimal; the length cap bounds the cost of parsing
                // it.
                String value = reader.nextString();
                if (value.length() > 64) throw invalid("Oversized JSON number");
                yield new JsonPrimitive(new BigDecimal(value));
            }
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> {
                reader.nextNull();
                yield JsonNull.INSTANCE;
            }
            default -> throw invalid("Unexpected JSON token");
        };
    }

    /**
     * element is null when the field is absent, and the key-set equality rejects both missing and
     * extra fields.
     */
    private static JsonObject object(JsonElement element, Set<String> fields) throws IOException {
        if (element == null || !element.isJsonObject() || !element.getAsJsonObject().keySet().equals(fields))
            throw invalid("Object fields differ from the supported plan schema");
        return element.getAsJsonObject();
    }

    /**
     * Callers only ask for fields that object()'s exact key check has already guaranteed are
     * present.
     */
    private static JsonArray array(JsonObject object, String name) throws IOException {
        if (!object.get(name).isJsonArray()) throw invalid("Expected array " + name);
        return object.getAsJsonArray(name);
    }

    /**
     * Adding to the set detects duplicates, and the name must also be a valid resource path.
     */
    private static String uniqueName(JsonObject object, Set<String> names) throws IOException {
        String name = string(object, "name");
        if (!validPath(name) || !names.add(name)) throw invalid("Invalid or duplicate registry name");
        return name;
    }

    /**
     * Accepts lowercase letters, digits, underscore, dot, slash and hyphen, up to 256 characters.
     * It rejects a leading or trailing slash, empty segments and "." or ".." segments, so
     * "blocks/ore.png" passes while "a/../b" and "a//b" fail.
     */
    private static boolean validPath(String value) {
        return !value.isEmpty() && value.length() <= 256 && value.matches("[a-z0-9_./-]+")
                && !value.startsWith("/") && !value.endsWith("/") && !value.contains("//")
                && !List.of(value.split("/")).contains("..") && !List.of(value.split("/")).contains(".");
    }

    /**
     * Numbers and booleans are not coerced; only string primitives pass.
     */
    private static String string(JsonObject object, String name) throws IOException {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw invalid("Expected string " + name);
        }
        return element.getAsString();
    }

    /**
     * The field must be present. JSON null maps to Java null; any other value must be a string.
     */
    private static String nullableString(JsonObject object, String name) throws IOException {
        return object.get(name).isJsonNull() ? null : string(object, name);
    }

    private static String token(JsonObject object, String name, Set<String> permitted) throws IOException {
        String value = string(object, name);
        if (!permitted.contains(value)) throw invalid("Unsupported " + name);
        return value;
    }

    /**
     * Only a literal true or false is accepted, so the string "true" fails.
     */
    private static boolean bool(JsonObject object, String name) throws IOException {
        JsonElement element = object.get(name);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) throw invalid("Expected boolean " + name);
        return element.getAsBoolean();
    }

    /**
     * intValueExact rejects a nonzero fractional part or anything outside int range; for example,
     * "1.5" fails while "64.0" yields 64. The range check then applies the caller's bounds.
     */
    private static int integer(JsonObject object, String name, int minimum, int maximum) throws IOException {
        BigDecimal value = number(object, name);
        try {
            int result = value.intValueExact();
            if (result < minimum || result > maximum) throw invalid("Out of range " + name);
            return result;
        } catch (ArithmeticException exception) {
            throw invalid("Expected bounded integer " + name);
        }
    }

    /**
     * A huge literal such as 1e39 converts to float infinity and is rejected, and so are negative
     * values.
     */
    private static float finite(JsonObject object, String name) throws IOException {
        float value = number(object, name).floatValue();
        if (!Float.isFinite(value) || value < 0f) throw invalid("Expected finite nonnegative " + name);
        return value;
    }

    /**
     * readJson stores numbers as BigDecimal, so this returns the exact parsed value.
     */
    private static BigDecimal number(JsonObject object, String name) throws IOException {
        JsonElement element = object.get(name);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) throw invalid("Expected number " + name);
        return element.getAsBigDecimal();
    }

    /**
     * Returns the exception rather than throwing it, so each check reads as a throw statement.
     */
    private static IOException invalid(String reason) {
        return new IOException(reason);
    }

    /**
     * block is null for a plain item; otherwise it is "<modId>:<blockName>", checked against the
     * declared blocks.
     */
    public record ItemDefinition(String name, String block, ItemProperties properties) {}

    public record ItemProperties(
            int stackSize,
            int durability,
            boolean fireResistant,
            String rarity,
            String creativeTab) {
    }

    public record BlockDefinition(String name, BlockProperties properties) {}

    public record BlockProperties(
            String material,
            float hardness,
            float resistance,
            String sound,
            boolean requiresCorrectTool,
            boolean noOcclusion) {
    }

    public record SoundDefinition(String name, String resourceLocation) {}
}
