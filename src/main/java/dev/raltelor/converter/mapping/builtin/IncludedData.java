/*
 * Loads data files packaged next to this class and turns them into the pieces MappingInputs needs.
 * resource returns a file's raw bytes, source records those bytes' SHA-256 as provenance, and api
 * parses the declaration text into an ApiIndex. The embedded loaders read each file once and pass
 * the same byte array to both the parser and source, so the recorded digest covers exactly the
 * bytes that were parsed.
 */
package dev.raltelor.converter.mapping.builtin;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.MappingSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.srgutils.IMappingBuilder;
import net.minecraftforge.srgutils.IMappingFile;

/** Reads the data files shipped beside these classes; each source records its file's SHA-256. */
final class IncludedData {
    private IncludedData() {
    }

    static byte[] resource(String name) throws IOException {
        // A relative name resolves against this class's package, so the files sit beside the class
        // on the class path.
        try (InputStream input = IncludedData.class.getResourceAsStream(name)) {
            // getResourceAsStream returns null rather than throwing when the resource is absent.
            if (input == null) throw new IOException("Included mapping data is missing: " + name);
            return input.readAllBytes();
        }
    }

    static MappingSource source(String id, byte[] bytes) {
        try {
            return new MappingSource(id, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
                    "INCLUDED_FINITE_CONTRACT");
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is required of every Java platform, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    static IMappingFile empty() {
        // The builder has no entries, so the map between the "source" and "target" namespaces
        // holds no classes.
        return IMappingBuilder.create("source", "target").build().getMap("source", "target");
    }

    /**
     * Lines "class ACCESS NAME SUPER [INTERFACE ...]", each followed by tab-indented lines
     * "field|method ACCESS NAME DESCRIPTOR"; access flags are written as 0x hex.
     */
    static ApiIndex api(byte[] bytes) {
        // The TreeMap keeps classes sorted by name; a class named twice keeps its last
        // declaration.
        Map<String, ApiIndex.ApiClass> classes = new TreeMap<>();
        String[] header = null;
        List<ApiIndex.ApiMember> fields = new ArrayList<>();
        List<ApiIndex.ApiMember> methods = new ArrayList<>();
        for (String line : new String(bytes, StandardCharsets.UTF_8).lines().toList()) {
            String[] parts = line.trim().split(" ");
            // The raw line is tested before trimming, since only the leading tab tells a member
            // line from a class header.
            if (line.startsWith("\t")) {
                (parts[0].equals("field") ? fields : methods).add(
                        new ApiIndex.ApiMember(parts[2], parts[3], Integer.decode(parts[1])));
                continue;
            }
            // A new header closes the class collected so far.
            if (header != null) classes.put(header[2], declaration(header, fields, methods));
            header = parts;
            // Fresh lists, because the previous ones now belong to the finished ApiClass.
            fields = new ArrayList<>();
            methods = new ArrayList<>();
        }
        // The last class has no following header, so it is closed here.
        if (header != null) classes.put(header[2], declaration(header, fields, methods));
        return new ApiIndex(classes);
    }

    private static ApiIndex.ApiClass declaration(String[] header, List<ApiIndex.ApiMember> fields,
                                                 List<ApiIndex.ApiMember> methods) {
        // The fourth word is the superclass and any further words are interfaces, an empty list
        // when there are none; methods are passed before fields.
        return new ApiIndex.ApiClass(header[2], Integer.decode(header[1]), header[3],
                List.of(header).subList(4, header.length), methods, fields);
    }
}
