/*
 * Loads the fixture profile through MappingInputsLoader and checks how the ProGuard, TSRG and
 * API-jar files are read, merged and joined. The first test traces one method and one field from
 * legacy SRG names, through both versions' official names, to target SRG names using
 * MappingDatabaseGenerator. The second test rewrites the target server file between loads so that
 * it conflicts with the client file or fails to parse, and expects an IOException each time.
 */
package dev.raltelor.converter.mapping.source;

import dev.raltelor.converter.mapping.LegacySymbol;
import dev.raltelor.converter.mapping.MappingDatabase;
import dev.raltelor.converter.mapping.MappingDatabaseGenerator;
import dev.raltelor.converter.mapping.MappingStatus;
import dev.raltelor.converter.mapping.TargetSymbol;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MappingInputsLoaderTest {
    @TempDir
    Path dir;

    @Test
    void profileOfProguardAndTsrgFilesResolvesTheirNames() throws IOException {
        MappingInputs inputs = new MappingInputsLoader().load(MappingProfileFixture.write(dir));
        assertTrue(inputs.complete());
        // Source ids are the profile keys; a list-valued key such as apiJars gets an index suffix
        // for each entry.
        assertEquals(List.of("legacy.clientMappings", "legacy.serverMappings", "legacy.srg", "target.clientMappings",
                "target.serverMappings", "target.srg", "legacy.apiJars[0]", "target.apiJars[0]"),
                inputs.sources().stream().map(MappingSource::id).toList());
        // Client and server official files merge; the named side is the original.
        assertEquals(3, inputs.legacyOfficial().getClasses().size());
        assertEquals("blx$a", inputs.legacyOfficial().remapClass("net/minecraft/world/item/Item$Properties"));
        // ProGuard type names are converted to descriptors: java.lang.String[] becomes
        // [Ljava/lang/String;.
        assertEquals("[Ljava/lang/String;", inputs.legacyOfficial().getClass("net/minecraft/world/item/Item$Properties")
                .getField("tags").getDescriptor());
        assertEquals("(Lblx$a;)V", inputs.legacyOfficial().getClass("net/minecraft/world/item/Item")
                .getMethod("<init>", "(Lnet/minecraft/world/item/Item$Properties;)V").getMappedDescriptor());
        assertEquals("net/minecraft/item/Item$Properties", inputs.legacySrg().remapClass("blx$a"));
        // TSRG v1 field lines carry no type, so the field's descriptor is null.
        assertNull(inputs.legacySrg().getClass("blx$a").getField("b").getDescriptor());
        // A class absent from the SRG file maps to itself.
        assertEquals("unknown/Name", inputs.targetSrg().remapClass("unknown/Name"));

        // The generator joins the official, SRG and API names of both versions.
        LegacySymbol method = LegacySymbol.method("net/minecraft/item/Item$Properties", "func_200917_a",
                "(I)Lnet/minecraft/item/Item$Properties;");
        LegacySymbol field = LegacySymbol.field("net/minecraft/item/Item", "field_77777_a", "I");
        MappingDatabase database = new MappingDatabaseGenerator(inputs).generate(List.of(method, field));
        assertEquals(MappingStatus.RESOLVED, database.resolve(method).status());
        // Trace: func_200917_a is blx$a.a, officially stacksTo; in the target that is cfu$a.a,
        // whose target SRG name is m_41487_, with the descriptor rewritten into the new package.
        assertEquals(new TargetSymbol(method.kind(), "net/minecraft/world/item/Item$Properties", "m_41487_",
                "(I)Lnet/minecraft/world/item/Item$Properties;"), database.resolve(method).target());
        // field_77777_a is blx.c, officially maxStackSize; in the target that is cfu.d, which the
        // target SRG file names f_41370_.
        assertEquals("f_41370_", database.resolve(field).target().name());
    }

    @Test
    void unreadableOrConflictingMappingFilesAreRefused() throws IOException {
        Path profile = MappingProfileFixture.write(dir);
        MappingProfileFixture.text(dir.resolve("target/server_mappings.txt"), """
                net.minecraft.world.item.Item -> cfu:
                    int maxStackSize -> e
                """);
        IOException conflict = assertThrows(IOException.class, () -> new MappingInputsLoader().load(profile));
        assertEquals("target official mappings conflict for field net/minecraft/world/item/Item.maxStackSize",
                conflict.getMessage());

        // A field line with a type but no name cannot be parsed.
        MappingProfileFixture.text(dir.resolve("target/server_mappings.txt"), "net.minecraft.world.item.Item -> cfu:\n    int -> e\n");
        assertThrows(IOException.class, () -> new MappingInputsLoader().load(profile));
        // A line without the "->" arrow cannot be parsed as a ProGuard class line.
        MappingProfileFixture.text(dir.resolve("target/server_mappings.txt"), "a b c\n");
        assertThrows(IOException.class, () -> new MappingInputsLoader().load(profile));
    }
}
