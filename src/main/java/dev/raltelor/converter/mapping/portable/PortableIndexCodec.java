/*
 * Writes a mapping file and an API index into a bounded binary form and reads them back, checking
 * every name, descriptor, count and string on both sides. Writers open a new file through
 * output(), which caps total bytes, then emit a magic, schema 1 and length-prefixed records in a
 * fixed order: packages, then classes, each with fields before methods. Readers wrap the file in
 * VerifiedInput, which counts and hashes every byte. After the last record, verifyEnd() requires
 * end of file and a digest equal to the expected hex before any result is returned. A Budget
 * passed to several reads sums their declared record counts against one shared cap.
 */
package dev.raltelor.converter.mapping.portable;

import dev.raltelor.converter.mapping.source.ApiIndex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraftforge.srgutils.IMappingBuilder;
import net.minecraftforge.srgutils.IMappingFile;

/** Bounded, schema-exact codecs for mapping and API identity indexes. */
final class PortableIndexCodec {
    /**
     * Written before schema 1 in every mapping file; header() rejects a file whose first int
     * differs, so an API file cannot be parsed as mappings.
     */
    static final int MAPPING_MAGIC = 0x4C424D50;

    static final int API_MAGIC = 0x4C424150;

    /**
     * Applies to fields plus methods summed over all classes of one index, not per class.
     */
    static final int MAX_MEMBERS = 500_000;

    /**
     * Used as the cap for both package and class counts.
     */
    static final int MAX_CLASSES = 100_000;

    static final int MAX_RECORDS = 2_000_000;

    /**
     * Measured in UTF-8 bytes, not characters, so 2,000 two-byte characters (4,000 bytes) pass but
     * 2,100 do not.
     */
    static final int MAX_STRING_BYTES = 4096;

    /**
     * Enforced by the counting streams in output() and VerifiedInput, so it bounds both written
     * and read files.
     */
    private static final long MAX_INDEX_BYTES = 67_108_864L;

    private PortableIndexCodec() {
    }

    static void writeMappings(Path destination,
            IMappingFile mappings) throws IOException {
        try (DataOutputStream out = output(destination)) {
            out.writeInt(MAPPING_MAGIC);
            out.writeInt(1);
            // Sorting by original name makes the byte output independent of the source's iteration
            // order.
            List<? extends IMappingFile.IPackage> packages = mappings.getPackages().stream()
                    .sorted(Comparator.comparing(IMappingFile.INode::getOriginal)).toList();
            writeCount(out, packages.size(), MAX_CLASSES);
            for (IMappingFile.IPackage pkg : packages) {
                // Names are validated before anything is written, so an invalid name aborts before
                // its record reaches the file; packages pass true because the default package has
                // an empty name.
                name(pkg.getOriginal(), true);
                name(pkg.getMapped(), true);
                string(out, pkg.getOriginal());
                string(out, pkg.getMapped());
            }
            List<? extends IMappingFile.IClass> classes = mappings.getClasses().stream()
                    .sorted(Comparator.comparing(IMappingFile.INode::getOriginal)).toList();
            writeCount(out, classes.size(), MAX_CLASSES);
            Set<String> mapped = new HashSet<>();
            long members = 0L;
            for (IMappingFile.IClass klass : classes) {
                PortableMappingBundle.checkpoint();
                name(klass.getOriginal(), false);
                name(klass.getMapped(), false);
                // Two classes may not share a mapped name; readMappings enforces the same rule
                // with unique().
                if (!mapped.add(klass.getMapped())) {
                    throw new IOException("Mapping classes are not injective");
                }
                string(out, klass.getOriginal());
                string(out, klass.getMapped());
                List<? extends IMappingFile.IField> fields = klass.getFields().stream()
                        .sorted(Comparator.comparing(
                                IMappingFile.INode::getOriginal)).toList();
                members += fields.size(); writeCount(out, fields.size(), MAX_MEMBERS);
                for (IMappingFile.IField field : fields) {
                    memberName(field.getOriginal(), false);
                    memberName(field.getMapped(), false);
                    if (field.getDescriptor() != null)
                        descriptor(field.getDescriptor(), false);
                    string(out, field.getOriginal());
                    // A missing field descriptor is written as the -1 length marker rather than an
                    // empty string.
                    string(out, field.getMapped()); nullable(out, field.getDescriptor());
                }
                // Methods are ordered by name and then descriptor because overloads share a name.
                List<? extends IMappingFile.IMethod> methods = klass.getMethods().stream()
                        .sorted(Comparator.comparing(
                                IMappingFile.IMethod::getOriginal).thenComparing(
                                IMappingFile.IMethod::getDescriptor)).toList();
                // The running total spans all classes: three classes of 200,000 methods each pass
                // the first two (400,000) and fail on the third (600,000).
                members += methods.size(); if (members > MAX_MEMBERS)
                    throw new IOException("Mapping member limit exceeded");
                writeCount(out, methods.size(), MAX_MEMBERS);
                for (IMappingFile.IMethod method : methods) {
                    memberName(method.getOriginal(), true);
                    memberName(method.getMapped(), true);
                    descriptor(method.getDescriptor(), true);
                    string(out, method.getOriginal());
                    string(out, method.getMapped());
                    string(out, method.getDescriptor());
                }
            }
        }
    }

