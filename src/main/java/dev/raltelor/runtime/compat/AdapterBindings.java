/*
 * Checks a converted mod's adapter binding file against the adapter catalog and the mod's content
 * plan. The classloader overload loads a per-mod resource and delegates to the byte overload. That
 * overload decodes strict UTF-8 and walks the JSON with a streaming reader. Each adapter entry
 * must exactly equal its catalog descriptor's reference tree, and the bound ids must then equal
 * exactly the set AdapterSelection derives from the plan's contents. Every rejection is an
 * IOException whose message begins "UNSUPPORTED: ".
 */
package dev.raltelor.runtime.compat;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.raltelor.runtime.SimpleContentPlan;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AdapterBindings {
    private AdapterBindings() {
    }

    public static void verify(
            ClassLoader classLoader,
            String modId,
            SimpleContentPlan plan) throws IOException {
        // Bindings live at a per-mod path; for example, modId "demo" reads
        // "META-INF/raltelor/demo/adapters.json".
        String resource = "META-INF/raltelor/" + modId + "/adapters.json";
        try (InputStream input = classLoader.getResourceAsStream(resource)) {
            if (input == null) throw unsupported("Missing adapter bindings; reconvert this mod with the matching converter");
            // Reading one byte past 64 KiB separates a file of exactly 65,536 bytes, which is
            // allowed, from a larger one.
            byte[] bytes = input.readNBytes(65_537);
            if (bytes.length > 65_536) throw unsupported("Adapter bindings exceed 64 KiB");
            verify(bytes, plan);
        }
    }

    public static void verify(byte[] bytes, SimpleContentPlan plan) throws IOException {
        // The size check is repeated here because this overload can be called with a byte array
        // directly.
        if (bytes.length > 65_536) throw unsupported("Adapter bindings exceed 64 KiB");
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            reader.beginObject();
            Set<String> seenTop = new HashSet<>();
            // Entries are keyed by adapter id, so duplicates are caught and the final key set can
            // be compared with the required ids.
            Map<String, Map<String, Object>> seenAdapters = new HashMap<>();
            while (reader.hasNext()) {
                String field = reader.nextName();
                if (!seenTop.add(field)) throw unsupported("Duplicate binding field");
                switch (field) {
                    case "schemaVersion" -> {
                        if (integer(reader) != 1) throw unsupported("Adapter schema mismatch");
                    }
                    case "runtimeVersion" -> {
                        if (!string(reader).equals("0.1.1-SNAPSHOT")) throw unsupported("Runtime adapter version mismatch");
                    }
                    case "adapters" -> {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // More than 64 entries are rejected before the next one is read.
                            if (seenAdapters.size() >= 64) throw unsupported("Too many adapter bindings");
                            reader.beginObject();
                            Map<String, Object> adapter = new HashMap<>();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if (adapter.containsKey(name) || !Set.of("id", "revision",
                                        "implementationClass", "method", "descriptor").contains(name)) {
                                    throw unsupported("Unknown or duplicate adapter member");
                                }
                                // revision becomes a boxed Integer and the other members become
                                // Strings, matching the value types in
                                // AdapterDescriptor.referenceTree so that Map equality can compare
                                // them.
                                Object value = name.equals("revision") ? integer(reader) : string(reader);
                                adapter.put(name, value);
                            }
                            reader.endObject();
                            // All five members must appear.
                            if (!adapter.keySet().equals(Set.of("id", "revision", "implementationClass", "method", "descriptor"))) {
                                throw unsupported("Incomplete adapter binding");
                            }
                            String id = (String) adapter.get("id");
                            AdapterDescriptor expected = AdapterCatalog.find(id)
                                    .orElseThrow(() -> unsupported("No implemented adapter: " + id));
                            // Every member must equal the catalog's value. For a repeated id,
                            // putIfAbsent returns the earlier entry, which rejects the duplicate.
                            if (!expected.referenceTree().equals(adapter) || seenAdapters.putIfAbsent(id, adapter) != null)
                                throw unsupported("Adapter entrypoint/revision mismatch or duplicate");
                        }
                        reader.endArray();
                    }
                    default -> throw unsupported("Unknown binding field: " + field);
                }
            }
            reader.endObject();
            // All three top-level fields are required, and nothing may follow the object.
            if (reader.peek() != JsonToken.END_DOCUMENT || !seenTop.equals(Set.of("schemaVersion", "runtimeVersion", "adapters")))
                throw unsupported("Incomplete or trailing adapter binding data");
            // Flags describing which kinds of content the plan uses decide which adapter ids are
            // required.
            Set<String> required = Set.copyOf(AdapterSelection.required(
                    !plan.items().isEmpty(),
                    !plan.blocks().isEmpty(),
                    plan.items().stream().anyMatch(item -> item.block() != null),
                    !plan.sounds().isEmpty(),
                    plan.items().stream().anyMatch(item -> item.properties().creativeTab() != null)));
            // The equality fails both on a missing binding and on an extra one.
            if (!required.equals(seenAdapters.keySet())) throw unsupported("Bindings do not cover exactly the plan's implemented adapters");
        } catch (IllegalStateException | NumberFormatException malformed) {
            throw unsupported("Malformed adapter binding data");
        }
    }

    private static String string(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.STRING) throw unsupported("Expected binding string");
        String value = reader.nextString();
        // Blank strings and strings over 1024 characters are rejected.
        if (value.isBlank() || value.length() > 1024) throw unsupported("Invalid binding string");
        return value;
    }

    private static int integer(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) throw unsupported("Expected integer revision");
        String value = reader.nextString();
        // One to eight plain digits are allowed, so there is no sign, fraction or exponent and the
        // value always fits an int.
        if (!value.matches("[0-9]{1,8}")) throw unsupported("Invalid integer revision");
        return Integer.parseInt(value);
    }

    private static IOException unsupported(String reason) {
        return new IOException("UNSUPPORTED: " + reason);
    }
}
