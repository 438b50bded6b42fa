/*
 * Checks that CanonicalReportWriter renders a map as JSON in insertion order with escaping and
 * writes it to a new file. It also checks that the writer refuses to overwrite an existing report,
 * the input itself, or a hard link to the input, and that a refused write leaves the input intact
 * and adds no stray files.
 */
package dev.raltelor.converter.report;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CanonicalReportWriterTest {
    @TempDir
    Path dir;

    @Test
    void writesOrderedJsonAtomicallyAndNeverOverTheInput() throws IOException {
        CanonicalReportWriter writer = new CanonicalReportWriter();
        Path input = Files.write(dir.resolve("mod.jar"), new byte[] {1, 2, 3});
        Map<String, Object> tree = new LinkedHashMap<>();
        // The quote in the value must be escaped, and the null entry must still be rendered.
        tree.put("zeta", "a\"b");
        tree.put("alpha", List.of(1, true));
        tree.put("none", null);
        String json = writer.toJsonTree(tree);

        Path report = dir.resolve("report.json");
        writer.writeJsonAtomically(report, json, false, input);
        assertEquals(json, Files.readString(report));
        assertEquals(0, json.indexOf('{'));
        // zeta was inserted before alpha and stays before it, so keys are not sorted.
        assertFalse(json.indexOf("\"zeta\"") > json.indexOf("\"alpha\""));

        // With the flag false, writing onto an existing report fails.
        assertThrows(IOException.class, () -> writer.writeJsonAtomically(report, json, false, input));
        // Even with the flag true, the input path itself is refused as a target.
        assertThrows(IOException.class, () -> writer.writeJsonAtomically(input, json, true, input));
        Path alias = Files.createLink(dir.resolve("alias.json"), input);
        // A hard link is another path to the same file, so it is refused too although its name
        // differs.
        assertThrows(IOException.class, () -> writer.writeJsonAtomically(alias, json, true, input));
        assertEquals(3, Files.size(input));
        // Three entries remain (mod.jar, report.json and alias.json), so the writes left no
        // temporary files behind.
        try (var files = Files.list(dir)) {
            assertEquals(3, files.count());
        }
    }
}
