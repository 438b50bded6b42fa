/*
 * Copies an input JAR into a private temporary snapshot while hashing it, checks the snapshot's
 * ZIP central directory, then walks the entries one at a time through name, size, CRC and
 * compression-ratio checks before passing captured bytes to a JarEntryVisitor. scan validates the
 * path and builds the snapshot, and scanSnapshot does the enumeration, collecting counts and
 * special-entry samples into an ArchiveSummary. Limits come from ArchivePolicy, and most
 * rejections are reported as InputRejectedException with a short code. After enumeration the
 * original file is measured and hashed again, so any change during analysis is rejected. The
 * snapshot file is deleted when scan returns or throws.
 */
package dev.raltelor.converter.archive;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.report.ArchiveSummary;
import dev.raltelor.converter.report.InputFingerprint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Safely enumerates and optionally inspects entries in an untrusted JAR. */
public final class SafeJarReader {
    /**
     * Exact, case-sensitive entry name. The manifest is always captured so its Multi-Release
     * attribute can be read, even when the visitor does not ask for its bytes.
     */
    private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    /**
     * The size check on the original path runs before any copying, so an oversized file is
     * rejected without being read. Closing the snapshot deletes its temporary file whether
     * scanSnapshot returns or throws.
     */
    public ArchiveScan scan(Path input, JarEntryVisitor visitor) throws InputRejectedException {
        OperationControl.checkpoint();
        Path normalizedInput = validateInput(input);
        size(normalizedInput);
        try (InputSnapshot snapshot = snapshotInput(normalizedInput)) {
            return scanSnapshot(normalizedInput, snapshot, visitor);
        }
    }

