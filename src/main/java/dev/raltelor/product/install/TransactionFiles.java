/*
 * Filesystem helpers for the transactional installer: pinning directory identities, bounded
 * journal reads and writes, size-limited copies, hard-link publication, path checks and inventory
 * limits. pinDirectories records each directory's file key or, where the filesystem gives none,
 * creates a marker file in it and hard-links it into the transaction directory. verify later
 * rechecks both forms, and close removes the markers. The transaction directory must be the last
 * argument, and argument positions are encoded in marker names, which cleanupRetainedGuards and
 * knownTransactionCanary parse again. Journals are written to a temporary file, forced to storage
 * and then hard-linked to their final name, so an existing journal is never replaced.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.report.CanonicalReportWriter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Low-level validated filesystem operations shared by the transactional install lifecycle. */
final class TransactionFiles {
  /** File contents are forced to storage; parent-directory fsync is not guaranteed. */
  static final String DURABILITY = "FILE_CONTENTS_FORCED_DIRECTORY_FSYNC_NOT_GUARANTEED";

  private TransactionFiles() {
  }

  /**
   * marker lives in the pinned directory and reference in the transaction directory; they must
   * stay hard links of one file.
   */
  record Guard(Path directory, Path marker, Path reference) {
  }

  record DirectoryIdentities(Map<Path, Object> keys, List<Guard> guards) implements AutoCloseable {
    /**
     * Each directory is checked to still be a canonical real directory with the same file key, or
     * with its marker still linked to the owned reference.
     */
    void verify() throws IOException {
      for (var entry : keys.entrySet()) {
        directory(entry.getKey());
        require(entry.getValue().equals(Files.readAttributes(entry.getKey(), BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS).fileKey()),
            "Workspace/transaction directory identity changed during commit");
      }
      for (Guard guard : guards) {
        directory(guard.directory());
        AddOnlyInstaller.regular(guard.marker());
        AddOnlyInstaller.regular(guard.reference());
        require(Files.isSameFile(guard.marker(), guard.reference()),
            "Workspace canary identity changed during commit");
      }
    }

    @Override
    public void close() throws IOException {
      // Every guard is attempted even after one fails; the first failure is thrown with the later
      // ones attached as suppressed.
      IOException failure = null;
      for (Guard guard : guards) {
        try {
          cleanGuard(guard);
        } catch (IOException issue) {
          if (failure == null) {
            failure = issue;
          } else {
            failure.addSuppressed(issue);
          }
        }
      }
      if (failure != null) {
        throw failure;
      }
    }
  }

