package dev.raltelor.converter.service;

import dev.raltelor.converter.mapping.portable.PortableMappingBundle;
import dev.raltelor.converter.mapping.source.MappingInputsLoader;
import dev.raltelor.converter.mapping.source.MappingProfileFixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MappingDataTest {
    @TempDir
    Path dir;

    @Test
    void reviewPinsTheBundleAndAMissingSelectionNeedsData() throws IOException {
        Path bundle = PortableMappingBundle.export(new MappingInputsLoader().load(MappingProfileFixture.write(dir)),
                dir.resolve("bundle"));
        MappingDataReview review = MappingDataReview.inspect(MappingData.bundle(bundle));
        assertEquals(PortableMappingBundle.manifestFingerprint(bundle), review.selection().expectedManifestSha256().orElseThrow());

        Files.writeString(bundle.resolve("manifest.json"), Files.readString(bundle.resolve("manifest.json")) + " ");
        // The engine reports these two as MAPPING_DATA_CHANGED and MAPPING_DATA_REQUIRED.
        assertThrows(PortableMappingBundle.ChangedBundleException.class, review.selection()::load);
        assertThrows(MappingData.MissingMappingDataException.class, MappingData.unavailable()::load);
    }
}