    /**
     * Every ZIP read here uses the snapshot, not the original path, so the bytes being enumerated
     * are the same bytes that were hashed into the fingerprint.
     */
    private ArchiveScan scanSnapshot(Path normalizedInput, InputSnapshot snapshot, JarEntryVisitor visitor)
            throws InputRejectedException {
        // This is the byte count copied into the snapshot; it is compared with a fresh stat of the
        // original file after enumeration.
        long inputSize = snapshot.sizeBytes();
        // The preflight runs before ZipFile opens the snapshot, and its entry count is compared
        // with the enumerated count at the end.
        ZipCentralDirectoryPreflight.Summary centralDirectory = preflight(snapshot.path());
        OperationControl.stage(OperationStage.ARCHIVE_SCAN, "Scanning private input snapshot");
        InputFingerprint fingerprint = new InputFingerprint(
                normalizedInput.getFileName().toString(),
                inputSize,
                snapshot.sha256());
        int entryCount = 0;
        int mixinConfigurationCount = 0;
        long totalUncompressed = 0L;
        long totalEntryNameChars = 0L;
        boolean signed = false;
        boolean multiRelease = false;
        SpecialEntryAccumulator specialEntries = new SpecialEntryAccumulator();
        // exactNames catches literal duplicates, while canonicalNames maps each folded name to the
        // first raw name seen, so case or Unicode variants can be detected.
        Set<String> exactNames = new HashSet<>();
        Map<String, String> canonicalNames = new HashMap<>();

        try (ZipFile zip = new ZipFile(snapshot.path().toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                OperationControl.checkpoint();
                ZipEntry entry = entries.nextElement();
                entryCount++;
                OperationControl.progress(OperationStage.ARCHIVE_SCAN, entryCount, -1L, "Inspecting archive entry");
                // The count is incremented before this test, so the 50,001st entry is rejected
                // before its name is even validated.
                if (entryCount > ArchivePolicy.MAX_ENTRY_COUNT) {
                    throw reject("ENTRY_COUNT_LIMIT", "Archive contains too many entries");
                }
                String rawName = entry.getName();
                if (rawName != null) {
                    // Name lengths are summed before validateEntryName runs, so a name that is
                    // about to be rejected still counts toward the budget; a null name skips the
                    // sum and is rejected by validateEntryName.
                    totalEntryNameChars = Math.addExact(totalEntryNameChars, rawName.length());
                    if (totalEntryNameChars > ArchivePolicy.MAX_TOTAL_ENTRY_NAME_CHARS) {
                        throw reject("ENTRY_NAME_BUDGET", "Archive entry names exceed the aggregate policy limit");
                    }
                }
                String name = validateEntryName(rawName, exactNames, canonicalNames);
                // Classification happens before the directory test, so directory entries are
                // recorded too; for example "META-INF/versions/" is recorded as MULTI_RELEASE.
                EnumSet<SpecialEntryKind> specialKinds = SpecialEntryKind.classify(name);
                if (!entry.isDirectory() && specialKinds.contains(SpecialEntryKind.MIXIN_CONFIGURATION)) {
                    // Only file entries count toward this budget; with a limit of 256, the 257th
                    // Mixin candidate aborts the scan.
                    mixinConfigurationCount = Math.incrementExact(mixinConfigurationCount);
                    if (mixinConfigurationCount > ArchivePolicy.MAX_MIXIN_CONFIGURATION_COUNT) {
                        throw reject("MIXIN_CONFIG_COUNT_LIMIT", "Archive contains too many Mixin configuration candidates");
                    }
                }
                // Directory entries are reported to the visitor but never read;
                // they still count toward the entry-count budget.
                visitor.visitEntry(name, entry.isDirectory());
                specialEntries.record(name, specialKinds);
                // A single matching signature file anywhere in the enumeration marks the whole
                // archive as signed.
                signed |= specialKinds.contains(SpecialEntryKind.SIGNATURE);
                if (entry.isDirectory()) {
                    continue;
                }

                long declaredSize = entry.getSize();
                // The declared ZIP size is only checked early here; readEntry
                // verifies it against the bytes actually inflated.
                boolean visitorCapture = visitor.requiresBytes(name);
                // The visitor's cap is asked for only when it wants the bytes. A negative cap is
                // rejected rather than treated as zero.
                long visitorLimit = visitorCapture ? visitor.maxCapturedBytes(name) : Long.MAX_VALUE;
                if (visitorLimit < 0) {
                    throw reject("VISITOR_LIMIT_INVALID", "Analyzer supplied an invalid capture limit");
                }
                // The tighter limit wins. For example, a ".class" entry normally allowed 16 MiB
                // gets 1 MiB if the visitor caps it there.
                long perEntryLimit = Math.min(perEntryLimit(name), visitorLimit);
                // getSize returns -1 when the size is unknown, so such an entry passes this early
                // test and is limited only while it is read.
                if (declaredSize > perEntryLimit) {
                    throw reject("ENTRY_SIZE_LIMIT", "Entry exceeds policy limit: " + name);
                }
                // Entries that neither the visitor nor the manifest logic needs are still inflated
                // fully, so that their size and CRC are checked, but their bytes are not kept.
                boolean capture = visitorCapture || MANIFEST_PATH.equals(name);
                // The running total is passed in so readEntry can stop partway through an entry
                // once the archive-wide budget is crossed.
                EntryBytes read = readEntry(zip, entry, name, perEntryLimit, totalUncompressed, capture);
                totalUncompressed += read.size();
                if (totalUncompressed > ArchivePolicy.MAX_TOTAL_UNCOMPRESSED_BYTES) {
                    throw reject("TOTAL_SIZE_LIMIT", "Archive exceeds total uncompressed size policy");
                }
                // The ratio test uses the inflated byte count returned by readEntry, not the
                // declared size.
                validateCompressionRatio(entry, read.size(), name);
                // Duplicate names are rejected earlier, so at most one entry can match the
                // manifest path.
                if (MANIFEST_PATH.equals(name) && read.bytes() != null) {
                    multiRelease |= isMultiRelease(read.bytes());
                }
                // The visitor sees the bytes only after this entry's size, CRC and ratio checks
                // have all passed.
                if (visitorCapture) {
                    visitor.visit(name, read.bytes());
                }
            }
            // Rejects an archive when ZipFile enumerates a different number of entries than the
            // preflight counted in the central directory.
            if (entryCount != centralDirectory.entryCount()) {
                throw reject("CENTRAL_DIRECTORY_MISMATCH",
                        "ZIP entry enumeration differs from the validated central directory");
            }
        } catch (InputRejectedException exception) {
            // Rejections raised inside the loop keep their original code.
            throw exception;
        } catch (ZipException exception) {
            // This catch must stay before the IOException catch, because ZipException is a
            // subclass of IOException.
            throw new InputRejectedException("MALFORMED_ZIP", "Input is not a valid JAR/ZIP archive", exception);
        } catch (IOException | SecurityException exception) {
            throw new InputRejectedException("ARCHIVE_READ_FAILED", "Could not read the input archive", exception);
        }
        // The size is compared first, and the original is hashed only if the size still matches.
        // size() also rejects the file if it has become a symlink or non-regular file since the
        // scan started.
        if (size(normalizedInput) != inputSize || !fingerprint.sha256().equals(sha256(normalizedInput))) {
            throw reject("INPUT_CHANGED", "Input changed while it was being analyzed");
        }

        // Special-entry figures come from the accumulator, with sample names capped per kind.
        return new ArchiveScan(
                fingerprint,
                new ArchiveSummary(
                        entryCount,
                        totalUncompressed,
                        signed,
                        multiRelease,
                        specialEntries.count(),
                        specialEntries.truncated(),
                        specialEntries.samples(),
                        specialEntries.counts()));
    }

