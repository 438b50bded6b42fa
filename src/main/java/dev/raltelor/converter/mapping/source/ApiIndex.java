/*
 * Builds an immutable, name-sorted index of class declarations from a list of JAR files, and
 * records a SHA-256 digest for each JAR. readWithSources reads each JAR through a byte-limited
 * stream from BoundedInputs, then a digest stream, then a ZIP reader. Class entries are parsed
 * with ASM into class headers plus method and field signatures, and other entries are only read so
 * their size counts. The entry count, inflated byte total and member count are running totals over
 * all JARs of one call. A class found in two JARs is accepted only when both declarations are
 * equal records.
 */
package dev.raltelor.converter.mapping.source;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStoppedException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class ApiIndex {
    /**
     * Cap on methods plus fields, summed over every class of every JAR in one read.
     */
    private static final int MAX_MEMBERS = 2_000_000;
    /**
     * Sorting members by name, then descriptor, then access makes ApiClass equality independent of
     * declaration order in the class file, so the conflict check in readWithSources compares
     * content only.
     */
    private static final Comparator<ApiMember> MEMBER_ORDER =
            Comparator.comparing(ApiMember::name)
                    .thenComparing(ApiMember::descriptor)
                    .thenComparingInt(ApiMember::access);
    private final Map<String, ApiClass> classes;
    /**
     * Copies into a TreeMap, so iteration is sorted by internal name. Each value's own name must
     * equal its key, so a class stored as "a/B" must declare "a/B".
     */
    public ApiIndex(Map<String, ApiClass> classes) {
        TreeMap<String, ApiClass> copy = new TreeMap<>(classes);
        copy.forEach((name, value) -> {
            OperationControl.checkpoint();
            if (!name.equals(value.name())) {
                throw new IllegalArgumentException("API class key differs from its name");
            }
        });
        this.classes = Collections.unmodifiableMap(copy);
    }
    public static ApiIndex empty() {
        return new ApiIndex(Map.of());
    }
    public boolean hasClass(String internalName) {
        return classes.containsKey(internalName);
    }
    /**
     * Returns null when the name is not indexed.
     */
    public ApiClass getClass(String internalName) {
        return classes.get(internalName);
    }
    public Map<String, ApiClass> classes() {
        return classes;
    }
    /**
     * Labels come out as "api[0]", "api[1]" and so on, in list order.
     */
    public static ApiIndex read(List<Path> jars) throws IOException {
        return readWithSources(jars, "api", "LOCAL_PROFILE").index();
    }

    /**
     * Returns the index together with one MappingSource per JAR, in the order of the jars list.
     */
    static ReadResult readWithSources(List<Path> jars, String id, String origin) throws IOException {
        Map<String, ApiClass> classes = new TreeMap<>();
        List<MappingSource> sources = new ArrayList<>();
        // These three counters span all JARs, unlike names and digest, which restart for each JAR.
        long inflated = 0;
        int entries = 0;
        int members = 0;
        for (int jarIndex = 0; jarIndex < jars.size(); jarIndex++) {
            OperationControl.checkpoint();
            String label = id + "[" + jarIndex + "]";
            MessageDigest digest = BoundedInputs.sha256();
            // Entry names are checked for duplicates only within one JAR; across JARs, repeated
            // classes are handled by the conflict check instead.
            Set<String> names = new HashSet<>();
            boolean anyEntry = false;
            try (InputStream raw = BoundedInputs.open(
                            jars.get(jarIndex), BoundedInputs.JAR_BYTES, label);
                 DigestInputStream hashed = new DigestInputStream(raw, digest);
                 ZipInputStream zip = new ZipInputStream(hashed)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    OperationControl.checkpoint();
                    anyEntry = true;
                    // The pre-increment counts this entry before comparing, so the 100,001st entry
                    // overall throws.
                    if (++entries > BoundedInputs.ENTRY_COUNT) {
                        throw new IOException("API entry limit exceeded");
                    }
                    if (entry.getName().length() > 4_096 || !names.add(entry.getName())) {
                        throw new IOException(label + " has an oversized or duplicate entry name");
                    }
                    // What is left of the shared inflated budget, e.g. 1 GiB minus 300 MiB already
                    // inflated leaves 724 MiB for this entry.
                    long remaining = BoundedInputs.INFLATED_BYTES - inflated;
                    // Directories and non-class resources are drained with no output buffer, so
                    // they use up the inflated budget without being kept.
                    if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                        inflated += BoundedInputs.transfer(
                                zip, remaining, label + " resource", null);
                        continue;
                    }
                    if (entry.getName().startsWith("META-INF/versions/")) {
                        throw new IOException(label + " contains multi-release API classes; "
                                + "select one Java 17 API view");
                    }
                    // A class may not exceed the smaller of the remaining budget and 16 MiB;
                    // transfer throws once that is passed.
                    byte[] bytes = BoundedInputs.read(zip, Math.min(
                            remaining, BoundedInputs.CLASS_BYTES), label + " class");
                    inflated += bytes.length;
                    ApiClass declaration = parse(bytes, label);
                    // An entry "a/B.class" must declare the class "a/B", so a class cannot be
                    // indexed under a different path.
                    if (!entry.getName().equals(declaration.name() + ".class")) {
                        throw new IOException(label + " class name does not match its JAR entry");
                    }
                    members += declaration.methods().size() + declaration.fields().size();
                    if (members > MAX_MEMBERS) {
                        throw new IOException("API member limit exceeded");
                    }
                    // The first declaration is kept; an equal one from a later JAR is dropped
                    // silently, and an unequal one aborts the whole read.
                    ApiClass old = classes.putIfAbsent(declaration.name(), declaration);
                    if (old != null && !old.equals(declaration)) {
                        throw new IOException(
                                "Conflicting API declarations for " + declaration.name());
                    }
                }
                // Drain the rest of the file so the digest covers every byte.
                BoundedInputs.transfer(hashed, BoundedInputs.JAR_BYTES, label, null);
            } catch (IllegalArgumentException malformed) {
                // Turns an IllegalArgumentException raised while reading the archive into an
                // IOException naming the JAR.
                throw new IOException(label + " is not a readable API JAR", malformed);
            }
            // A file that yields no entries at all, such as an empty file, is rejected rather than
            // producing an empty contribution.
            if (!anyEntry) {
                throw new IOException(label + " has no readable ZIP entries");
            }
            // The digest covers every byte that passed through the hashing stream, including the
            // tail drained after the last entry.
            sources.add(new MappingSource(
                    label, HexFormat.of().formatHex(digest.digest()), origin));
        }
        return new ReadResult(new ApiIndex(classes), sources);
    }

    /**
     * Reads only the class header and member signatures; method bodies, debug data and frames are
     * skipped by the reader flags.
     */
    private static ApiClass parse(byte[] bytes, String label) throws IOException {
        List<ApiMember> methods = new ArrayList<>();
        List<ApiMember> fields = new ArrayList<>();
        // A one-element array lets the anonymous visitor store the header, since it cannot assign
        // a local variable.
        ApiClass[] declaration = new ApiClass[1];
        try {
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String name,
                                  String signature, String superName, String[] interfaces) {
                    OperationControl.checkpoint();
                    // Members are left empty here and filled in from the collected lists once
                    // visiting ends.
                    declaration[0] = new ApiClass(
                            name, access, superName, List.of(interfaces),
                            List.of(), List.of());
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    OperationControl.checkpoint();
                    methods.add(new ApiMember(name, descriptor, access));
                    // Returning null means nothing inside the method or field is visited.
                    return null;
                }

                @Override
                public FieldVisitor visitField(int access, String name, String descriptor,
                                               String signature, Object value) {
                    OperationControl.checkpoint();
                    fields.add(new ApiMember(name, descriptor, access));
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (OperationStoppedException stopped) {
            // Caught before the RuntimeException handler so a stop is passed on as is instead of
            // being reported as malformed bytecode.
            throw stopped;
        } catch (RuntimeException malformed) {
            throw new IOException(
                    label + " contains malformed or unsupported class bytecode",
                    malformed);
        }
        if (declaration[0] == null) {
            throw new IOException(label + " has no class declaration");
        }
        ApiClass result = declaration[0];
        // Duplicates are judged by name and descriptor only, so two entries differing just in
        // access flags still count as duplicates.
        requireUniqueMembers(methods, label + " methods");
        requireUniqueMembers(fields, label + " fields");
        // Rebuilding through the record constructor sorts the collected members.
        return new ApiClass(result.name(), result.access(), result.superName(),
                result.interfaces(), methods, fields);
    }

    private static void requireUniqueMembers(List<ApiMember> members, String label)
            throws IOException {
        Set<String> signatures = new HashSet<>();
        for (ApiMember member : members) {
            OperationControl.checkpoint();
            // The NUL separator keeps name and descriptor apart, so "a" with "()V" gives "a\0()V".
            if (!signatures.add(member.name() + '\0' + member.descriptor())) {
                throw new IOException(label + " contain duplicate declarations for "
                        + member.name() + member.descriptor());
            }
        }
    }

    /**
     * Pairs the built index with the per-JAR sources for callers inside this package.
     */
    record ReadResult(ApiIndex index, List<MappingSource> sources) {}
    public record ApiClass(String name, int access, String superName,
                           List<String> interfaces, List<ApiMember> methods,
                           List<ApiMember> fields) {
        /**
         * Interfaces are copied, and members are sorted and made unmodifiable, so two declarations
         * with the same members in any order are equal.
         */
        public ApiClass {
            Objects.requireNonNull(name, "name");
            interfaces = List.copyOf(interfaces);
            methods = methods.stream().sorted(MEMBER_ORDER).toList();
            fields = fields.stream().sorted(MEMBER_ORDER).toList();
        }
    }
    public record ApiMember(String name, String descriptor, int access) {
        /**
         * Name and descriptor must be present; access is a plain int of bytecode flags.
         */
        public ApiMember {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }
}
