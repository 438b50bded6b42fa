/*
 * Reads job receipt JSON files two directory levels under the workspace's reports directory,
 * validates each one strictly as schema 1 or 2, and groups the accepted receipts by job id into a
 * JobHistory. A fresh Scan per call holds all mutable state: the entry, file and byte counters,
 * the issue list and the alias-detection sets. The reader itself keeps only the immutable Limits.
 * Control runs read → scanDirectories → readBytes → parse → recordedPath, and checked and
 * checkpoint repeat along the way to re-verify the workspace, cancellation and the deadline. A
 * per-file failure becomes an issue and scanning goes on, while a Stopped unwinds the whole scan
 * and keeps what was already read.
 */
package dev.raltelor.product.history;

import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.product.controller.JobState;
import dev.raltelor.product.install.TransactionResult;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Observes every job receipt without authorizing any file operation.
 *
 * <p>The reader does not write or create anything. Directory traversal and classification use
 * attributes read without following links, and every path element is checked against its real
 * path. Raw input names, messages and remediation text are sanitized and length-limited before
 * they are returned.</p>
 */
public final class JobHistoryReader {
    /** Traversal, decode, retention and presentation bounds. */
    public record Limits(int entries, int receipts, int fileBytes, int totalBytes,
                         int issues, long timeoutMillis) {
        /** Accepts only finite bounds no larger than the defaults. */
        public Limits {
            // Each bound must be at least 1 and at most its DEFAULT_LIMITS value; for example
            // fileBytes 65536 is accepted and 65537 throws. The 10_000 cap on timeoutMillis keeps
            // the nanosecond product formed in checkpoint far below long overflow.
            if (entries < 1 || entries > 1024 || receipts < 1 || receipts > 128
                    || fileBytes < 1 || fileBytes > 64 * 1024
                    || totalBytes < 1 || totalBytes > 2 * 1024 * 1024
                    || issues < 1 || issues > 64
                    || timeoutMillis < 1 || timeoutMillis > 10_000) {
                throw new IllegalArgumentException(
                        "History limits must be positive and may only tighten the defaults");
            }
        }
    }

    /** The largest bounds that {@link Limits} accepts. */
    public static final Limits DEFAULT_LIMITS =
            new Limits(1024, 128, 64 * 1024, 2 * 1024 * 1024, 64, 10_000);

    /**
     * This is the exact top-level key set of a schema 1 receipt, and fields() requires equality,
     * so a missing or extra key rejects the receipt. Optional fields such as error must still
     * appear as keys; parse treats a null value under such a key as absent.
     */
    private static final Set<String> V1 = Set.of("schemaVersion", "reportType", "jobId", "state",
            "input", "inputSha256", "artifactSha256", "artifact", "installed", "transaction", "error");
    /**
     * Schema 2 keys are V1 plus sequence, event, installation and activation; the static block
     * builds them and Set.copyOf makes the set unmodifiable.
     */
    private static final Set<String> V2;

    static {
        var v2 = new HashSet<>(V1);
        v2.addAll(Set.of("sequence", "event", "installation", "activation"));
        V2 = Set.copyOf(v2);
    }

    private final Limits limits;

    /** Creates a reader with finite default traversal and decoding bounds. */
    public JobHistoryReader() { this(DEFAULT_LIMITS); }

    /** Creates a reader with tightened bounds. */
    public JobHistoryReader(Limits limits) { this.limits = Objects.requireNonNull(limits); }

    /** Reads and conservatively groups all visible job receipts. */
    public JobHistory read(Path gameDir, BooleanSupplier isCancelled) {
        // Each call gets its own Scan, so counters and alias sets start empty and one reader can
        // serve repeated reads. A null cancellation supplier fails here, before any filesystem
        // access.
        return new Scan(Objects.requireNonNull(isCancelled)).read(gameDir);
    }

