/*
 * Checks, entry by entry in path order, that a staged jar holds only resources the conversion can
 * carry over, throwing SubsetRejectionException at the first entry or reference outside that
 * subset. check walks a sorted copy of the resources, skips entries other checks own, splits the
 * rest into assets and data under the mod's own namespace and hands each to a validator for its
 * kind. The validators look up the same sorted map to confirm that local parents, textures, models
 * and tags they reference exist as files. The entry points differ only in the blockstate Variant
 * and in whether datapack features (cooking recipes, item tags, tag ingredients) are allowed.
 * Recipes yield summary maps; every other kind either passes or throws.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Validates the closed resource subset of a simple-content mod: its own models, blockstates, lang
 * files, PNG textures and recipes. Anything else under the mod's namespace, and any other
 * namespace, is refused rather than copied. Class files, the jar and mod metadata, pack.mcmeta and
 * inert notices are left to their own checks and skipped here.
 */
public final class ContentResourceValidator {
    /**
     * Cap on the raw byte length of any JSON resource, checked by json before decoding, so these
     * resources never come near the parser's 16 Mi character bound.
     */
    private static final int MAX_JSON_BYTES = 1024 * 1024;
    /**
     * Eight-byte signature a texture must begin with; only this prefix is compared, and the rest
     * of the image is not inspected.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    /**
     * Recipe types handled by the crafting branch of recipe; any other type, or a missing one,
     * takes the cooking branch.
     */
    private static final Set<String> CRAFTING = Set.of("minecraft:crafting_shaped", "minecraft:crafting_shapeless");
    /** Vanilla parents whose names and texture slots are the same in 1.16.5 and 1.20.1. */
    private static final Set<String> PARENTS = Set.of("minecraft:item/generated", "minecraft:item/handheld",
            "minecraft:block/cube", "minecraft:block/cube_all", "minecraft:block/cube_column",
            "minecraft:block/cube_bottom_top", "minecraft:block/orientable");

    /** Blockstate shape of the family the resources belong to. */
    private enum Variant { PLAIN, HORIZONTAL, STATIC_SHAPE, BOOLEAN_TOGGLE }

    private ContentResourceValidator() {
    }

    /**
     * The installer's check of a staged simple-content jar. Both profiles that emit this jar
     * shape pass it, so cooking recipes and local item tags are admitted here.
     */
    public static List<Map<String, Object>> validate(Map<String, byte[]> resources, ContentPlan content)
            throws SubsetRejectionException {
        // PLAIN blockstates with datapack features on, the same arguments validateDatapackRecipes
        // passes.
        return check(resources, content, Variant.PLAIN, true);
    }

    /** simple-content-v1 conversion: crafting recipes only, no tags. */
    static List<Map<String, Object>> validateSimpleContent(Map<String, byte[]> resources, ContentPlan content)
            throws SubsetRejectionException {
        // With datapack false, recipe refuses non-crafting types and tag ingredients, and check
        // refuses tag files under tags/items/.
        return check(resources, content, Variant.PLAIN, false);
    }

    static List<Map<String, Object>> validateDatapackRecipes(Map<String, byte[]> resources, ContentPlan content)
            throws SubsetRejectionException {
        return check(resources, content, Variant.PLAIN, true);
    }

    /**
     * Every blockstate must list exactly the four facing variants.
     */
    static List<Map<String, Object>> validateHorizontalRecipes(Map<String, byte[]> resources, ContentPlan content)
            throws SubsetRejectionException {
        return check(resources, content, Variant.HORIZONTAL, true);
    }

    /**
     * Expects the single empty variant key and also admits block loot tables for declared blocks.
     */
    static List<Map<String, Object>> validateStaticShapeRecipes(Map<String, byte[]> resources, ContentPlan content)
            throws SubsetRejectionException {
        return check(resources, content, Variant.STATIC_SHAPE, true);
    }

    /**
     * Every blockstate must list exactly active=false and active=true.
     */
    static List<Map<String, Object>> validateBooleanToggleRecipes(Map<String, byte[]> resources, ContentPlan content)
            throws SubsetRejectionException {
        return check(resources, content, Variant.BOOLEAN_TOGGLE, true);
    }