  /**
   * At least one path is required, because the last path is taken as the transaction directory and
   * its file name becomes the transaction id.
   */
  static DirectoryIdentities pinDirectories(Path... paths) throws IOException {
    Map<Path, Object> keys = new TreeMap<>();
    List<Guard> guards = new ArrayList<>();
    Path transaction = paths[paths.length - 1];
    String transactionId = transaction.getFileName().toString();
    // A new operation id per call keeps marker names from separate pinnings of the same
    // transaction apart.
    String operationId = UUID.randomUUID().toString();
    try {
      for (int index = 0; index < paths.length; index++) {
        Path path = paths[index];
        directory(path);
        Object key = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).fileKey();
        // BasicFileAttributes.fileKey may be null on filesystems without a stable key, and only
        // those directories get a canary guard.
        if (key != null) {
          keys.put(path, key);
          continue;
        }
        // Example marker: ".raltelor-guard-<transaction id>-<operation uuid>-2". The index is
        // the argument position, and cleanupRetainedGuards and knownTransactionCanary rebuild
        // names from it, so argument order must stay stable.
        Path marker = path.resolve(".raltelor-guard-" + transactionId + "-" + operationId + "-" + index);
        Path reference = transaction.resolve("guard-" + operationId + "-" + index + ".ref");
        // createFile fails if the name already exists, so an existing file is never adopted as a
        // marker.
        Files.createFile(marker);
        Guard guard = new Guard(path, marker, reference);
        // The guard is recorded before linking, so if linking fails the cleanup below still
        // deletes the new marker, taking the path for a missing reference.
        guards.add(guard);
        link(reference, marker);
      }
      return new DirectoryIdentities(Map.copyOf(keys), List.copyOf(guards));
    } catch (IOException failure) {
      try {
        // Cleanup failures are attached to the original failure, which is the one rethrown.
        new DirectoryIdentities(keys, guards).close();
      } catch (IOException cleanupFailure) {
        failure.addSuppressed(cleanupFailure);
      }
      throw failure;
    }
  }

  private static void cleanGuard(Guard guard) throws IOException {
    directory(guard.directory());
    AddOnlyInstaller.regular(guard.marker());
    // A marker whose reference link was never created is removed on its own.
    if (!exists(guard.reference())) {
      Files.delete(guard.marker());
      return;
    }
    AddOnlyInstaller.regular(guard.reference());
    // Otherwise deletion requires the marker to still be the hard link of the owned reference. A
    // file swapped in under the marker name is not deleted.
    require(Files.isSameFile(guard.marker(), guard.reference()),
        "Owned canary cleanup refused: marker identity changed");
    // The marker is deleted before the reference, so a failure between the two leaves a reference
    // from which cleanupRetainedGuards can rebuild the guard.
    Files.delete(guard.marker());
    Files.delete(guard.reference());
  }

  /** Cleans the canaries whose references are retained in this transaction directory. */
  static void cleanupRetainedGuards(Path transaction, Path... directories) throws IOException {
    // Indexes 0 to 6 are accepted, and each is used as a position in directories, so callers must
    // pass directories in the same order used at pinning.
    Pattern name = Pattern.compile("guard-([a-f0-9-]{36})-([0-6])\\.ref");
    List<Guard> guards = new ArrayList<>();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(transaction)) {
      int seen = 0;
      for (Path reference : stream) {
        // Every entry counts toward the 128 bound, including names that are not guard references.
        require(++seen <= 128, "Transaction guard inventory exceeds its bound");
        Matcher match = name.matcher(reference.getFileName().toString());
        if (!match.matches()) {
          continue;
        }
        // The regex allows any hex-and-dash run of 36 characters; the canonical UUID check narrows
        // it.
        require(uuid(match.group(1)), "Malformed retained guard identity");
        int index = Integer.parseInt(match.group(2));
        Path directory = directories[index];
        guards.add(new Guard(directory, directory.resolve(".raltelor-guard-"
            + transaction.getFileName() + "-" + match.group(1) + "-" + index), reference));
      }
    }
    // Closing with no file keys just runs cleanGuard for each rebuilt guard.
    new DirectoryIdentities(Map.of(), guards).close();
  }

  /** Recognizes a canary by its hard-linked reference in one known transaction. */
  static boolean knownTransactionCanary(Path marker, Path transactions) throws IOException {
    // Only markers made at argument position 4 are recognized; the groups are the transaction id
    // and the operation id.
    Matcher match = Pattern.compile("\\.raltelor-guard-([a-f0-9-]{36})-([a-f0-9-]{36})-4")
        .matcher(marker.getFileName().toString());
    if (!match.matches()) {
      return false;
    }
    require(uuid(match.group(1)) && uuid(match.group(2)), "Invalid retained transaction canary");
    // transaction requires the directory to sit directly under the transactions root with a UUID
    // name.
    Path transaction = transaction(transactions.resolve(match.group(1)), transactions);
    Path reference = transaction.resolve("guard-" + match.group(2) + "-4.ref");
    AddOnlyInstaller.regular(marker);
    AddOnlyInstaller.regular(reference);
    require(Files.isSameFile(marker, reference), "Retained transaction canary identity differs");
    return true;
  }

  static void require(boolean condition, String message) throws IOException {
    StagedArtifactValidator.require(condition, message);
  }

  static boolean exists(Path path) {
    return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
  }

  static void directory(Path path) throws IOException {
    // Equality with toRealPath means the path is already absolute, normalized and free of symbolic
    // links in any component.
    require(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path)
        && path.equals(path.toRealPath()), "Expected canonical real directory: " + path.getFileName());
  }

  /**
   * The workspace must already be absolute and normalized for startsWith to work; every ancestor
   * from the parent up to the workspace itself is checked as a real directory.
   */
  static Path descendant(Path path, Path workspace) throws IOException {
    Path normal = path.toAbsolutePath().normalize();
    require(normal.startsWith(workspace) && !normal.equals(workspace),
        "File lies outside its permitted workspace area");
    Path parent = normal.getParent();
    while (parent != null && parent.startsWith(workspace)) {
      directory(parent);
      parent = parent.getParent();
    }
    AddOnlyInstaller.regular(normal);
    return normal;
  }

  static String relative(Path path, Path workspace) throws IOException {
    // Backslashes become forward slashes, so stored paths use the grammar that resolveRelative
    // accepts.
    String relative = workspace.relativize(descendant(path, workspace)).toString().replace('\\', '/');
    require(relative.length() <= 1024, "Recovery path exceeds its bounded grammar");
    return relative;
  }

  static Path resolveRelative(Path workspace, String relative) throws IOException {
    // Absolute forms, backslashes, colons, empty segments and control characters are rejected
    // before the path is resolved.
    require(relative != null && !relative.isBlank() && relative.length() <= 1024
        && !relative.startsWith("/") && !relative.contains("\\") && !relative.contains(":")
        && !relative.contains("//") && relative.codePoints().noneMatch(Character::isISOControl),
        "Invalid journal relative path");
    for (String part : relative.split("/")) {
      require(!part.equals(".") && !part.equals(".."), "Journal path traversal");
    }
    return descendant(workspace.resolve(relative), workspace);
  }

  static void digest(String value) throws IOException {
    // Only 64 lowercase hex characters pass; uppercase hex is rejected.
    require(value != null && value.matches("[a-f0-9]{64}"), "Invalid journal/session SHA-256");
  }

  static boolean uuid(String value) {
    try {
      // UUID.fromString also accepts short or uppercase forms, so the round trip keeps only the
      // canonical lowercase 36-character form.
      return UUID.fromString(value).toString().equals(value);
    } catch (IllegalArgumentException invalid) {
      return false;
    }
  }

  static Path transaction(Path candidate, Path root) throws IOException {
    Path normal = candidate.toAbsolutePath().normalize();
    require(root.equals(normal.getParent()) && uuid(normal.getFileName().toString()),
        "Unknown transaction ownership");
    directory(normal);
    return normal;
  }

  /**
   * CREATE_NEW makes the copy fail if the target already exists; the operation checkpoint runs and
   * the hook fires once per chunk read.
   */
  static void copy(Path source, Path target, TransactionalInstaller.Hook hook,
      TransactionalInstaller.Boundary boundary, int collection) throws IOException {
    AddOnlyInstaller.regular(source);
    try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS);
        FileChannel output = FileChannel.open(target, StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
      byte[] buffer = new byte[64 * 1024];
      long copied = 0;
      int read;
      while ((read = input.read(buffer)) >= 0) {
        OperationControl.checkpoint();
        copied += read;
        // The total is checked before the chunk is written, so no byte past 64 MiB reaches the
        // target.
        require(copied <= 64L * 1024L * 1024L, "Managed artifact exceeds 64 MiB");
        ByteBuffer chunk = ByteBuffer.wrap(buffer, 0, read);
        while (chunk.hasRemaining()) {
          output.write(chunk);
        }
        hook.reached(boundary, collection);
      }
      // force(true) flushes file contents and metadata, but not the parent directory entry.
      output.force(true);
    }
    // Rejects a target that turns out to be the same file as the source.
    require(!Files.isSameFile(source, target), "Backup/payload must be an independent copy");
  }

  static void link(Path destination, Path source) throws IOException {
    AddOnlyInstaller.regular(source);
    directory(destination.getParent());
    // Hard links cannot cross file stores, so that case gets an explicit message before createLink
    // runs.
    require(Files.getFileStore(source).equals(Files.getFileStore(destination.getParent())),
        "Same-filesystem hard links are required");
    try {
      // createLink fails if the destination already exists, so a published name is never
      // overwritten.
      Files.createLink(destination, source);
    } catch (UnsupportedOperationException exception) {
      throw new IOException("Hard-link publication is unsupported", exception);
    }
    require(Files.isSameFile(source, destination), "Hard-link publication identity differs");
  }

  static byte[] json(Map<String, Object> value) {
    // Keys are sorted through the TreeMap, so equal maps give equal bytes.
    return new CanonicalReportWriter().toJsonTree(new TreeMap<>(value)).getBytes(StandardCharsets.UTF_8);
  }

  static Map<String, Object> read(Path path) throws Exception {
    AddOnlyInstaller.regular(path);
    byte[] data;
    try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
      // Reading one byte past the limit tells a file of exactly 64 KiB apart from a larger one.
      data = input.readNBytes(65536 + 1);
    }
    require(data.length <= 65536, "Journal exceeds 64 KiB");
    // The strict decoder throws CharacterCodingException, an IOException, on malformed UTF-8
    // instead of replacing it.
    Object value = BoundedJsonParser.parse(StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data)).toString());
    require(value instanceof Map<?, ?>, "Journal must be an object");
    @SuppressWarnings("unchecked")
    Map<String, Object> result = (Map<String, Object>) value;
    return result;
  }

  /**
   * Publishing is idempotent: an existing checkpoint is accepted only if it parses equal to the
   * new value, and is never rewritten.
   */
  static void publishJson(Path destination, Map<String, Object> value,
      TransactionalInstaller.Hook hook) throws Exception {
    byte[] content = json(value);
    require(content.length <= 65536, "Generated journal exceeds 64 KiB");
    if (exists(destination)) {
      require(read(destination).equals(BoundedJsonParser.parse(new String(content, StandardCharsets.UTF_8))),
          "Existing immutable journal checkpoint differs");
      return;
    }
    Path temporary = destination.getParent().resolve("pending-" + UUID.randomUUID() + ".json");
    try {
      try (FileChannel output = FileChannel.open(temporary, StandardOpenOption.CREATE_NEW,
          StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
        // The write is split in two around the hook; for example 9 bytes split into 4 and 5, and a
        // one-byte journal writes everything first and nothing second.
        int split = Math.max(1, content.length / 2);
        ByteBuffer first = ByteBuffer.wrap(content, 0, split);
        while (first.hasRemaining()) {
          output.write(first);
        }
        hook.reached(TransactionalInstaller.Boundary.JOURNAL_WRITE, -1);
        ByteBuffer second = ByteBuffer.wrap(content, split, content.length - split);
        while (second.hasRemaining()) {
          output.write(second);
        }
        output.force(true);
      }
      link(destination, temporary);
    } finally {
      // The temporary name is always deleted, so on success only the destination link remains and
      // on failure no pending file is left.
      Files.deleteIfExists(temporary);
    }
  }

  /**
   * Allows up to 128 entries in the transactions root, of which at most 31 may be directories; a
   * 32nd retained transaction blocks new work.
   */
  static void budget(Path transactions) throws IOException {
    int entries = 0;
    int directories = 0;
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(transactions)) {
      for (Path entry : stream) {
        require(++entries <= 128, "Transaction inventory exceeds its bounded limit");
        if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
          directories++;
        }
      }
    }
    require(directories < 32,
        "Retained transaction limit reached; recovery evidence needs explicit review");
  }

  /**
   * Every entry in a transaction directory must be a regular file, and at most 128 are allowed.
   */
  static void journalBudget(Path transaction) throws IOException {
    int files = 0;
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(transaction)) {
      for (Path file : stream) {
        require(++files <= 128,
            "Transaction file inventory exceeds its bound");
        AddOnlyInstaller.regular(file);
      }
    }
  }
}