    // Mutable bounded state for one read; no non-final fields are retained by the reader.
    private final class Scan {
        private final BooleanSupplier cancelled;
        /**
         * This is the base for the deadline; checkpoint compares the elapsed nanoseconds against
         * timeoutMillis.
         */
        private final long started = System.nanoTime();
        private final List<JobHistory.Receipt> receipts = new ArrayList<>();
        private final List<JobHistory.Issue> issues = new ArrayList<>();
        /**
         * Holds the file keys of every receipt read so far; a failed add means two names reach the
         * same file.
         */
        private final Set<Object> fileKeys = new HashSet<>();
        // Fallback alias detection for filesystems that omit file keys.
        private final List<Path> observedFiles = new ArrayList<>();
        /**
         * Keyed files are compared with isSameFile only against these keyless paths, because pairs
         * of keyed files are already covered by fileKeys.
         */
        private final List<Path> filesWithoutKey = new ArrayList<>();
        /**
         * Assigned in read; every other method dereferences it, so they may run only after inspect
         * has succeeded.
         */
        private BridgeWorkspace workspace;
        /**
         * Counts directory entries visited at both levels, before any name filtering.
         */
        private int entries;
        /**
         * Counts job- entries, including those later rejected.
         */
        private int files;
        private int omittedIssues;
        /**
         * Holds the total bytes read across all receipts, charged as they are read, so bytes of
         * rejected files still count.
         */
        private long bytes;

        private Scan(BooleanSupplier cancelled) { this.cancelled = cancelled; }

        private JobHistory read(Path gameDir) {
            JobHistory.Status status = JobHistory.Status.COMPLETE;
            try {
                checkpoint();
                // Any inspection failure maps to WORKSPACE_UNSAFE, so no exception detail reaches
                // the result.
                try { workspace = BridgeWorkspace.inspect(gameDir); }
                catch (IOException | IllegalArgumentException | SecurityException e) {
                    throw new Rejected(JobHistory.Code.WORKSPACE_UNSAFE);
                }
                // A missing reports directory is not an error: the result is COMPLETE with no
                // jobs.
                if (present(workspace.reports())) scanDirectories();
                checkpoint();
                // The workspace is revalidated once more after the scan, before any status is
                // decided.
                workspace.revalidate();
            } catch (Stopped s) {
                // A stop keeps the receipts read so far. CANCELLED yields CANCELLED; every other
                // stop (entry, file, byte or time limit) yields PARTIAL.
                issue(s.code, "");
                status = s.code == JobHistory.Code.CANCELLED
                        ? JobHistory.Status.CANCELLED : JobHistory.Status.PARTIAL;
            } catch (Rejected r) {
                issue(r.code, "");
                status = JobHistory.Status.FAILED;
            } catch (IOException | DirectoryIteratorException | SecurityException e) {
                // Never return exception text: local paths and provider details must not leak.
                issue(JobHistory.Code.READ_FAILED, "");
                status = JobHistory.Status.FAILED;
            }

            // A cancelled read returns no jobs, but it keeps its issues and counters.
            if (status == JobHistory.Status.CANCELLED) return snapshot(status, List.of());
            var jobs = group();
            // group() runs first, so its own MIXED_SCHEMAS, IDENTITY_CONFLICT and sequence issues
            // also downgrade a clean scan. For example, one INVALID_JSON receipt among ten valid
            // ones makes the result PARTIAL.
            if (status == JobHistory.Status.COMPLETE && !issues.isEmpty()) {
                status = JobHistory.Status.PARTIAL;
            }
            if (status != JobHistory.Status.COMPLETE) {
                // Partial and failed views must not present a current-looking chain.
                jobs = jobs.stream().map(job -> new JobHistory.Job(job.jobId(), job.ordering(),
                        job.receipts(), Optional.empty())).toList();
            }
            return snapshot(status, jobs);
        }

        private JobHistory snapshot(JobHistory.Status status, List<JobHistory.Job> jobs) {
            // Entries, files and bytes report how far the scan got, even for failed or partial
            // results.
            return new JobHistory(status, jobs, issues, entries, files, bytes, omittedIssues);
        }