    /** Returns one summary per recipe, in path order. */
    private static List<Map<String, Object>> check(Map<String, byte[]> resources, ContentPlan content,
                                                   Variant variant, boolean datapack)
            throws SubsetRejectionException {
        String modId = content.modId();
        String assets = "assets/" + modId + "/";
        String data = "data/" + modId + "/";
        // Items are compared as full ids, so for modId gems an item named ruby becomes gems:ruby;
        // block names stay bare because they are matched against blockstate file stems, such as
        // ruby_block from assets/gems/blockstates/ruby_block.json.
        Set<String> items = content.items().stream().map(item -> modId + ":" + item.name())
                .collect(Collectors.toSet());
        Set<String> blocks = content.blocks().stream().map(ContentPlan.BlockDefinition::name)
                .collect(Collectors.toSet());
        // The TreeMap fixes path order, which sets the order of recipe summaries and decides which
        // bad entry is reported first; the same map serves every existence lookup, skipped entries
        // included.
        Map<String, byte[]> sorted = new TreeMap<>(resources);
        List<Map<String, Object>> recipes = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : sorted.entrySet()) {
            // Called once per entry, skipped entries included, before any of its bytes are
            // examined.
            OperationControl.checkpoint();
            String path = entry.getKey();
            byte[] bytes = entry.getValue();
            if (skipped(path)) {
                continue;
            }
            // Strips assets/<modId>/ or data/<modId>/; the trailing slash keeps a namespace such
            // as gemstone from matching mod gems. Any other path yields null, and validPath then
            // refuses uppercase, '..' or empty segments in the remainder, as in
            // data/gems/../other.json.
            String local = path.startsWith(assets) ? path.substring(assets.length())
                    : path.startsWith(data) ? path.substring(data.length()) : null;
            require(local != null && validPath(local), "Resource outside the mod's own namespace: " + path);
            // local is non-null here, so a path not under assets is under data.
            if (path.startsWith(assets)) {
                // Example: lang/en_us.json is a translation file, while lang/en_US.json has
                // already failed validPath because of its uppercase letters.
                if (local.matches("lang/[a-z]{2,3}_[a-z]{2,3}\\.json")) {
                    lang(path, bytes);
                } else if (local.matches("models/(?:block|item)/.+\\.json")) {
                    model(path, bytes, sorted, modId);
                } else if (local.startsWith("blockstates/") && local.endsWith(".json")) {
                    // Folder and suffix are stripped to get the block name, so
                    // blockstates/ruby_block.json must belong to a declared block ruby_block.
                    String block = local.substring("blockstates/".length(), local.length() - ".json".length());
                    require(blocks.contains(block), "Blockstate for an undeclared block: " + path);
                    blockstate(path, bytes, sorted, modId, variant);
                } else if (local.startsWith("textures/") && local.endsWith(".png")) {
                    // A file shorter than eight bytes is refused before any comparison.
                    require(bytes.length >= PNG.length && Arrays.equals(Arrays.copyOf(bytes, PNG.length), PNG),
                            "Texture is not a PNG image: " + path);
                } else {
                    throw new SubsetRejectionException("Unsupported asset (no sounds, audio, animations, shaders "
                            + "or custom model behavior): " + path);
                }
            } else if (local.startsWith("recipes/") && local.endsWith(".json")) {
                // Recipes are taken in either mode; recipe itself keeps non-crafting types to
                // datapack mode.
                recipes.add(recipe(path, bytes, sorted, modId, items, datapack));
            } else if (datapack && local.startsWith("tags/items/") && local.endsWith(".json")) {
                // Reached only when datapack is true; otherwise tag files fall through to the
                // final rejection.
                tag(path, bytes, items);
            } else if (variant == Variant.STATIC_SHAPE && local.matches("loot_tables/blocks/.+\\.json")
                    && blocks.contains(local.substring("loot_tables/blocks/".length(), local.length() - ".json".length()))) {
                // Kept: its exact self-drop shape is proven separately by StaticShapeLootContract.
            } else {
                // Covers all other data, including tags outside tags/items/ and, outside
                // STATIC_SHAPE, every loot table.
                throw new SubsetRejectionException("Unsupported data (no loot tables, loot modifiers, "
                        + "advancements, functions or external tags): " + path);
            }
        }
        return List.copyOf(recipes);
    }

    /** Entries other checks own: classes, jar and mod metadata, the pack file and inert notices. */
    private static boolean skipped(String path) {
        // leaf drops one META-INF/ prefix, so META-INF/LICENSE.txt and a top-level LICENSE.txt are
        // both notices while docs/README.md keeps a slash and is not skipped. A .class entry is
        // skipped wherever it sits. In the last clause && binds tighter than the surrounding ||
        // chain.
        String leaf = path.startsWith("META-INF/") ? path.substring("META-INF/".length()) : path;
        return path.endsWith(".class") || path.equals("META-INF/MANIFEST.MF") || path.equals("META-INF/mods.toml")
                || path.equals("pack.mcmeta")
                || !leaf.contains("/") && leaf.toLowerCase(Locale.ROOT)
                        .matches("(?:license|copying|notice|readme|authors)(?:[._-][a-z0-9._-]+)?");
    }

    private static void lang(String path, byte[] bytes) throws SubsetRejectionException {
        // Keys must be non-blank strings up to 256 chars and values strings up to 8192 chars;
        // nested objects, numbers or null values are refused, and an empty object passes.
        for (Map.Entry<?, ?> translation : object(json(path, bytes), path).entrySet()) {
            require(translation.getKey() instanceof String key && !key.isBlank() && key.length() <= 256
                    && translation.getValue() instanceof String value && value.length() <= 8192,
                    "Translations must map bounded keys to strings: " + path);
        }
    }

    /** A parent and texture references only; display, elements and overrides are refused. */
    private static void model(String path, byte[] bytes, Map<String, byte[]> resources, String modId)
            throws SubsetRejectionException {
        Map<?, ?> model = object(json(path, bytes), path);
        // Example: an object with parent and textures passes; adding display fails containsAll,
        // and leaving out parent fails containsKey.
        require(model.containsKey("parent") && Set.of("parent", "textures").containsAll(model.keySet()),
                "Model must be a parent with textures only: " + path);
        String parent = string(model.get("parent"), path);
        // PARENTS entries match only fully qualified: item/generated without the minecraft: prefix
        // is neither listed nor local. A local parent gems:block/base must exist as
        // assets/gems/models/block/base.json among the resources.
        require(PARENTS.contains(parent) || local(parent, modId) && resources.containsKey(
                "assets/" + modId + "/models/" + parent.substring(modId.length() + 1) + ".json"),
                "Model parent is neither a reviewed vanilla parent nor a local model: " + path);
        if (model.containsKey("textures")) {
            for (Map.Entry<?, ?> texture : object(model.get("textures"), path).entrySet()) {
                // Slot names are 1..64 chars of lowercase letters, digits and underscores.
                require(texture.getKey() instanceof String slot && slot.matches("[a-z0-9_]{1,64}"),
                        "Invalid texture slot: " + path);
                String reference = string(texture.getValue(), path);
                // A #name reference points to another slot and is checked only for syntax, not
                // against the slots actually present.
                if (reference.startsWith("#")) {
                    require(reference.substring(1).matches("[a-z0-9_]{1,64}"), "Invalid texture variable: " + path);
                } else {
                    // Plain references resolve to textures/<path>.png: gems:item/ruby needs
                    // assets/gems/textures/item/ruby.png, while minecraft:item/stick passes with
                    // no file check.
                    resource(reference, "textures/", ".png", resources, modId, path);
                }
            }
        }
    }

    private static void blockstate(String path, byte[] bytes, Map<String, byte[]> resources, String modId,
                                   Variant variant) throws SubsetRejectionException {
        Map<?, ?> root = object(json(path, bytes), path);
        // Exactly one member named variants; a multipart key or any extra member fails the
        // equality.
        require(root.keySet().equals(Set.of("variants")), "Only variant blockstates; no multipart: " + path);
        Map<?, ?> variants = object(root.get("variants"), path);
        // PLAIN and STATIC_SHAPE expect only the property-less variant key, the empty string.
        Set<String> expected = switch (variant) {
            case HORIZONTAL -> Set.of("facing=north", "facing=east", "facing=south", "facing=west");
            case BOOLEAN_TOGGLE -> Set.of("active=false", "active=true");
            case PLAIN, STATIC_SHAPE -> Set.of("");
        };
        // Exact set equality: a HORIZONTAL blockstate missing facing=west, or with an extra
        // waterlogged key, is refused.
        require(variants.keySet().equals(expected), "Blockstate variants differ from the block's properties: " + path);
        for (Object value : variants.values()) {
            // Each value must be a single object, so an array of weighted models fails here.
            Map<?, ?> model = object(value, path);
            // x and y must be absent, null or a right angle; uvlock absent, null or a boolean.
            require(model.containsKey("model") && Set.of("model", "x", "y", "uvlock").containsAll(model.keySet())
                    && rotation(model.get("x")) && rotation(model.get("y"))
                    && (model.get("uvlock") == null || model.get("uvlock") instanceof Boolean),
                    "Variant must name one model with optional right-angle rotation: " + path);
            // The model reference resolves under models/ with .json, using the same namespace
            // rules as textures.
            resource(string(model.get("model"), path), "models/", ".json", resources, modId, path);
        }
    }

    private static boolean rotation(Object value) {
        // compareTo ignores scale, so 90 and 90.0 both pass while 45 or -90 fail; null covers both
        // an absent member and an explicit null.
        return value == null || value instanceof BigDecimal angle
                && List.of(0, 90, 180, 270).stream().anyMatch(right -> angle.compareTo(BigDecimal.valueOf(right)) == 0);
    }

    private static Map<String, Object> recipe(String path, byte[] bytes, Map<String, byte[]> resources, String modId,
                                              Set<String> items, boolean datapack) throws SubsetRejectionException {
        Map<?, ?> recipe = object(json(path, bytes), path);
        // A missing or non-string type becomes the empty string, which is not a crafting type and
        // so goes through the cooking checks.
        String type = recipe.get("type") instanceof String text ? text : "";
        // TreeMap keeps the summary keys in name order, so each summary prints the same way every
        // time.
        Map<String, Object> summary = new TreeMap<>();
        summary.put("path", path);
        summary.put("type", type);
        if (CRAFTING.contains(type)) {
            boolean shaped = type.equals("minecraft:crafting_shaped");
            // members is the allowed set and the second set the required one: a shaped recipe with
            // a conditions member fails the first, one without key fails the second.
            Set<String> members = shaped ? Set.of("type", "group", "pattern", "key", "result")
                    : Set.of("type", "group", "ingredients", "result");
            require(members.containsAll(recipe.keySet()) && recipe.keySet().containsAll(
                    shaped ? Set.of("pattern", "key", "result") : Set.of("ingredients", "result")),
                    "Conditional recipe or unknown recipe member: " + path);
            if (shaped) {
                shape(recipe, path, resources, modId, items, datapack);
            } else {
                List<?> ingredients = list(recipe.get("ingredients"), path);
                // Each of the 1..9 ingredients may itself be a list of alternatives, handled by
                // ingredient.
                require(!ingredients.isEmpty() && ingredients.size() <= 9, "Shapeless recipe needs 1..9 ingredients: " + path);
                for (Object ingredient : ingredients) ingredient(ingredient, path, resources, modId, items, datapack);
            }
            Map<?, ?> result = object(recipe.get("result"), path);
            // Result must be an object with item and an optional count; nbt or any other member is
            // refused.
            require(result.containsKey("item") && Set.of("item", "count").containsAll(result.keySet()),
                    "Recipe result must be an item and count; no NBT: " + path);
            // count defaults to 1 and must be an integer in 1..64: 2.0 is taken as 2, 2.5 is
            // refused.
            int count = result.containsKey("count") ? integer(result.get("count"), 1, 64, path) : 1;
            summary.put("result", item(result.get("item"), path, items));
            summary.put("count", count);
        } else {
            // Non-crafting types need datapack mode; the message points to the other profile.
            require(datapack, "Only crafting recipes belong to simple-content-v1; select datapack-recipes-v1: " + path);
            // The type must be one of the cooking types DatapackRecipeContract holds default ticks
            // for; any other serializer is refused.
            require(DatapackRecipeContract.COOKING_DEFAULT_TICKS.containsKey(type),
                    "Custom recipe serializer: " + path);
            // Cooking recipes allow only these members and must have both ingredient and result.
            require(Set.of("type", "group", "ingredient", "result", "experience", "cookingtime")
                    .containsAll(recipe.keySet()) && recipe.containsKey("ingredient") && recipe.containsKey("result"),
                    "Conditional recipe or unknown recipe member: " + path);
            // datapack is already known true here, so tag ingredients are allowed.
            ingredient(recipe.get("ingredient"), path, resources, modId, items, true);
            // Experience may be absent, null or any non-negative number, fractions included.
            require(recipe.get("experience") == null
                    || recipe.get("experience") instanceof BigDecimal experience && experience.signum() >= 0,
                    "Cooking experience must be non-negative: " + path);
            // A cooking result is a bare item id string rather than an object, so its count is
            // fixed at 1.
            summary.put("result", item(recipe.get("result"), path, items));
            summary.put("count", 1);
            // An explicit cookingtime must be an integer in 1..1,000,000; otherwise the type's
            // default tick count is recorded.
            summary.put("cookingTime", recipe.containsKey("cookingtime")
                    ? integer(recipe.get("cookingtime"), 1, 1_000_000, path)
                    : DatapackRecipeContract.COOKING_DEFAULT_TICKS.get(type));
        }
        // Applies to both branches, after the type-specific checks.
        require(recipe.get("group") == null || recipe.get("group") instanceof String group && group.length() <= 256,
                "Recipe group must be a string: " + path);
        return Collections.unmodifiableMap(summary);
    }

    /** One to three rows of equal width; every symbol is keyed and every key is used. */
    private static void shape(Map<?, ?> recipe, String path, Map<String, byte[]> resources, String modId,
                              Set<String> items, boolean datapack) throws SubsetRejectionException {
        List<?> pattern = list(recipe.get("pattern"), path);
        require(!pattern.isEmpty() && pattern.size() <= 3, "Pattern needs 1..3 rows: " + path);
        Set<String> symbols = new HashSet<>();
        // width starts at -1 so the first row sets it: ["AB", "A "] passes with width 2, while
        // ["AB", "A"] fails on the second row.
        int width = -1;
        for (Object row : pattern) {
            String text = string(row, path);
            require(!text.isEmpty() && text.length() <= 3 && (width < 0 || text.length() == width),
                    "Pattern rows must share a width of 1..3: " + path);
            width = text.length();
            // Spaces are empty cells and never become symbols; for the example above the set is
            // {A, B}, one entry per UTF-16 char.
            text.chars().filter(symbol -> symbol != ' ').forEach(symbol -> symbols.add(Character.toString(symbol)));
        }
        Map<?, ?> key = object(recipe.get("key"), path);
        // Exact equality: an unused key entry or a pattern symbol without a key both fail, and a
        // key for a space can never match because spaces are not collected.
        require(key.keySet().equals(symbols), "Pattern symbols and key differ: " + path);
        for (Object ingredient : key.values()) ingredient(ingredient, path, resources, modId, items, datapack);
    }

    /** An item, a local item tag (datapack only) or a list of those alternatives. */
    private static void ingredient(Object value, String path, Map<String, byte[]> resources, String modId,
                                   Set<String> items, boolean datapack) throws SubsetRejectionException {
        if (value instanceof List<?> alternatives) {
            // One level of alternatives only: 1..16 entries, each an object, so a list inside a
            // list is refused before recursing.
            require(!alternatives.isEmpty() && alternatives.size() <= 16, "Ingredient list needs 1..16 entries: " + path);
            for (Object alternative : alternatives) {
                require(alternative instanceof Map, "Nested ingredient lists are unsupported: " + path);
                ingredient(alternative, path, resources, modId, items, datapack);
            }
            return;
        }
        Map<?, ?> ingredient = object(value, path);
        // An item ingredient has exactly the member item; an extra count, nbt or data member fails
        // this equality and then the tag check.
        if (ingredient.keySet().equals(Set.of("item"))) {
            item(ingredient.get("item"), path, items);
        } else {
            // Otherwise only datapack mode may use a tag ingredient, and it must be local:
            // gems:ores needs data/gems/tags/items/ores.json among the resources, whose own
            // contents are checked when the loop reaches that entry.
            require(datapack && ingredient.keySet().equals(Set.of("tag")),
                    "Only plain item ingredients; no NBT, custom or tag ingredients in this profile: " + path);
            String tag = string(ingredient.get("tag"), path);
            require(local(tag, modId) && resources.containsKey(
                    "data/" + modId + "/tags/items/" + tag.substring(modId.length() + 1) + ".json"),
                    "Tag ingredient outside the mod's local closure: " + path);
        }
    }

    /** Plain item ids only; nested and external tags are refused. */
    private static void tag(String path, byte[] bytes, Set<String> items) throws SubsetRejectionException {
        Map<?, ?> tag = object(json(path, bytes), path);
        // replace may be absent, null or false, and true is refused; values must be present and no
        // other member is allowed.
        require(tag.containsKey("values") && Set.of("replace", "values").containsAll(tag.keySet())
                && (tag.get("replace") == null || Boolean.FALSE.equals(tag.get("replace"))),
                "Item tag must list values without replacing: " + path);
        List<?> values = list(tag.get("values"), path);
        require(!values.isEmpty() && values.size() <= 256, "Item tag needs 1..256 values: " + path);
        // Each value must be a plain item id; a #-prefixed tag entry fails item.
        for (Object value : values) item(value, path, items);
    }

    /** A vanilla item, or one the mod itself registers. */
    private static String item(Object value, String path, Set<String> items) throws SubsetRejectionException {
        String id = string(value, path);
        // minecraft: ids need only a valid path, mod ids must be declared items: minecraft:stick
        // passes, gems:ruby passes only if ruby is a planned item, and a bare stick is refused.
        require(id.startsWith("minecraft:") && validPath(id.substring("minecraft:".length())) || items.contains(id),
                "Item is neither vanilla nor registered by this mod: " + id + " in " + path);
        return id;
    }

    /** A vanilla reference, or a local one whose file is in the jar. */
    private static void resource(String reference, String folder, String suffix, Map<String, byte[]> resources,
                                 String modId, String path) throws SubsetRejectionException {
        // An unqualified reference such as block/stone gets the minecraft namespace. Vanilla
        // references are checked for path syntax only, references in modId need the file under
        // assets/<modId>/<folder>, and any other namespace is refused; a second colon ends up in
        // location and fails validPath.
        String id = reference.contains(":") ? reference : "minecraft:" + reference;
        int colon = id.indexOf(':');
        String namespace = id.substring(0, colon);
        String location = id.substring(colon + 1);
        require(validPath(location) && (namespace.equals("minecraft") || namespace.equals(modId)
                && resources.containsKey("assets/" + modId + "/" + folder + location + suffix)),
                "Reference is neither vanilla nor a file of this mod: " + reference + " in " + path);
    }

    private static boolean local(String id, String modId) {
        // The part after modId: must be a valid path, so gems: alone or gems:Ores fails.
        return id.startsWith(modId + ":") && validPath(id.substring(modId.length() + 1));
    }

    /** Lowercase path segments without empty, "." or ".." parts. */
    private static boolean validPath(String value) {
        // split with -1 keeps trailing empty strings, so a/ and a//b are refused; a..b is a single
        // segment and passes, while ../a and a/./b do not.
        return !value.isEmpty() && value.length() <= 256 && value.matches("[a-z0-9_./-]+")
                && Arrays.stream(value.split("/", -1)).noneMatch(s -> s.isEmpty() || s.equals(".") || s.equals(".."));
    }

    private static Object json(String path, byte[] bytes) throws SubsetRejectionException {
        // The size is checked on bytes, so an oversized file is never decoded.
        require(bytes.length <= MAX_JSON_BYTES, "JSON resource exceeds 1 MiB: " + path);
        try {
            // REPORT makes malformed bytes fail instead of being replaced.
            return BoundedJsonParser.parse(StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString());
        } catch (CharacterCodingException | BoundedJsonParser.JsonSyntaxException invalid) {
            // Both failures give the same message, without the parser's offset.
            throw new SubsetRejectionException("Invalid bounded UTF-8 JSON: " + path);
        }
    }

    private static Map<?, ?> object(Object value, String path) throws SubsetRejectionException {
        // instanceof fails on null, so an absent or JSON null value is refused, as in list and
        // string below.
        require(value instanceof Map, "Expected JSON object in " + path);
        return (Map<?, ?>) value;
    }

    private static List<?> list(Object value, String path) throws SubsetRejectionException {
        require(value instanceof List, "Expected JSON array in " + path);
        return (List<?>) value;
    }

    private static String string(Object value, String path) throws SubsetRejectionException {
        require(value instanceof String, "Expected JSON string in " + path);
        return (String) value;
    }

    private static int integer(Object value, int minimum, int maximum, String path) throws SubsetRejectionException {
        try {
            // intValueExact throws ArithmeticException for a fractional part or a value beyond
            // int, and both are reported as not an integer; 1e2 gives 100, which then fails a
            // count's 1..64 range.
            require(value instanceof BigDecimal, "Expected integer in " + path);
            int result = ((BigDecimal) value).intValueExact();
            require(result >= minimum && result <= maximum, "Integer out of range in " + path);
            return result;
        } catch (ArithmeticException fraction) {
            throw new SubsetRejectionException("Expected integer in " + path);
        }
    }

    private static void require(boolean condition, String message) throws SubsetRejectionException {
        if (!condition) {
            throw new SubsetRejectionException(message);
        }
    }
}