    /**
     * Each chunk is counted and checked against MAX_INPUT_BYTES before it is hashed or written, so
     * neither the snapshot nor the digest ever goes past the limit. For example, a chunk that
     * takes the running count to 256 MiB plus 1 byte is rejected unwritten. The digest therefore
     * describes exactly the bytes in the snapshot.
     */
    private static InputSnapshot snapshotInput(Path input) throws InputRejectedException {
        OperationControl.stage(OperationStage.INPUT_SNAPSHOT, "Reading an inert private input snapshot");
        Path snapshot = null;
        try {
            // createTempFile has already created the file, which is why the output stream below
            // can open it with WRITE and TRUNCATE_EXISTING and no CREATE option.
            snapshot = Files.createTempFile("raltelor-input-", ".jar");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long count = 0L;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream source = Files.newInputStream(input, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS);
                 OutputStream target = Files.newOutputStream(snapshot, StandardOpenOption.WRITE,
                         StandardOpenOption.TRUNCATE_EXISTING)) {
                int read;
                while ((read = source.read(buffer)) != -1) {
                    count += read;
                    OperationControl.inputBytes(count);
                    OperationControl.progress(OperationStage.INPUT_SNAPSHOT, count, -1L, "Snapshot bytes read");
                    if (count > ArchivePolicy.MAX_INPUT_BYTES) {
                        throw reject("INPUT_SIZE_LIMIT", "Input exceeds the compressed-size policy");
                    }
                    digest.update(buffer, 0, read);
                    target.write(buffer, 0, read);
                }
            }
            // From here the caller owns the temporary file, through InputSnapshot.close.
            return new InputSnapshot(snapshot, count, HexFormat.of().formatHex(digest.digest()));
        } catch (InputRejectedException exception) {
            // Every failure path deletes the partly written snapshot before rethrowing, and this
            // includes unchecked exceptions and errors.
            deleteFailedSnapshot(snapshot);
            throw exception;
        } catch (IOException | SecurityException exception) {
            deleteFailedSnapshot(snapshot);
            throw new InputRejectedException("INPUT_SNAPSHOT_FAILED", "Could not create a stable private snapshot of the input", exception);
        } catch (NoSuchAlgorithmException exception) {
            deleteFailedSnapshot(snapshot);
            throw new IllegalStateException("Every Java 17 runtime must provide SHA-256", exception);
        } catch (RuntimeException | Error interrupted) {
            deleteFailedSnapshot(snapshot);
            throw interrupted;
        }
    }

    /**
     * Used both for cleanup after a failure and for normal cleanup in InputSnapshot.close. If
     * deletion throws, the file is scheduled for removal when the JVM exits instead.
     */
    private static void deleteFailedSnapshot(Path snapshot) {
        if (snapshot == null) {
            return;
        }
        try {
            Files.deleteIfExists(snapshot);
        } catch (IOException ignored) {
            snapshot.toFile().deleteOnExit();
        }
    }

    /**
     * The preflight's own rejections pass through unchanged, while I/O and security failures are
     * wrapped as ARCHIVE_PREFLIGHT_FAILED.
     */
    private static ZipCentralDirectoryPreflight.Summary preflight(Path input) throws InputRejectedException {
        try {
            return ZipCentralDirectoryPreflight.inspect(input);
        } catch (InputRejectedException exception) {
            throw exception;
        } catch (IOException | SecurityException exception) {
            throw new InputRejectedException("ARCHIVE_PREFLIGHT_FAILED", "Could not validate the ZIP central directory", exception);
        }
    }

    /**
     * The path is made absolute and normalized, and all later steps use the returned path. The
     * file must be a regular file judged without following links, and the extension test ignores
     * case, so "Mod.JAR" is accepted.
     */
    private static Path validateInput(Path input) throws InputRejectedException {
        if (input == null) {
            throw reject("INPUT_MISSING", "Input path is required");
        }
        Path normalized = input.toAbsolutePath().normalize();
        if (!Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(normalized)) {
            throw reject("INPUT_NOT_REGULAR", "Input must be a readable regular file, not a symlink");
        }
        if (!Files.isReadable(normalized)) {
            throw reject("INPUT_NOT_READABLE", "Input is not readable");
        }
        String fileName = normalized.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw reject("INPUT_NOT_JAR", "Input file must use the .jar extension");
        }
        // Filenames are hostile metadata, not trusted presentation text. Reject
        // Unicode bidirectional/control characters before they can later appear
        // in sanitized reports or terminal output.
        if (fileName.codePoints().anyMatch(SafeJarReader::isUnsafeNameCodePoint)) {
            throw reject("UNSAFE_FILE_NAME", "Input filename contains control or formatting characters");
        }
        return normalized;
    }

    /**
     * Stats the file without following links and reports its size to OperationControl. It is
     * called once before the snapshot and once after the scan, and both calls apply the same
     * regular-file and size rules.
     */
    private static long size(Path input) throws InputRejectedException {
        try {
            BasicFileAttributes attributes = Files.readAttributes(input, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!attributes.isRegularFile() || Files.isSymbolicLink(input)) {
                throw reject("INPUT_NOT_REGULAR", "Input changed to a non-regular file or symlink");
            }
            long size = attributes.size();
            OperationControl.inputBytes(size);
            if (size > ArchivePolicy.MAX_INPUT_BYTES) {
                throw reject("INPUT_SIZE_LIMIT", "Input exceeds the compressed-size policy");
            }
            return size;
        } catch (IOException exception) {
            throw new InputRejectedException("INPUT_STAT_FAILED", "Could not inspect the input file", exception);
        }
    }

    /**
     * Hashes the original file after the scan. DigestInputStream updates the digest as bytes are
     * read, so the buffer's contents are otherwise unused. The size cap is enforced while reading,
     * so a file that grew past the limit is rejected instead of being hashed to the end.
     */
    private static String sha256(Path input) throws InputRejectedException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream stream = new DigestInputStream(Files.newInputStream(input, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS), digest)) {
                long count = 0L;
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    count += read;
                    OperationControl.inputBytes(count);
                    if (count > ArchivePolicy.MAX_INPUT_BYTES) {
                        throw reject("INPUT_SIZE_LIMIT", "Input exceeds the compressed-size policy while hashing");
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException exception) {
            throw new InputRejectedException("INPUT_HASH_FAILED", "Could not hash the input file", exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Every Java 17 runtime must provide SHA-256", exception);
        }
    }

    /**
     * Returns the name unchanged if it passes every rule. Otherwise the first failing rule rejects
     * the archive. The sets are shared across the whole enumeration, so the result depends on
     * every name seen before.
     */
    private static String validateEntryName(
            String name,
            Set<String> exactNames,
            Map<String, String> canonicalNames) throws InputRejectedException {
        if (name == null || name.isBlank() || name.length() > ArchivePolicy.MAX_ENTRY_NAME_CHARS) {
            throw reject("UNSAFE_ENTRY_NAME", "Archive contains an empty or oversized entry name");
        }
        // Reject control, formatting and separator characters, backslashes,
        // and absolute or drive-letter paths.
        if (name.codePoints().anyMatch(SafeJarReader::isUnsafeNameCodePoint) || name.indexOf('\\') >= 0
                || name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
            throw reject("UNSAFE_ENTRY_NAME", "Archive contains an absolute or ambiguous entry path");
        }
        // A single trailing slash marks a directory and is allowed, while "a//b" or a bare "/" is
        // rejected.
        String withoutTrailingSlash = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        if (withoutTrailingSlash.isBlank() || withoutTrailingSlash.contains("//")) {
            throw reject("UNSAFE_ENTRY_NAME", "Archive contains an ambiguous entry path");
        }
        // This validator rejects empty, "." and ".." path segments so every
        // accepted entry name is canonical, not merely safe to read.
        for (String segment : withoutTrailingSlash.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                throw reject("PATH_TRAVERSAL", "Archive contains a non-canonical entry path");
            }
        }
        if (!exactNames.add(name)) {
            throw reject("DUPLICATE_ENTRY", "Archive contains a duplicate entry: " + name);
        }
        // Reject distinct names that collide after NFC normalization and
        // lower-casing.
        String canonical = Normalizer.normalize(name, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
        // For example, "Foo.class" followed by "foo.class" both fold to "foo.class", so the second
        // one is rejected as a collision.
        String previous = canonicalNames.putIfAbsent(canonical, name);
        if (previous != null && !previous.equals(name)) {
            throw reject("ENTRY_NAME_COLLISION", "Archive entries collide after case/Unicode normalization");
        }
        return name;
    }

    /**
     * True for ISO control characters, Unicode format characters such as bidirectional overrides,
     * and line or paragraph separators. The same test is applied to the input filename and to
     * every entry name.
     */
    private static boolean isUnsafeNameCodePoint(int codePoint) {
        int type = Character.getType(codePoint);
        return Character.isISOControl(codePoint)
                || type == Character.FORMAT
                || type == Character.LINE_SEPARATOR
                || type == Character.PARAGRAPH_SEPARATOR;
    }

    /**
     * Inflates the entry in 16 KiB reads and checks both limits after each read, before the chunk
     * is added to the CRC or captured. The captured buffer therefore never holds more than
     * perEntryLimit bytes. The initial capacity is capped at 64 KiB, so an entry declared as 10
     * MiB starts at 64 KiB and grows only as real bytes arrive.
     */
    private static EntryBytes readEntry(ZipFile zip, ZipEntry entry, String name, long perEntryLimit,
                                        long currentTotal, boolean capture) throws IOException, InputRejectedException {
        // Do not trust a lying or corrupt central-directory size for either
        // allocation or replay. Start conservatively and let the stream's actual
        // inflated size drive the captured allocation.
        int initialCapacity = capture && entry.getSize() > 0
                ? (int) Math.min(entry.getSize(), 64L * 1024L)
                : 0;
        ByteArrayOutputStream output = capture ? new ByteArrayOutputStream(initialCapacity) : null;
        CRC32 crc = new CRC32();
        long count = 0L;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream stream = zip.getInputStream(entry)) {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                count += read;
                OperationControl.inflatedBytes(read);
                if (count > perEntryLimit) {
                    throw reject("ENTRY_SIZE_LIMIT", "Entry exceeds policy limit while reading: " + name);
                }
                // For example, with 1,000 MiB already counted, an entry is stopped as soon as its
                // own inflated bytes go past 24 MiB.
                if (currentTotal + count > ArchivePolicy.MAX_TOTAL_UNCOMPRESSED_BYTES) {
                    throw reject("TOTAL_SIZE_LIMIT", "Archive exceeds total uncompressed size policy");
                }
                crc.update(buffer, 0, read);
                if (capture) {
                    OperationControl.capturedBytes(read);
                    output.write(buffer, 0, read);
                }
                OperationControl.progress(
                        OperationStage.ARCHIVE_SCAN,
                        currentTotal + count,
                        -1L,
                        "Inflated bytes inspected");
            }
        }
        // A declared size or CRC of -1 means unknown and skips that comparison. Otherwise an entry
        // declared as 100 bytes that inflates to 101 bytes is rejected.
        if (entry.getSize() >= 0 && entry.getSize() != count) {
            throw reject("ENTRY_SIZE_MISMATCH", "Entry size differs from its central-directory value: " + name);
        }
        if (entry.getCrc() >= 0 && entry.getCrc() != crc.getValue()) {
            throw reject("ENTRY_CRC_MISMATCH", "Entry CRC validation failed: " + name);
        }
        // The size is always returned, but the bytes only when they were captured, so callers must
        // expect null.
        return new EntryBytes(count, capture ? output.toByteArray() : null);
    }

    /**
     * The ".class" test uses the original case, so "A.CLASS" falls through to the later tests,
     * while the metadata names are compared in lower case. For example, "META-INF/mods.toml" gets
     * 1 MiB and "assets/x.png" gets 128 MiB.
     */
    private static long perEntryLimit(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (name.endsWith(".class")) {
            return ArchivePolicy.MAX_CLASSFILE_BYTES;
        }
        if (lower.equals("meta-inf/mods.toml")
                || lower.equals(MANIFEST_PATH.toLowerCase(Locale.ROOT))
                || ArchiveEntryClassifier.isMixinConfiguration(name)
                || lower.equals("meta-inf/coremods.json")) {
            return ArchivePolicy.MAX_METADATA_BYTES;
        }
        return ArchivePolicy.MAX_ENTRY_BYTES;
    }

    /**
     * Only entries that inflated to at least 1 MiB are checked. A compressed size of -1 (unknown)
     * skips both tests. For example, 2 MiB (2,097,152 bytes) from 8 KiB compressed is more than
     * 8,192 × 200 = 1,638,400, so it is rejected. The division guard computes the product only
     * when it fits in a long.
     */
    private static void validateCompressionRatio(ZipEntry entry, long actualSize, String name)
            throws InputRejectedException {
        long compressedSize = entry.getCompressedSize();
        // Use inflated bytes rather than the entry's central-directory size.
        // An attacker can make the latter zero or tiny even when the decoded
        // payload is large enough to exhaust memory.
        if (actualSize >= ArchivePolicy.MIN_RATIO_CHECK_BYTES && compressedSize == 0L) {
            throw reject("COMPRESSION_RATIO_LIMIT", "Entry has an unsafe compression ratio: " + name);
        }
        if (actualSize >= ArchivePolicy.MIN_RATIO_CHECK_BYTES && compressedSize > 0
                && compressedSize <= Long.MAX_VALUE / ArchivePolicy.MAX_COMPRESSION_RATIO
                && actualSize > compressedSize * ArchivePolicy.MAX_COMPRESSION_RATIO) {
            throw reject("COMPRESSION_RATIO_LIMIT", "Entry has an unsafe compression ratio: " + name);
        }
    }

    /**
     * The Multi-Release value is compared with "true" regardless of case.
     */
    private static boolean isMultiRelease(byte[] manifestBytes) {
        try {
            Manifest manifest = new Manifest(new ByteArrayInputStream(manifestBytes));
            return "true".equalsIgnoreCase(manifest.getMainAttributes().getValue(Attributes.Name.MULTI_RELEASE));
        } catch (IOException ignored) {
            // Malformed manifest metadata must not abort unrelated binary analysis.
            return false;
        }
    }

    private static InputRejectedException reject(String code, String message) {
        return new InputRejectedException(code, message);
    }

    /**
     * bytes is null when the entry was read only for verification.
     */
    private record EntryBytes(long size, byte[] bytes) {
    }

    /**
     * Closing deletes the temporary file through the same helper used on failure paths.
     */
    private record InputSnapshot(Path path, long sizeBytes, String sha256) implements AutoCloseable {
        @Override
        public void close() {
            SafeJarReader.deleteFailedSnapshot(path);
        }
    }

    /**
     * One entry can belong to several kinds; for example, "META-INF/versions/9/lib.so" is both
     * NATIVE_LIBRARY and MULTI_RELEASE.
     */
    private enum SpecialEntryKind {
        SIGNATURE,
        ACCESS_TRANSFORMER,
        COREMOD,
        TRANSFORMATION_SERVICE,
        SERVICE_PROVIDER,
        MIXIN_CONFIGURATION,
        NESTED_JAR,
        NATIVE_LIBRARY,
        MODULE_DESCRIPTOR,
        MULTI_RELEASE;

        /**
         * The signature test upper-cases the name, so "meta-inf/cert.rsa" matches, but [^/]+
         * limits it to files directly under META-INF. The other META-INF and module-info tests
         * match exact case. The ModLauncher transformation-service file is classed only as
         * TRANSFORMATION_SERVICE, never as SERVICE_PROVIDER as well.
         */
        private static EnumSet<SpecialEntryKind> classify(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            String upper = name.toUpperCase(Locale.ROOT);
            EnumSet<SpecialEntryKind> kinds = EnumSet.noneOf(SpecialEntryKind.class);
            if (upper.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                kinds.add(SIGNATURE);
            }
            if (name.equals("META-INF/accesstransformer.cfg")) {
                kinds.add(ACCESS_TRANSFORMER);
            }
            if (name.equals("META-INF/coremods.json")) {
                kinds.add(COREMOD);
            }
            if (name.equals("META-INF/services/cpw.mods.modlauncher.api.ITransformationService")) {
                kinds.add(TRANSFORMATION_SERVICE);
            } else if (name.startsWith("META-INF/services/")) {
                kinds.add(SERVICE_PROVIDER);
            }
            if (ArchiveEntryClassifier.isMixinConfiguration(name)) {
                kinds.add(MIXIN_CONFIGURATION);
            }
            if (lower.endsWith(".jar")) {
                kinds.add(NESTED_JAR);
            }
            if (lower.endsWith(".dll") || lower.endsWith(".so") || lower.endsWith(".dylib")) {
                kinds.add(NATIVE_LIBRARY);
            }
            if (name.equals("module-info.class")) {
                kinds.add(MODULE_DESCRIPTOR);
            }
            if (name.startsWith("META-INF/versions/")) {
                kinds.add(MULTI_RELEASE);
            }
            return kinds;
        }
    }

    /**
     * count tallies entries, while counts tallies entry/kind pairs, so an entry with two kinds
     * adds 1 to count and 1 to each of two kind counters.
     */
    private static final class SpecialEntryAccumulator {
        private final Map<SpecialEntryKind, TreeSet<String>> samples = new EnumMap<>(SpecialEntryKind.class);
        private final Map<SpecialEntryKind, Long> counts = new EnumMap<>(SpecialEntryKind.class);
        private int count;

        private void record(String name, EnumSet<SpecialEntryKind> kinds) {
            if (kinds.isEmpty()) {
                return;
            }
            count = Math.addExact(count, 1);
            for (SpecialEntryKind kind : kinds) {
                counts.merge(kind, 1L, Math::addExact);
                // The TreeSet keeps names sorted, and pollLast drops the largest, so each kind
                // keeps its four lexicographically smallest names; adding "a" to "e" leaves "a" to
                // "d".
                TreeSet<String> retained = samples.computeIfAbsent(kind, ignored -> new TreeSet<>());
                retained.add(name);
                if (retained.size() > ArchivePolicy.MAX_SPECIAL_ENTRY_SAMPLES_PER_KIND) {
                    retained.pollLast();
                }
            }
        }

        private int count() {
            return count;
        }

        /**
         * The union removes duplicates, so a name retained under several kinds appears once, and
         * at most 40 names are returned.
         */
        private List<String> samples() {
            TreeSet<String> combined = new TreeSet<>();
            samples.values().forEach(combined::addAll);
            return List.copyOf(combined);
        }

        /**
         * Entry names are unique, so this is true exactly when some recorded entry was dropped
         * from every sample set; five signature files, for example, leave four samples and report
         * truncation.
         */
        private boolean truncated() {
            return count > samples().size();
        }

        /**
         * Keys are the enum constant names, sorted by the TreeMap before an immutable copy is
         * returned.
         */
        private Map<String, Long> counts() {
            Map<String, Long> result = new TreeMap<>();
            counts.forEach((kind, value) -> result.put(kind.name(), value));
            return Map.copyOf(result);
        }
    }
}