        private void scanDirectories() throws IOException, Rejected {
            // The reports directory itself must be a link-free real directory before it is listed.
            checked(workspace.reports(), true);
            try (DirectoryStream<Path> parents = Files.newDirectoryStream(workspace.reports())) {
                for (var parentPath : parents) {
                    // Every parent entry is counted, so ENTRY_LIMIT can stop the scan even when
                    // the entries are not receipts.
                    visit();
                    try {
                        // A parent whose name is not a canonical UUID is reported as INVALID_NAME,
                        // and its contents are never listed.
                        uuid(parentPath.getFileName().toString());
                        checked(parentPath, true);
                        try (DirectoryStream<Path> children
                                = Files.newDirectoryStream(parentPath)) {
                            for (var path : children) {
                                visit();
                                var name = path.getFileName().toString();
                                // Other entries are counted by visit() and otherwise ignored
                                // without an issue.
                                if (!name.startsWith("job-")) continue;
                                // The check fires on the next job- entry once the limit is
                                // reached; with receipts 128, for example, the 129th candidate
                                // stops the scan. Equality suffices because files only ever grows
                                // by one.
                                if (files == limits.receipts()) {
                                    throw new Stopped(JobHistory.Code.FILE_LIMIT);
                                }
                                files++;
                                try {
                                    // A job- entry must be named job-<uuid>.json.
                                    if (!name.endsWith(".json")) {
                                        throw new Rejected(JobHistory.Code.INVALID_NAME);
                                    }
                                    // Strips the four-character prefix and the five-character
                                    // suffix. A job- name is at least nine characters long, so the
                                    // indices never cross, and "job-.json" yields an empty id that
                                    // uuid() rejects.
                                    uuid(name.substring(4, name.length() - 5));
                                    receipts.add(parse(path, readBytes(path)));
                                } catch (Rejected reject) { issue(reject.code, location(path)); }
                                catch (IOException | SecurityException e) {
                                    issue(JobHistory.Code.READ_FAILED, location(path));
                                }
                            }
                        }
                    } catch (Rejected r) { issue(r.code, location(parentPath)); }
                    catch (IOException | DirectoryIteratorException | SecurityException e) {
                        issue(JobHistory.Code.READ_FAILED, location(parentPath));
                    }
                }
            }
        }

        private byte[] readBytes(Path path) throws IOException, Rejected {
            checkpoint();
            // This confirms the path is a link-free regular file and captures its key, size and
            // modification time for the post-read comparison.
            var before = checked(path, false);
            if (before.fileKey() != null && !fileKeys.add(before.fileKey())) {
                throw new Rejected(JobHistory.Code.ALIASED_RECEIPT);
            }
            // Keyless files are compared against every earlier file, and keyed files only against
            // earlier keyless ones. Each isSameFile touches the filesystem, so the deadline is
            // rechecked for every comparison.
            for (var previous : before.fileKey() == null ? observedFiles : filesWithoutKey) {
                checkpoint();
                if (Files.isSameFile(path, previous)) {
                    throw new Rejected(JobHistory.Code.ALIASED_RECEIPT);
                }
            }
            // The path is recorded before the size checks, so a later alias of an oversized file
            // is still caught.
            observedFiles.add(path);
            if (before.fileKey() == null) filesWithoutKey.add(path);
            // A single oversized file is only rejected, but a file larger than the remaining
            // budget stops the scan. For example, with totalBytes 100 and 90 already read, a
            // 20-byte file gives BYTE_LIMIT.
            if (before.size() > limits.fileBytes()) {
                throw new Rejected(JobHistory.Code.FILE_TOO_LARGE);
            }
            if (before.size() > limits.totalBytes() - bytes) {
                throw new Stopped(JobHistory.Code.BYTE_LIMIT);
            }
            // The cast cannot truncate, because size is at most fileBytes, which is at most 65536
            // here.
            var output = new ByteArrayOutputStream((int) before.size());
            try (var channel = Files.newByteChannel(path, StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS)) {
                // Small repeated reads keep the deadline and the byte budget checked.
                var buffer = ByteBuffer.allocate(4096);
                while (true) {
                    checkpoint();
                    // A read never asks for more than the remaining budget; for example, with 1000
                    // bytes left, allowed is 1000 rather than 4096.
                    int allowed = (int) Math.min(buffer.capacity(), limits.totalBytes() - bytes);
                    if (allowed == 0) {
                        // With the budget exhausted, the loop ends normally only when the file was
                        // read exactly to its recorded size and has not grown. Otherwise the whole
                        // scan stops.
                        if (channel.position() == before.size()
                                && channel.size() == before.size()) break;
                        throw new Stopped(JobHistory.Code.BYTE_LIMIT);
                    }
                    buffer.clear().limit(allowed);
                    int count = channel.read(buffer);
                    // A negative count marks end of file.
                    if (count < 0) break;
                    // Bytes are charged before the per-file check, so growth past fileBytes still
                    // consumes the shared budget.
                    bytes += count;
                    // This catches a file that grew after its size was first read.
                    if (output.size() + count > limits.fileBytes()) {
                        throw new Rejected(JobHistory.Code.FILE_TOO_LARGE);
                    }
                    output.write(buffer.array(), 0, count);
                }
            }
            // Any change in file key, size or modification time, or a byte count differing from
            // the recorded size, rejects the receipt rather than trusting a possibly torn read.
            var after = checked(path, false);
            if (!Objects.equals(before.fileKey(), after.fileKey()) || before.size() != after.size()
                    || before.size() != output.size()
                    || !before.lastModifiedTime().equals(after.lastModifiedTime())) {
                throw new Rejected(JobHistory.Code.CHANGED_DURING_READ);
            }
            return output.toByteArray();
        }

