/*
 * Decides whether a scanned jar is already a converted product. detect first filters on the
 * report's metadata. It then scans the jar and captures only the manifest and two marker JSON
 * files under the mod's own directory, and confirms that the scan hashed the same bytes as the
 * report. Finally it checks the manifest attributes, a content plan naming the same mod at schema
 * version 1, and a non-empty adapter map. Missing or mismatched markers yield false, while a
 * changed input or malformed marker text throws IOException.
 */
package dev.raltelor.converter.service;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.report.CompatibilityReport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

final class ConvertedInputMarker {
    private ConvertedInputMarker() {}

    /** Accept only a complete marker set whose manifest, content plan and adapter bindings agree. */
    static boolean detect(Path input, CompatibilityReport report) throws IOException, InputRejectedException {
        // Candidates must have exactly one mod, the javafml loader and a mandatory
        // raltelor_runtime dependency; anything else is simply not converted.
        if (report.metadata().mods().size() != 1
                || !report.metadata().modLoader().equals("javafml")
                || report.metadata().dependencies().stream().noneMatch(dep ->
                dep.modId().equals("raltelor_runtime") && dep.mandatory())) {
            return false;
        }
        // The guard above ensures exactly one mod, so its id builds the marker paths; for example,
        // the id "foo" gives META-INF/raltelor/foo/content.json.
        String id = report.metadata().mods().get(0).modId();
        String content = "META-INF/raltelor/" + id + "/content.json";
        String adapters = "META-INF/raltelor/" + id + "/adapters.json";
        Set<String> paths = Set.of("META-INF/MANIFEST.MF", content, adapters);
        Map<String, byte[]> entries = new HashMap<>();
        // The visitor requests bytes only for the three wanted paths and stores each captured
        // entry by path.
        ArchiveScan scan = new SafeJarReader().scan(input, new JarEntryVisitor() {
            @Override public boolean requiresBytes(String p) { return paths.contains(p); }
            // Each captured entry is limited to 1L << 20 = 1,048,576 bytes.
            @Override public long maxCapturedBytes(String p) { return 1L << 20; }
            @Override public void visit(String p, byte[] bytes) { entries.put(p, bytes); }
        });
        // Comparing against the hash already in the report ensures the markers come from the same
        // bytes that were inspected, and not from a file replaced in between.
        if (!scan.input().sha256().equals(report.input().sha256())) {
            throw new IOException("Input changed while identifying converted markers");
        }
        // If any of the three entries is absent, the input is treated as not converted rather than
        // as an error.
        if (!entries.keySet().containsAll(paths)) {
            return false;
        }
        // getValue returns null for an absent attribute, so the constant-first equals calls below
        // return false instead of throwing.
        Attributes attributes = new Manifest(new ByteArrayInputStream(entries.get("META-INF/MANIFEST.MF")))
                .getMainAttributes();
        if (!ConversionProfile.SIMPLE_CONTENT_V1.id().equals(attributes.getValue("RalteLor-Profile"))
                || !"1".equals(attributes.getValue("RalteLor-Adapter-Catalog"))) {
            return false;
        }
        Object plan;
        Object bindings;
        try {
            // The strict decoder makes invalid UTF-8 fail as a CharacterCodingException, which is
            // an IOException. JSON syntax errors are rewrapped as IOException just below.
            plan = BoundedJsonParser.parse(decode(entries.get(content)));
            bindings = BoundedJsonParser.parse(decode(entries.get(adapters)));
        } catch (BoundedJsonParser.JsonSyntaxException invalid) {
            throw new IOException("Malformed converted-product markers", invalid);
        }
        // BigDecimal.equals also compares scale, so only a value equal to 1 with scale 0 passes.
        // The adapter bindings must be a non-empty JSON object.
        return plan instanceof Map<?, ?> root
                && id.equals(root.get("modId"))
                && new BigDecimal("1").equals(root.get("schemaVersion"))
                && bindings instanceof Map<?, ?> bound
                && !bound.isEmpty();
    }

    /**
     * REPORT makes malformed byte sequences throw instead of being replaced silently.
     */
    private static String decode(byte[] bytes) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }
}