    static IMappingFile readMappings(Path file, String expectedSha,
            Budget budget) throws IOException {
        try (VerifiedInput source = new VerifiedInput(file, expectedSha)) {
            DataInputStream in = source.input;
            header(in, MAPPING_MAGIC);
            // These side names must match the ones passed to getMap when the builder is finished.
            IMappingBuilder builder = IMappingBuilder.create("source", "target");
            int packages = count(in, MAX_CLASSES, budget);
            Set<String> packageNames = new HashSet<>();
            for (int i = 0; i < packages; i++) {
                // Strings are read before they are validated; readString has already bounded their
                // byte length.
                String original = string(in);
                String mapped = string(in);
                name(original, true);
                name(mapped, true);
                unique(packageNames, original, "package");
                builder.addPackage(original, mapped);
            }
            int classCount = count(in, MAX_CLASSES, budget);
            // An index with no classes is rejected even though its header and counts are well
            // formed.
            if ( classCount == 0 ) throw new IOException("Empty mapping index");
            Set<String> originals = new HashSet<>();
            Set<String> mapped = new HashSet<>();
            long members = 0L;
            for (int i = 0; i < classCount; i++) {
                PortableMappingBundle.checkpoint();
                String original = string(in);
                String mappedName = string(in);
                name(original, false);
                name(mappedName, false);
                unique(originals, original, "class");
                unique(mapped, mappedName, "mapped class");
                IMappingBuilder.IClass klass = builder.addClass(original, mappedName);
                int fieldCount = count(in, MAX_MEMBERS, budget);
                // The member total is checked after each count is read, before that many records
                // are parsed.
                members += fieldCount; if (members > MAX_MEMBERS) throw new IOException("Mapping member limit exceeded");
                Set<String> fieldNames = new HashSet<>();
                for (int j = 0; j < fieldCount; j++) {
                    String fieldOriginal = string(in);
                    String fieldMapped = string(in);
                    String descriptor = nullable(in);
                    memberName(fieldOriginal, false);
                    memberName(fieldMapped, false);
                    unique(fieldNames, fieldOriginal, "field");
                    IMappingBuilder.IField field = klass.field(fieldOriginal, fieldMapped);
                    if (descriptor != null) { descriptor(descriptor, false);
                        field.descriptor(descriptor); }
                }
                int methodCount = count(in, MAX_MEMBERS, budget);
                members += methodCount; if (members > MAX_MEMBERS) throw new IOException("Mapping member limit exceeded");
                Set<String> methodNames = new HashSet<>();
                for (int j = 0; j < methodCount; j++) {
                    String methodOriginal = string(in);
                    String methodMapped = string(in);
                    String descriptor = string(in);
                    memberName(methodOriginal, true);
                    memberName(methodMapped, true); descriptor(descriptor, true);
                    // Overloads are told apart by appending the descriptor to the name, so two
                    // methods clash only if both match.
                    unique(methodNames, methodOriginal + descriptor, "method");
                    klass.method(descriptor, methodOriginal, methodMapped);
                }
            }
            // Trailing bytes and the digest are checked before the mapping is built, so a changed
            // or padded file yields no result.
            source.verifyEnd();
            return builder.build().getMap("source", "target");
        } catch (IllegalArgumentException invalidIndex) {
            throw new IOException("Invalid mapping index declarations", invalidIndex);
        }
    }

