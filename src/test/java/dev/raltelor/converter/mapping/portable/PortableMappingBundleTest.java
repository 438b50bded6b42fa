/*
 * Round-trips mapping inputs through a portable bundle on disk and checks that changes to it are
 * caught. Each test loads the fixture profile, exports it to a fresh directory and takes the
 * manifest fingerprint. Loading with that fingerprint rejects any changed byte as
 * ChangedBundleException. Loading with null still checks the manifest's shape and the paths it
 * names.
 */
package dev.raltelor.converter.mapping.portable;

import dev.raltelor.converter.mapping.LegacySymbol;
import dev.raltelor.converter.mapping.MappingDatabaseGenerator;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.mapping.source.MappingInputsLoader;
import dev.raltelor.converter.mapping.source.MappingProfileFixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortableMappingBundleTest {
    /**
     * One method and one field in legacy SRG names; the rules generated from the original and the
     * reloaded inputs must match, which shows the bundle keeps what generation needs.
     */
    private static final List<LegacySymbol> SYMBOLS = List.of(
            LegacySymbol.method("net/minecraft/item/Item$Properties", "func_200917_a", "(I)Lnet/minecraft/item/Item$Properties;"),
            LegacySymbol.field("net/minecraft/item/Item", "field_77777_a", "I"));

    @TempDir
    Path dir;

    @Test
    void exportedBundleLoadsBackTheSameMappings() throws IOException {
        // The profile goes under its own subdirectory so that bundle directories can sit beside it
        // in the same temporary dir.
        MappingInputs inputs = new MappingInputsLoader().load(MappingProfileFixture.write(dir.resolve("profile")));
        Path bundle = PortableMappingBundle.export(inputs, dir.resolve("bundle"));
        String fingerprint = PortableMappingBundle.manifestFingerprint(bundle);
        MappingInputs loaded = PortableMappingBundle.load(bundle, fingerprint);

        assertTrue(loaded.complete());
        assertEquals(inputs.sources(), loaded.sources());
        assertEquals(inputs.diagnostics(), loaded.diagnostics());
        assertEquals(inputs.legacyApi().classes(), loaded.legacyApi().classes());
        // Only the class counts of the target official mappings are compared here; the rule
        // comparison below covers the names actually used.
        assertEquals(inputs.targetOfficial().getClasses().size(), loaded.targetOfficial().getClasses().size());
        // List.copyOf turns the rules into lists, so the comparison is order-sensitive and two
        // runs must emit rules in the same order.
        assertEquals(List.copyOf(new MappingDatabaseGenerator(inputs).generate(SYMBOLS).rules()),
                List.copyOf(new MappingDatabaseGenerator(loaded).generate(SYMBOLS).rules()));

        // The same inputs export to the same bytes; an existing destination is never reused.
        assertEquals(fingerprint, PortableMappingBundle.manifestFingerprint(
                PortableMappingBundle.export(inputs, dir.resolve("again"))));
        // Exporting onto the existing bundle directory throws, and the fingerprint check after it
        // shows the failed export left the bundle unchanged.
        assertThrows(IOException.class, () -> PortableMappingBundle.export(inputs, bundle));
        assertEquals(fingerprint, PortableMappingBundle.manifestFingerprint(bundle));
    }

    @Test
    void changedOrMalformedBundlesAreRefused() throws IOException {
        MappingInputs inputs = new MappingInputsLoader().load(MappingProfileFixture.write(dir.resolve("profile")));
        Path bundle = PortableMappingBundle.export(inputs, dir.resolve("bundle"));
        String fingerprint = PortableMappingBundle.manifestFingerprint(bundle);

        // Flipping the low bit of the last byte changes exactly one byte of the index file; load
        // with the fingerprint must notice it.
        Path index = bundle.resolve("target.srg.index");
        byte[] original = Files.readAllBytes(index);
        byte[] changed = original.clone();
        changed[changed.length - 1] ^= 1;
        Files.write(index, changed);
        assertThrows(PortableMappingBundle.ChangedBundleException.class, () -> PortableMappingBundle.load(bundle, fingerprint));
        // The original bytes are restored so the manifest checks that follow start from a valid
        // bundle.
        Files.write(index, original);

        Path manifest = bundle.resolve("manifest.json");
        String text = Files.readString(manifest);
        // An unknown key keeps the JSON well formed but changes the manifest bytes, so the
        // fingerprint no longer matches.
        Files.writeString(manifest, text.replace("\"schemaVersion\": 1", "\"schemaVersion\": 1, \"extra\": 0"));
        assertThrows(PortableMappingBundle.ChangedBundleException.class, () -> PortableMappingBundle.load(bundle, fingerprint));
        // Without a fingerprint the extra key is still refused, as a plain IOException rather than
        // a change, so the manifest schema admits no unknown keys.
        IOException malformed = assertThrows(IOException.class, () -> PortableMappingBundle.load(bundle, null));
        assertFalse(malformed instanceof PortableMappingBundle.ChangedBundleException);

        // Prefixing ../ points the manifest outside the bundle directory; load refuses it even
        // without a fingerprint.
        Files.writeString(manifest, text.replace("target.srg", "../target.srg"));
        assertThrows(IOException.class, () -> PortableMappingBundle.load(bundle, null));
        Files.writeString(manifest, text);
        // Writing back the original text gives the original fingerprint, so the fingerprint
        // depends only on bundle content.
        assertEquals(fingerprint, PortableMappingBundle.manifestFingerprint(bundle));
        assertEquals(inputs.sources(), PortableMappingBundle.load(bundle, fingerprint).sources());
    }
}
