/*
 * Checks that the mapping data bundled for simple-content mods loads as a partial contract and
 * that the static extractor can read a demo mod against it. The mod is read three ways: written
 * with Mojang names, rebuilt with SRG names (which must give the identical plan), and rebuilt with
 * a member the data does not cover (which must be refused). The extract helper feeds one class
 * entry to StaticContentExtractor. The remap helper renames members with ASM, so one compiled
 * class serves all three cases.
 */
package dev.raltelor.converter.mapping.builtin;

import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.conversion.extract.StaticContentExtractor;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.mapping.source.MappingInputs;

import org.junit.jupiter.api.Test;

import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmbeddedSimpleContentDataTest {
    /**
     * Jar path of the demo mod's main class; extract uses it as the key of its only entry.
     */
    private static final String ENTRY = LegacyModJars.ENTRY + ".class";

    @Test
    void includedNamesResolveMojangAndSrgReferencesOfASimpleContentMod() throws Exception {
        MappingInputs data = EmbeddedSimpleContentData.load();
        assertEquals(MappingInputs.Scope.SIMPLE_CONTENT_CONTRACT, data.scope());
        // The scope is a contract subset, so the data must report itself as incomplete rather than
        // as full mappings.
        assertFalse(data.complete());
        // Each source hash must be exactly 64 lowercase hexadecimal characters.
        assertTrue(data.sources().stream().allMatch(source -> source.sha256().matches("[a-f0-9]{64}")));

        byte[] mojang = LegacyModJars.simpleContent().get(ENTRY);
        ContentPlan plan = extract(mojang, data);
        // The expected values come from the demo mod's bytecode: two items, the second tied to
        // demo:polished_stone in the building-blocks tab, a first block of hardness 1.5 and one
        // sound.
        assertEquals(2, plan.items().size());
        assertEquals("demo:polished_stone", plan.items().get(1).block());
        assertEquals("BUILDING_BLOCKS", plan.items().get(1).properties().creativeTab());
        assertEquals(1.5f, plan.blocks().get(0).properties().hardness());
        assertEquals("demo:hum", plan.sounds().get(0).resourceLocation());

        // The same mod as a reobfuscated 1.16.5 jar names its members by SRG names.
        byte[] srg = remap(mojang, Map.of(
                "net/minecraft/block/material/Material.STONE", "field_151576_e",
                "net/minecraft/block/AbstractBlock$Properties.of(Lnet/minecraft/block/material/Material;)"
                        + "Lnet/minecraft/block/AbstractBlock$Properties;", "func_200945_a",
                "net/minecraft/block/AbstractBlock$Properties.strength(FF)Lnet/minecraft/block/AbstractBlock$Properties;",
                "func_200948_a",
                "net/minecraft/item/ItemGroup.TAB_BUILDING_BLOCKS", "field_78030_b",
                "net/minecraft/item/ItemGroup.TAB_MISC", "field_78026_f",
                "net/minecraft/item/Item$Properties.tab(Lnet/minecraft/item/ItemGroup;)Lnet/minecraft/item/Item$Properties;",
                "func_200916_a"));
        // Plans compare by equals, so every renamed SRG member must resolve back to the same names
        // and values the Mojang build produced.
        assertEquals(plan, extract(srg, data));

        // A member outside the included data is refused.
        byte[] outside = remap(mojang, Map.of("net/minecraft/item/ItemGroup.TAB_MISC", "TAB_HOTBAR"));
        // Renaming TAB_MISC to TAB_HOTBAR leaves a reference the data lacks, and the message must
        // name it as owner.member.
        SubsetRejectionException refused = assertThrows(SubsetRejectionException.class, () -> extract(outside, data));
        assertTrue(refused.getMessage().contains("net/minecraft/item/ItemGroup.TAB_HOTBAR"), refused.getMessage());
    }

    /**
     * Wraps one class as a one-entry jar map and runs the extractor with the demo mod's id and
     * version; the data argument decides which names can resolve.
     */
    private static ContentPlan extract(byte[] entry, MappingInputs data) throws SubsetRejectionException {
        return new StaticContentExtractor().extract(Map.of(ENTRY, entry), data, LegacyModJars.MOD_ID, LegacyModJars.VERSION);
    }

    /**
     * SimpleRemapper keys are "owner.name" for fields and "owner.name" plus the descriptor for
     * methods. Flag 0 copies the reader's frames and maxs, which renaming leaves valid.
     */
    private static byte[] remap(byte[] type, Map<String, String> names) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(type).accept(new ClassRemapper(writer, new SimpleRemapper(names)), 0);
        return writer.toByteArray();
    }
}