    static void writeApi(Path destination, ApiIndex index) throws IOException {
        try (DataOutputStream out = output(destination)) {
            out.writeInt(API_MAGIC); out.writeInt(1);
            writeCount(out, index.classes().size(), MAX_CLASSES);
            long members = 0L;
            for (ApiIndex.ApiClass klass : index.classes().values()) {
                PortableMappingBundle.checkpoint();
                name(klass.name(), false);
                string(out, klass.name()); access(klass.access());
                out.writeInt(klass.access());
                if (klass.superName() != null) name(klass.superName(), false);
                nullable(out, klass.superName());
                // 1024 is the same interface cap that readApi passes to count().
                writeCount(out, klass.interfaces().size(), 1024);
                Set<String> interfaceNames = new HashSet<>();
                for (String value : klass.interfaces()) { name(value, false);
                    unique(interfaceNames, value, "interface");
                    string(out, value); }
                // Members are totalled before writing this class's records, so an oversized index
                // fails at the class that crosses the limit.
                members += klass.fields().size() + klass.methods().size();
                if (members > MAX_MEMBERS) throw new IOException("API member limit exceeded");
                writeMembers(out, klass.fields(), false);
                writeMembers(out, klass.methods(), true);
            }
        }
    }

    static ApiIndex readApi(Path file, String expectedSha,
            Budget budget) throws IOException {
        try (VerifiedInput source = new VerifiedInput(file, expectedSha)) {
            DataInputStream in = source.input;
            header(in, API_MAGIC);
            int count = count(in, MAX_CLASSES, budget);
            if (count == 0) throw new IOException("Empty API index");
            // A TreeMap keeps the resulting classes ordered by name, whatever order they had in
            // the file.
            Map<String, ApiIndex.ApiClass> classes = new TreeMap<>();
            long totalMembers = 0L;
            for (int i = 0; i < count; i++) {
                PortableMappingBundle.checkpoint();
                String name = string(in); name(name, false);
                if (classes.containsKey(name))
                    throw new IOException("Duplicate API class");
                int access = in.readInt(); access(access);
                String superName = nullable(in);
                if (superName != null) name(superName, false);
                int interfaceCount = count(in, 1024, budget); List<String> interfaces = new ArrayList<>();
                Set<String> interfaceNames = new HashSet<>();
                for (int j = 0; j < interfaceCount; j++) {
                    String iface = string(in);
                    name(iface, false);
                    unique(interfaceNames, iface, "interface");
                    interfaces.add(iface);
                }
                List<ApiIndex.ApiMember> fields = readMembers(in, false, budget);
                List<ApiIndex.ApiMember> methods = readMembers(in, true, budget);
                // The cast keeps the addition in long arithmetic.
                totalMembers += (long) fields.size() + methods.size();
                if (totalMembers > MAX_MEMBERS) throw new IOException("API member limit exceeded");
                // The constructor takes methods before fields, the reverse of the order they are
                // read in.
                classes.put(name, new ApiIndex.ApiClass(
                        name, access, superName, interfaces, methods, fields));
            }
            source.verifyEnd(); return new ApiIndex(classes);
        } catch (IllegalArgumentException invalidIndex) {
            throw new IOException("Invalid API index declarations", invalidIndex);
        }
    }

    private static void writeMembers(DataOutputStream out,
            List<ApiIndex.ApiMember> members, boolean method) throws IOException {
        writeCount(out, members.size(), MAX_MEMBERS);
        Set<String> seen = new HashSet<>();
        for (ApiIndex.ApiMember member : members) {
            memberName(member.name(), method); descriptor(member.descriptor(), method);
            // The NUL separator cannot occur in a valid name, because memberName rejects
            // characters at or below 0x20, so name and descriptor cannot run together into a false
            // match.
            unique(seen, member.name() + '\0' + member.descriptor(), "API member");
            string(out, member.name());
            string(out, member.descriptor()); access(member.access());
            out.writeInt(member.access());
        }
    }

