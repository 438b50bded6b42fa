/*
 * Tests SimpleContentConverter's two-step flow. prepare reads a jar built by LegacyModJars and
 * returns a closeable PreparedConversion whose report map carries reasonCode, diagnostics and,
 * when a profile applies, resourceValidation. publish then writes the output only for a
 * convertible preparation. The mapping inputs are loaded once and shared by every prepare call,
 * while each test gets its own temporary directory for input and output jars. The static metadata
 * helpers are also checked on their own, for inputs the target format cannot carry.
 */
package dev.raltelor.converter.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.mapping.builtin.EmbeddedSimpleContentData;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.service.ConversionProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleContentConverterTest {
    private static MappingInputs data;

    /**
     * JUnit creates this directory fresh for each test, so jar names such as "converted.jar" never
     * clash between tests.
     */
    @TempDir
    Path directory;

    @BeforeAll
    static void load() throws Exception {
        data = EmbeddedSimpleContentData.load();
    }

    @Test
    void refusesLogicOutsideTheSubsetAndAnAlreadyConvertedJar() throws Exception {
        // The refused helper has already checked the reason code; this also requires the first
        // diagnostic to name branches and loops as the cause.
        Map<?, ?> logic = refused(new SimpleContentConverter(), LegacyModJars.withLogic(), "SUBSET_REJECTED");
        assertTrue(String.valueOf(((List<?>) logic.get("diagnostics")).get(0))
                .contains("Branches and loops are outside the declarative subset"), logic.toString());

        Path input = LegacyModJars.write(directory.resolve("demo.jar"), LegacyModJars.simpleContent());
        Path converted = directory.resolve("converted.jar");
        SimpleContentConverter converter = new SimpleContentConverter();
        // The preparation is closed by try-with-resources only after publish has run, so publish
        // sees it still open.
        try (SimpleContentConverter.PreparedConversion prepared = converter.prepare(input, converted, data)) {
            assertTrue(converter.publish(prepared).converted());
        }
        Path output = directory.resolve("again.jar");
        // The jar just produced is fed back in as input, so the converter must detect its own
        // output and report ALREADY_CONVERTED with no candidate hash.
        try (SimpleContentConverter.PreparedConversion prepared = converter.prepare(converted, output, data)) {
            assertFalse(prepared.convertible());
            assertNull(prepared.candidateSha256());
            assertEquals("ALREADY_CONVERTED", prepared.report().get("reasonCode"));
            assertFalse(converter.publish(prepared).converted());
        }
        // publish on a non-convertible preparation must leave the output path uncreated.
        assertTrue(Files.notExists(output));
    }

    @Test
    void resourcesOutsideTheProfileAreRefused() throws Exception {
        // Each variant adds one entry to the baseline content: a loot table, a texture under the
        // minecraft namespace (reusing the gem image bytes), and a service registration. The first
        // two are SUBSET_REJECTED; the service file is ARCHIVE_UNSUPPORTED.
        Map<String, byte[]> loot = LegacyModJars.simpleContent();
        loot.put("data/demo/loot_tables/blocks/polished_stone.json", "{}".getBytes(StandardCharsets.UTF_8));
        refused(new SimpleContentConverter(), loot, "SUBSET_REJECTED");

        Map<String, byte[]> foreign = LegacyModJars.simpleContent();
        foreign.put("assets/minecraft/textures/block/stone.png", foreign.get("assets/demo/textures/item/gem.png"));
        refused(new SimpleContentConverter(), foreign, "SUBSET_REJECTED");

        Map<String, byte[]> service = LegacyModJars.simpleContent();
        service.put("META-INF/services/java.lang.Runnable", "com.example.demo.DemoMod".getBytes(StandardCharsets.UTF_8));
        refused(new SimpleContentConverter(), service, "ARCHIVE_UNSUPPORTED");

        // A smelting recipe belongs to datapack-recipes-v1, which reports its default cook time.
        Map<String, byte[]> smelting = LegacyModJars.simpleContent();
        smelting.put("data/demo/recipes/gem_from_stone.json", ("{\"type\": \"minecraft:smelting\", "
                + "\"ingredient\": {\"item\": \"demo:polished_stone\"}, \"result\": \"demo:gem\", \"experience\": 0.1}")
                .getBytes(StandardCharsets.UTF_8));
        // The default converter refuses the smelting recipe; the same jar then passes once the
        // DATAPACK_RECIPES_V1 profile is selected.
        refused(new SimpleContentConverter(), smelting, "SUBSET_REJECTED");
        Path input = LegacyModJars.write(directory.resolve("smelting.jar"), smelting);
        try (SimpleContentConverter.PreparedConversion prepared = new SimpleContentConverter(
                ConversionProfile.DATAPACK_RECIPES_V1).prepare(input, directory.resolve("out.jar"), data)) {
            assertTrue(prepared.convertible(), () -> String.valueOf(prepared.report().get("diagnostics")));
            Map<?, ?> validation = (Map<?, ?>) prepared.report().get("resourceValidation");
            assertEquals("datapack-recipes-v1", validation.get("contract"));
            // The recipe JSON gives neither a count nor a cooking time, so the asserted 1 and 200
            // are values the profile reports itself. contains compares by Map.equals, so the
            // TreeMap's key order does not affect the match.
            assertTrue(((List<?>) validation.get("recipes")).contains(new TreeMap<>(Map.of("path",
                    "data/demo/recipes/gem_from_stone.json", "type", "minecraft:smelting", "result", "demo:gem",
                    "count", 1, "cookingTime", 200))), validation.toString());
        }
    }

    @Test
    void metadataHelpersRefuseWhatTheTargetCannotCarry() {
        // Each helper must throw SubsetRejectionException: pack_format 5, a manifest with a
        // Main-Class, metadata checked against mod id "other", and the baseline toml with its
        // Minecraft range moved to "[1.18,)".
        assertThrows(SubsetRejectionException.class, () -> SimpleContentConverter.targetPack(
                "{\"pack\": {\"pack_format\": 5, \"description\": \"old\"}}".getBytes(StandardCharsets.UTF_8)));
        assertThrows(SubsetRejectionException.class, () -> SimpleContentConverter.validateManifest(
                "Manifest-Version: 1.0\r\nMain-Class: a.B\r\n\r\n".getBytes(StandardCharsets.UTF_8)));
        byte[] toml = LegacyModJars.simpleContent().get("META-INF/mods.toml");
        assertThrows(SubsetRejectionException.class, () -> SimpleContentConverter.targetMetadata(toml, "other", "1.0.0"));
        assertThrows(SubsetRejectionException.class, () -> SimpleContentConverter.targetMetadata(
                new String(toml, StandardCharsets.UTF_8).replace("[1.16.5,1.17)", "[1.18,)")
                        .getBytes(StandardCharsets.UTF_8), "demo", "1.0.0"));
    }

    /**
     * Writes the entries to a uniquely named temp jar and prepares it against an output path that
     * is never published. It requires a refusal with the given code and at least one diagnostic,
     * and returns the report for further checks.
     */
    private Map<?, ?> refused(SimpleContentConverter converter, Map<String, byte[]> entries, String code)
            throws Exception {
        Path input = LegacyModJars.write(Files.createTempFile(directory, "input", ".jar"), entries);
        try (SimpleContentConverter.PreparedConversion prepared =
                converter.prepare(input, directory.resolve("unused.jar"), data)) {
            assertFalse(prepared.convertible(), () -> "expected " + code);
            assertEquals(code, prepared.report().get("reasonCode"), () -> String.valueOf(prepared.report()));
            assertFalse(((List<?>) prepared.report().get("diagnostics")).isEmpty());
            return prepared.report();
        }
    }
}