        private JobHistory.Receipt parse(Path path, byte[] data) throws Rejected, IOException {
            checkpoint();
            String json;
            try {
                // Decoding is strict: malformed or unmappable bytes reject the receipt instead of
                // being replaced.
                json = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data))
                        .toString();
            } catch (CharacterCodingException e) { throw new Rejected(JobHistory.Code.INVALID_UTF8); }
            Map<?, ?> root;
            try { root = object(BoundedJsonParser.parse(json)); }
            catch (BoundedJsonParser.JsonSyntaxException e) {
                throw new Rejected(JobHistory.Code.INVALID_JSON);
            }

            // A non-number or a value below 1 gives INVALID_RECEIPT, while any positive version
            // other than 1 or 2 gives UNKNOWN_SCHEMA.
            var schema = integer(root.get("schemaVersion"), 1, Integer.MAX_VALUE);
            if (schema != 1 && schema != 2) {
                throw new Rejected(JobHistory.Code.UNKNOWN_SCHEMA);
            }
            // The key set is checked before any value is interpreted, so a missing or extra key
            // fails first.
            fields(root, schema == 1 ? V1 : V2);
            equal(root.get("reportType"), "RALTELOR_JOB");
            // jobId must round-trip exactly through UUID.toString; a failure here reports
            // INVALID_NAME, not INVALID_RECEIPT.
            var jobId = uuid(string(root.get("jobId"), 36));
            var state = enumeration(JobState.class, root.get("state"));
            // input is at most 240 chars and must pass the single path component rules.
            var input = string(root.get("input"), 240);
            component(input);
            // inputSha256 is required and may be UNKNOWN; artifactSha256 is optional, but when
            // present it must be a real 64-digit lowercase hex hash.
            var inputHash = hash(root.get("inputSha256"), true);
            var artifactHash = optionalHash(root.get("artifactSha256"));
            var artifact = recordedPath(root.get("artifact"), "artifact");
            var installed = recordedPath(root.get("installed"), "installed");
            var transaction = recordedPath(root.get("transaction"), "transaction");
            Optional<JobHistory.RecordedError> error = Optional.empty();
            if (root.get("error") != null) {
                // When error is present, all three keys are required. display() then strips and
                // truncates each value to 512 code points, so the 4096-char caps only bound the
                // input.
                var value = object(root.get("error"));
                fields(value, Set.of("code", "message", "remediation"));
                error = Optional.of(new JobHistory.RecordedError(
                        display(string(value.get("code"), 512)),
                        display(string(value.get("message"), 4096)),
                        display(string(value.get("remediation"), 4096))));
            }
            Optional<Integer> sequence = Optional.empty();
            var event = JobHistory.Event.LEGACY_UNSPECIFIED;
            Optional<JobHistory.Installation> observation = Optional.empty();
            // Schema 1 receipts keep an empty sequence and LEGACY_UNSPECIFIED, while schema 2
            // requires sequence ≥ 1 and a concrete event.
            if (schema == 2) {
                sequence = Optional.of(integer(root.get("sequence"), 1, Integer.MAX_VALUE));
                event = enumeration(JobHistory.Event.class, root.get("event"));
                if (event == JobHistory.Event.LEGACY_UNSPECIFIED) {
                    throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
                }
                // activation must be exactly NOT_OBSERVED; anything else, including null, is
                // rejected.
                equal(root.get("activation"), "NOT_OBSERVED");
                if (root.get("installation") != null) {
                    var value = object(root.get("installation"));
                    fields(value, Set.of("operationId", "action", "transaction", "transactionStatus",
                            "entryIndex", "entryState", "transactionSafeToClose"));
                    if (!(value.get("transactionSafeToClose") instanceof Boolean safeToClose)) {
                        throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
                    }
                    observation = Optional.of(new JobHistory.Installation(
                            uuid(string(value.get("operationId"), 36)),
                            enumeration(JobHistory.Action.class, value.get("action")),
                            recordedPath(value.get("transaction"), "transaction"),
                            optionalEnum(TransactionResult.Status.class, value.get("transactionStatus")),
                            value.get("entryIndex") == null ? Optional.empty()
                                    : Optional.of(integer(value.get("entryIndex"), 0, 31)),
                            optionalEnum(TransactionResult.EntryState.class, value.get("entryState")),
                            safeToClose));
                }
                // The event is INSTALLATION exactly when the installation block is present. An
                // INSTALLATION without the block, or any other event with one, is rejected.
                if ((event == JobHistory.Event.INSTALLATION) != observation.isPresent()) {
                    throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
                }
            }
            checkpoint();
            // The location is the sanitized relative path, which group() also uses as a sort
            // tiebreaker.
            return new JobHistory.Receipt(location(path), schema, jobId, sequence, event, state,
                    input, inputHash, artifactHash, artifact, installed, transaction,
                    observation, error);
        }

        private Optional<String> recordedPath(Object raw, String kind) throws Rejected, IOException {
            // The result is a game-dir-relative path with forward slashes, and the target is not
            // required to exist.
            if (raw == null) return Optional.empty();
            var value = string(raw, 4096);
            Path path;
            try { path = Path.of(value); }
            catch (IllegalArgumentException e) { throw new Rejected(JobHistory.Code.PATH_UNSAFE); }
            // The path must be absolute, already normalized and under the game directory; for
            // example, a path containing ".." fails the normalize comparison.
            if (!path.isAbsolute() || !path.equals(path.normalize())
                    || !path.startsWith(workspace.gameDir())) {
                throw new Rejected(JobHistory.Code.PATH_UNSAFE);
            }
            var relative = workspace.gameDir().relativize(path);
            // Every relative element must pass the component rules, not just the file name.
            for (var element : relative) component(element.toString());
            // The depth must match the kind (artifact 4 elements, installed 2, transaction 3), and
            // the path must sit under the matching workspace directory. An unknown kind fails both
            // switches.
            var allowed = relative.getNameCount() == switch (kind) {
                case "artifact" -> 4;
                case "installed" -> 2;
                case "transaction" -> 3;
                default -> 0;
            } && switch (kind) {
                case "artifact" -> path.startsWith(workspace.staging())
                        && path.getFileName().toString().equals("converted.jar");
                case "installed" -> path.startsWith(workspace.mods())
                        && path.getFileName().toString().endsWith(".jar");
                case "transaction" -> path.startsWith(workspace.transactions());
                default -> false;
            };
            if (!allowed) throw new Rejected(JobHistory.Code.PATH_UNSAFE);
            // For an artifact, the parent directory name must be a UUID; for a transaction, its
            // own name must be. Installed jar names are limited only by the component rules.
            if (!kind.equals("installed")) uuid(kind.equals("artifact")
                    ? path.getParent().getFileName().toString() : path.getFileName().toString());

            // The existing prefix is walked with checked(), so a receipt naming a removed file is
            // still accepted, but any part that does exist must be link-free and of the right
            // kind.
            var current = workspace.gameDir();
            for (var element : relative) {
                checkpoint();
                current = current.resolve(element);
                if (present(current)) {
                    // Intermediate elements and transaction leaves must be real directories; other
                    // leaves must be regular files. A missing element ends the walk.
                    checked(current, !current.equals(path) || kind.equals("transaction"));
                } else break;
            }
            // Replacing backslashes gives the same form on every platform.
            return Optional.of(relative.toString().replace('\\', '/'));
        }

        private BasicFileAttributes checked(Path path, boolean directory) throws IOException, Rejected {
            // Revalidate runs on every call, so each receipt and recorded path is checked against
            // the workspace as it stands at that moment.
            workspace.revalidate();
            Path current = workspace.gameDir();
            BasicFileAttributes attributes = null;
            for (var element : workspace.gameDir().relativize(path)) {
                checkpoint();
                current = current.resolve(element);
                // Attributes are read without following links, and each element must equal its
                // real path, so any element the filesystem resolves to a different name is
                // rejected.
                attributes = Files.readAttributes(current, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                // Every element before the leaf must be a directory; the leaf kind is the caller's.
                var expected = !current.equals(path) || directory;
                if (attributes.isSymbolicLink()
                        || (expected ? !attributes.isDirectory() : !attributes.isRegularFile())
                        || !current.equals(current.toRealPath())) {
                    throw new Rejected(JobHistory.Code.PATH_UNSAFE);
                }
            }
            // Returns the attributes of the leaf, which readBytes uses for its size and change
            // checks.
            return Objects.requireNonNull(attributes);
        }

        /**
         * Only NoSuchFileException means absent; other I/O errors propagate. Links are not
         * followed, so a dangling link counts as present and is then rejected by checked().
         */
        private boolean present(Path path) throws IOException {
            try {
                Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                return true;
            } catch (NoSuchFileException absent) { return false; }
        }

        private void visit() {
            checkpoint();
            if (entries == limits.entries()) throw new Stopped(JobHistory.Code.ENTRY_LIMIT);
            entries++;
        }

        /**
         * Cancellation is tested before the deadline, so a cancelled read past its deadline
         * reports CANCELLED. The interrupt flag is only read, never cleared.
         */
        private void checkpoint() {
            if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new Stopped(JobHistory.Code.CANCELLED);
            }
            // For example, 10_000 ms becomes 10_000_000_000 ns. Taking the difference of nanoTime
            // values is the overflow-safe way to measure elapsed time.
            if (System.nanoTime() - started > limits.timeoutMillis() * 1_000_000L) {
                throw new Stopped(JobHistory.Code.TIME_LIMIT);
            }
        }

        private String location(Path path) {
            // Locations are relative to the game directory and passed through display(), so issues
            // never carry absolute paths or control characters.
            return display(workspace.gameDir().relativize(path).toString().replace('\\', '/'));
        }

        private void issue(JobHistory.Code code, String location) {
            // The message contains only the code, never file content. Issues past the limit are
            // counted but not kept.
            if (issues.size() < limits.issues()) {
                issues.add(new JobHistory.Issue(code, location,
                        "Receipt history: " + code + ". Inspect reports; this does not authorize "
                                + "Apply or prove activation."));
            } else omittedIssues++;
        }

        private List<JobHistory.Job> group() {
            // A TreeMap orders jobs by UUID.compareTo, so output order does not depend on
            // directory listing order.
            var grouped = new TreeMap<UUID, List<JobHistory.Receipt>>();
            for (var receipt : receipts) {
                grouped.computeIfAbsent(receipt.jobId(), key -> new ArrayList<>()).add(receipt);
            }
            var jobs = new ArrayList<JobHistory.Job>();
            grouped.forEach((id, values) -> {
                // Receipts are sorted by sequence, with schema 1 receipts treated as 0, and ties
                // broken by location; for example, sequences 2 and 1 end up as 1, 2.
                values.sort(Comparator.comparing(
                        (JobHistory.Receipt receipt) -> receipt.sequence().orElse(0))
                        .thenComparing(JobHistory.Receipt::location));
                // Any schema 1 receipt makes the job LEGACY_UNORDERED, and a mix of both schemas
                // makes it AMBIGUOUS.
                var legacy = values.stream().anyMatch(receipt -> receipt.schemaVersion() == 1);
                var strict = values.stream().anyMatch(receipt -> receipt.schemaVersion() == 2);
                var ordering = legacy ? JobHistory.Ordering.LEGACY_UNORDERED
                        : JobHistory.Ordering.SEQUENCED;
                var location = id.toString();
                if (legacy && strict) {
                    issue(JobHistory.Code.MIXED_SCHEMAS, location);
                    ordering = JobHistory.Ordering.AMBIGUOUS;
                }
                // A job conflicts when its receipts differ in input, input hash, artifact hash or
                // artifact path. Absent optional values are skipped, so one receipt with an
                // artifact hash and one without still agree.
                if (values.stream().map(JobHistory.Receipt::input).distinct().count() > 1
                        || values.stream().map(JobHistory.Receipt::inputSha256).distinct().count() > 1
                        || values.stream().flatMap(r -> r.artifactSha256().stream())
                        .distinct().count() > 1
                        || values.stream().flatMap(r -> r.artifact().stream())
                        .distinct().count() > 1) {
                    issue(JobHistory.Code.IDENTITY_CONFLICT, location);
                    ordering = JobHistory.Ordering.AMBIGUOUS;
                }

                // Sequences must run 1, 2, 3… in sorted order. For example, 1,2,2 reports
                // DUPLICATE_SEQUENCE, 1,3 reports SEQUENCE_GAP, and a lone 2 is a gap because next
                // starts at 1.
                var sequences = new HashSet<Integer>();
                int next = 1;
                for (var receipt : values) {
                    if (receipt.sequence().isEmpty()) continue;
                    int sequence = receipt.sequence().orElseThrow();
                    if (!sequences.add(sequence)) {
                        issue(JobHistory.Code.DUPLICATE_SEQUENCE, location);
                        ordering = JobHistory.Ordering.AMBIGUOUS;
                    } else if (sequence != next) {
                        issue(JobHistory.Code.SEQUENCE_GAP, location);
                        ordering = JobHistory.Ordering.AMBIGUOUS;
                    }
                    // Staying at MAX_VALUE avoids int overflow; a later MAX_VALUE is then caught
                    // as a duplicate.
                    next = sequence == Integer.MAX_VALUE ? sequence : sequence + 1;
                }
                // Only a SEQUENCED job exposes its highest-sequence receipt as latest; legacy and
                // ambiguous jobs expose none.
                jobs.add(new JobHistory.Job(id, ordering, values,
                        ordering == JobHistory.Ordering.SEQUENCED
                                ? Optional.of(values.get(values.size() - 1)) : Optional.empty()));
            });
            return jobs;
        }
    }

    private static Map<?, ?> object(Object value) throws Rejected {
        if (value instanceof Map<?, ?> map) return map;
        throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
    }

    private static void fields(Map<?, ?> value, Set<String> expected) throws Rejected {
        // Key sets must match exactly, so both missing and unexpected keys give INVALID_RECEIPT.
        if (!value.keySet().equals(expected)) throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
    }

    private static String string(Object value, int max) throws Rejected {
        // A null or non-string value, or one longer than max chars, is rejected. The scan then
        // rejects any unpaired surrogate, such as a trailing high surrogate, and the ++i skips
        // over a valid pair.
        if (!(value instanceof String text) || text.length() > max) {
            throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isSurrogate(text.charAt(i))) continue;
            if (!Character.isHighSurrogate(text.charAt(i)) || i + 1 == text.length()
                    || !Character.isLowSurrogate(text.charAt(++i))) {
                throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
            }
        }
        return text;
    }

    private static String display(String value) {
        var bounded = new StringBuilder();
        // Truncation to 512 code points happens before filtering, so the result can be shorter
        // than 512.
        value.codePoints().limit(512).forEach(codePoint -> {
            var type = Character.getType(codePoint);
            // Drop control and format characters (including bidirectional marks) and the
            // section sign from display fields.
            if (!Character.isISOControl(codePoint)
                    && type != Character.FORMAT && codePoint != '\u00a7') {
                bounded.appendCodePoint(codePoint);
            }
        });
        return bounded.toString();
    }

    private static void component(String value) throws Rejected {
        // Filesystem portability and display neutrality must both hold for a path component.
        if (value.isBlank() || value.equals(".") || value.equals("..")
                || value.endsWith(".") || value.endsWith(" ")
                || value.matches(".*[<>:\"/\\\\|?*].*") || !display(value).equals(value)
                || value.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9¹²³]|LPT[1-9¹²³])(\\..*)?")) {
            throw new Rejected(JobHistory.Code.PATH_UNSAFE);
        }
    }

    private static UUID uuid(String value) throws Rejected {
        try {
            var parsed = UUID.fromString(value);
            // The round trip rejects forms that UUID.fromString accepts but does not print back
            // the same, such as uppercase or shortened groups like "1-1-1-1-1".
            if (!parsed.toString().equals(value)) throw new IllegalArgumentException();
            return parsed;
        } catch (IllegalArgumentException e) {
            throw new Rejected(JobHistory.Code.INVALID_NAME);
        }
    }

    private static int integer(Object value, int min, int max) throws Rejected {
        try {
            // Numbers are expected as BigDecimal. intValueExact accepts 2.0 as 2 but throws on 2.5
            // or on values beyond int range, and out-of-range results take the same rejection
            // path.
            if (!(value instanceof BigDecimal number)) throw new ArithmeticException();
            int result = number.intValueExact();
            if (result < min || result > max) throw new ArithmeticException();
            return result;
        } catch (ArithmeticException e) {
            throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
        }
    }

    private static String hash(Object raw, boolean allowUnknown) throws Rejected {
        var value = string(raw, 64);
        // Only lowercase hex of exactly 64 digits passes, plus the literal UNKNOWN when allowed.
        if (value.matches("[0-9a-f]{64}") || (allowUnknown && value.equals("UNKNOWN"))) {
            return value;
        }
        throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
    }

    private static Optional<String> optionalHash(Object raw) throws Rejected {
        return raw == null ? Optional.empty() : Optional.of(hash(raw, false));
    }

    private static void equal(Object value, String expected) throws Rejected {
        // The comparison starts from expected, so a null value is a mismatch rather than a
        // NullPointerException.
        if (!expected.equals(value)) throw new Rejected(JobHistory.Code.INVALID_RECEIPT);
    }

    private static <T extends Enum<T>> T enumeration(Class<T> type, Object raw) throws Rejected {
        // The value must be a string of at most 64 chars naming a constant exactly, case included.
        try { return Enum.valueOf(type, string(raw, 64)); }
        catch (IllegalArgumentException e) { throw new Rejected(JobHistory.Code.INVALID_RECEIPT); }
    }

    private static <T extends Enum<T>> Optional<T> optionalEnum(Class<T> type, Object raw)
            throws Rejected {
        return raw == null ? Optional.empty() : Optional.of(enumeration(type, raw));
    }

    /** Checked bounded receipt rejection; no provider exception or local path escapes here. */
    private static final class Rejected extends Exception {
        /**
         * Only the code travels with the exception, so no message or path is available to leak.
         */
        final JobHistory.Code code;
        Rejected(JobHistory.Code code) { this.code = code; }
    }

    /** A traversal or cancellation stop that preserves whatever was already observed. */
    private static final class Stopped extends RuntimeException {
        /**
         * Being unchecked, Stopped passes through the per-file catch blocks and is handled only in
         * read.
         */
        final JobHistory.Code code;
        Stopped(JobHistory.Code code) { this.code = code; }
    }
}