    private static List<ApiIndex.ApiMember> readMembers(DataInputStream in,
            boolean method, Budget budget) throws IOException {
        int count = count(in, MAX_MEMBERS, budget);
        List<ApiIndex.ApiMember> members = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < count; i++) {
            String name = string(in);
            String descriptor = string(in);
            // All three values are read before any is validated, so a failure leaves the stream
            // just past the bad record.
            int access = in.readInt(); memberName(name, method);
            descriptor(descriptor, method); access(access);
            unique(seen, name + '\0' + descriptor, "API member");
            members.add(new ApiIndex.ApiMember(name, descriptor, access));
        }
        return members;
    }

    /**
     * The magic and schema are checked together; a wrong schema fails with the same error as a
     * wrong magic.
     */
    private static void header(DataInputStream in, int magic) throws IOException {
        if (in.readInt() != magic || in.readInt() != 1)
            throw new IOException("Unsupported mapping/API index magic or schema");
    }

    private static void string(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES)
            throw new IOException("Mapping/API string byte limit exceeded");
        // A string that does not survive encoding and decoding is refused. An example is a lone
        // surrogate, which getBytes replaces with '?'.
        if (!PortableMappingBundle.decode(bytes).equals(value))
            throw new IOException("Invalid mapping/API Unicode string");
        out.writeInt(bytes.length); out.write(bytes);
    }

    private static String string(DataInputStream in) throws IOException {
        return readString(in, in.readInt());
    }
    private static String readString(DataInputStream in, int length)
            throws IOException {
        // The bound is checked before allocating, so a hostile length cannot force a large array.
        if (length < 0 || length > MAX_STRING_BYTES)
            throw new IOException("Invalid mapping/API string byte length");
        byte[] bytes = new byte[length]; in.readFully(bytes);
        return PortableMappingBundle.decode(bytes);
    }

    /**
     * A length of -1 marks null, while 0 encodes an empty string, so the two stay distinct.
     */
    private static void nullable(DataOutputStream out, String value) throws IOException {
        if (value == null) out.writeInt(-1); else string(out, value);
    }

    private static String nullable(DataInputStream in) throws IOException {
        int length = in.readInt();
        return length == -1 ? null : readString(in, length);
    }

    private static int count(DataInputStream in, int max, Budget budget) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > max)
            throw new IOException("Invalid or oversized mapping/API record count");
        // The declared count is charged to the budget before its records are read, so an oversized
        // total fails early.
        budget.consume(value);
        return value;
    }
    private static void writeCount(DataOutputStream out, int value, int max) throws IOException {
        if (value < 0 || value > max)
            throw new IOException("Mapping/API record count limit exceeded");
        out.writeInt(value);
    }
    private static void unique(Set<String> values, String value, String label) throws IOException {
        if (!values.add(value)) throw new IOException("Duplicate mapping/API " + label);
    }

    private static void access(int flags) throws IOException {
        // Negative values and any bit outside the low 18 bits are rejected.
        if (flags < 0 || (flags & ~0x0003_FFFF) != 0)
            throw new IOException("Invalid API access flags");
    }

    private static void name(String value, boolean allowDefault) throws IOException {
        // Slash-separated internal names are expected: "a/b" passes, while "a.b", "/a", "a/" and
        // "a//b" fail. Empty passes only when allowDefault is true.
        if (!(allowDefault && value.isEmpty()) && (value.isEmpty()
                || value.startsWith("/") || value.endsWith("/")
                || value.contains("//")
                || value.chars().anyMatch(c -> c <= 0x20 || ".;[\\".indexOf(c) >= 0)))
            throw new IOException("Invalid mapping/API internal name");
    }

    private static void memberName(String value, boolean method) throws IOException {
        // Only methods may use "<init>" or "<clinit>"; any other name must be non-empty and free
        // of whitespace, control characters and the listed separators.
        if (!(method && (value.equals("<init>") || value.equals("<clinit>")))
                && (value.isEmpty() || value.chars().anyMatch(c -> c <= 0x20
                        || ".;[/\\<>".indexOf(c) >= 0)))
            throw new IOException("Invalid mapping/API member name");
    }

    /**
     * A trace for "(I[Ljava/lang/String;)V": after '(' type() consumes I, then '[' and the object
     * type up to ';'. It stops at ')' and takes V as the return type, ending exactly at the
     * string's length.
     */
    private static void descriptor(String value, boolean method) throws IOException {
        if (value.isEmpty()) throw new IOException("Empty mapping/API descriptor");
        int i = 0;
        if (method) { if (value.charAt(i++) != '(')
                throw new IOException("Invalid method descriptor");
            int argumentCount = 0;
            while (i < value.length() && value.charAt(i) != ')') { i = type(value, i, false);
                // Each argument, whatever its width, counts once toward the 255 limit.
                if (++argumentCount > 255) throw new IOException("Method argument count exceeds JVM limit"); }
            if (i >= value.length() || value.charAt(i++) != ')')
                throw new IOException("Invalid method descriptor");
            i = type(value, i, true);
        } else i = type(value, i, false);
        if (i != value.length()) throw new IOException("Trailing content in mapping/API descriptor");
    }
    /**
     * Returns the index just past one parsed type, which lets descriptor() step through argument
     * lists.
     */
    private static int type(String value, int i, boolean returnType)
            throws IOException {
        int arrays = 0; while (i < value.length() && value.charAt(i) == '[') {
            i++; if (++arrays > 255) throw new IOException("Descriptor array rank exceeds JVM limit"); }
        if (i >= value.length()) throw new IOException("Truncated mapping/API descriptor");
        char type = value.charAt(i++);
        if ("ZCBSIFJD".indexOf(type) >= 0) return i;
        // V is accepted only as an unarrayed return type, so "[V" fails even in return position.
        if (type == 'V' && returnType && arrays == 0) return i;
        // The class name inside L...; is checked by name() without the default-package allowance,
        // so "L;" is rejected.
        if (type == 'L') { int end = value.indexOf(';', i); if (end < 0)
                throw new IOException("Truncated object descriptor"); name(value.substring(i, end), false); return end + 1; }
        throw new IOException("Invalid mapping/API descriptor type");
    }

    private static DataOutputStream output(Path destination) throws IOException {
        // CREATE_NEW makes the call fail if the destination already exists rather than overwrite
        // it.
        OutputStream raw = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        return new DataOutputStream(new BufferedOutputStream(new FilterOutputStream(raw) {
            private long count;
            @Override public void write(int value) throws IOException { account(1); out.write(value); }
            // Both write methods are overridden because FilterOutputStream would otherwise route
            // arrays through write(int) byte by byte. Each byte is counted once either way.
            @Override public void write(byte[] value, int off, int len) throws IOException { account(len); out.write(value, off, len); }
            // The counter sits below the buffer, so it counts bytes as they are flushed to the
            // file.
            private void account(int delta) throws IOException { PortableMappingBundle.checkpoint(); count += delta;
                if (count > MAX_INDEX_BYTES) throw new IOException("Mapping/API index byte limit exceeded"); }
        }));
    }

    /** Aggregate record budget used across the mapping and API indexes. */
    static final class Budget {
        /**
         * Holds the running sum of every count charged by count() during reads that share this
         * instance.
         */
        private long records;

        void consume(int delta) throws IOException {
            // There is no reset, so the limit covers the whole lifetime of one Budget.
            records += delta;
            if (records > MAX_RECORDS) throw new IOException("Mapping bundle total record limit exceeded");
        }
    }


    /**
     * Reads an index while counting and SHA-256 hashing each byte, and confirms on request that
     * the parse consumed the whole file and matched the expected hash.
     */
    private static final class VerifiedInput implements AutoCloseable {
        private final MessageDigest digest = PortableMappingBundle.sha256();

        private final String expected;

        private final DataInputStream input;

        private VerifiedInput(Path source, String expectedSha)
                throws IOException {
            PortableMappingBundle.regularFile(source, MAX_INDEX_BYTES);
            expected = expectedSha;
            // The file is opened without following symbolic links.
            InputStream raw = Files.newInputStream(source,
                    LinkOption.NOFOLLOW_LINKS);
            // Counting happens below the digest and buffer, so read-ahead by the buffer is also
            // charged to the byte limit.
            FilterInputStream counted = new FilterInputStream(raw) {
                private long count;

                @Override
                public int read() throws IOException {
                    int value = in.read();
                    // End of stream (-1) is not counted; only bytes actually returned are charged.
                    if (value >= 0) {
                        account(1);
                    }
                    return value;
                }

                @Override
                public int read(byte[] value, int off, int len)
                        throws IOException {
                    int read = in.read(value, off, len);
                    if (read > 0) {
                        account(read);
                    }
                    return read;
                }

                private void account(int delta) throws IOException {
                    PortableMappingBundle.checkpoint();
                    count += delta;
                    if (count > MAX_INDEX_BYTES) {
                        throw new IOException(
                                "Mapping/API index byte limit exceeded");
                    }
                }
            };
            // The chain, from outside in, is data reads, then buffering, then hashing, then
            // counting, then the file, so every byte that is parsed has also been hashed.
            input = new DataInputStream(new BufferedInputStream(
                    new DigestInputStream(counted, digest)));
        }

        private void verifyEnd() throws IOException {
            // Reading once more must hit end of file. This also pulls any remaining bytes through
            // the digest before it is finished.
            if (input.read() != -1)
                throw new IOException("Trailing bytes in mapping/API index");
            // HexFormat.of() yields lowercase hex, so the expected value must be lowercase to
            // match.
            if (!HexFormat.of().formatHex(digest.digest()).equals(expected))
                throw new IOException("Mapping/API index changed while parsing");
        }

        @Override
        public void close() throws IOException {
            // Closing the outer stream closes the whole chain down to the file.
            input.close();
        }
    }
}
