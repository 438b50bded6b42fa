/*
 * Builds small jars that carry the markers of a converted mod and checks what
 * ConvertedInputMarker.detect reports. Each jar has the profile and adapter-catalog manifest
 * attributes, a mods.toml with a runtime dependency, and content and adapter JSON files; only
 * content.json varies. A schemaVersion of exactly 1 is detected, 1.0 is not, and a trailing comma
 * raises IOException.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.application.AnalysisService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The converted-input check reads its markers with BoundedJsonParser. */
class ConvertedInputMarkerTest {
    @TempDir
    Path dir;

    @Test
    void markersAreReadAsStrictJsonWithExactNumbers() throws Exception {
        assertTrue(detect("one.jar", "{\"modId\":\"marked\",\"schemaVersion\":1}"));
        // 1.0 keeps its scale, so it is not schema 1.
        assertFalse(detect("scaled.jar", "{\"modId\":\"marked\",\"schemaVersion\":1.0}"));
        // A trailing comma is not strict JSON, so parsing fails rather than returning false.
        assertThrows(IOException.class, () -> detect("bad.jar", "{\"modId\":\"marked\",\"schemaVersion\":1,}"));
    }

    private boolean detect(String name, String content) throws Exception {
        // The TreeMap writes entries in name order.
        Map<String, String> entries = new TreeMap<>();
        entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nRalteLor-Profile: simple-content-v1\r\n"
                + "RalteLor-Adapter-Catalog: 1\r\n\r\n");
        entries.put("META-INF/mods.toml", """
                modLoader="javafml"
                loaderVersion="[47,)"
                [[mods]]
                modId="marked"
                version="1.0"
                [[dependencies.marked]]
                modId="raltelor_runtime"
                mandatory=true
                versionRange="[0.1.1-SNAPSHOT]"
                ordering="NONE"
                side="BOTH"
                """);
        // The marker files sit under META-INF/raltelor/marked/, matching the modId declared in
        // mods.toml.
        entries.put("META-INF/raltelor/marked/content.json", content);
        entries.put("META-INF/raltelor/marked/adapters.json", "{\"registry.simple-content.v1\":\"bootstrap\"}");
        Path jar = dir.resolve(name);
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // detect needs both the jar path and the AnalysisService result for the same jar.
        return ConvertedInputMarker.detect(jar, new AnalysisService().analyze(jar));
    }
}
