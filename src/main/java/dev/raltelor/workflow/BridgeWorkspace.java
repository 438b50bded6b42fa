/*
 * Resolves one game directory to its real path and derives a fixed layout: a "raltelor" root with
 * five subdirectories, plus the sibling "mods" directory. inspect captures the directory's file
 * key and validates once; callers can call revalidate again later to detect a replaced directory,
 * symbolic links, paths that resolve elsewhere, or two reserved paths aliasing one directory.
 * Reserved subdirectories may be absent; only those that exist are checked.
 */
package dev.raltelor.workflow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Exclusive filesystem layout for one selected game directory. */
public final class BridgeWorkspace {
  private final Path gameDir;
  private final Path root;
  private final Path input;
  private final Path staging;
  private final Path reports;
  private final Path cache;
  private final Path transactions;
  private final Path mods;
  /**
   * Null when the file system reports no file key, and then the replacement check in revalidate is
   * skipped.
   */
  private final Object gameDirectoryFileKey;

  private BridgeWorkspace(Path gameDir, Object gameDirectoryFileKey) {
    this.gameDir = gameDir;
    this.gameDirectoryFileKey = gameDirectoryFileKey;
    this.root = gameDir.resolve("raltelor");
    this.input = root.resolve("input");
    this.staging = root.resolve("staging");
    this.reports = root.resolve("reports");
    this.cache = root.resolve("cache");
    this.transactions = root.resolve("transactions");
    this.mods = gameDir.resolve("mods");
  }

  public static BridgeWorkspace inspect(Path gameDir) throws IOException {
    Objects.requireNonNull(gameDir, "gameDir");
    // Relative paths are refused so they are not resolved against the process working directory.
    if (!gameDir.isAbsolute()) {
      throw new IllegalArgumentException("gameDir must be explicitly absolute");
    }
    // toRealPath requires the directory to exist and follows links. Every later check therefore
    // compares against this canonical form.
    Path canonicalGameDir = gameDir.toRealPath();
    BasicFileAttributes attributes = requireExistingDirectory(canonicalGameDir);
    BridgeWorkspace workspace = new BridgeWorkspace(canonicalGameDir, attributes.fileKey());
    // Validating before returning means inspect never hands out a workspace that failed its
    // checks.
    workspace.revalidate();
    return workspace;
  }

  /** Re-checks every boundary of a previously inspected workspace. */
  public void revalidate() throws IOException {
    BasicFileAttributes gameAttributes = requireExistingDirectory(gameDir);
    if (gameDirectoryFileKey != null
        && !Objects.equals(gameDirectoryFileKey, gameAttributes.fileKey())) {
      throw unsafe(gameDir, "selected game directory was replaced");
    }
    List<Path> existing = new ArrayList<>();
    existing.add(gameDir);
    // Order matters: root comes before its children, and each present path is compared with
    // gameDir and every earlier present path. An absent path is skipped and never enters the alias
    // list.
    for (Path path : List.of(root, input, staging, reports, cache, transactions, mods)) {
      if (path.equals(gameDir) || !path.startsWith(gameDir)) {
        throw unsafe(path, "reserved path is outside the selected game directory");
      }
      // The mods directory itself is allowed, but no workspace directory may sit inside it.
      if (!path.equals(mods) && path.startsWith(mods)) {
        throw unsafe(path, "workspace must be outside the Forge mods directory");
      }
      BasicFileAttributes attributes = readIfPresent(path);
      if (attributes == null) {
        continue;
      }
      requireRealDirectory(path, attributes);
      for (Path previous : existing) {
        // isSameFile catches two distinct reserved paths that refer to one directory, which
        // comparing the path strings would miss.
        if (Files.isSameFile(path, previous)) {
          throw unsafe(path, "reserved directory aliases " + previous);
        }
      }
      existing.add(path);
    }
  }

  public Path gameDir() {
    return gameDir;
  }

  public Path root() {
    return root;
  }

  public Path input() {
    return input;
  }

  public Path staging() {
    return staging;
  }

  public Path reports() {
    return reports;
  }

  public Path cache() {
    return cache;
  }

  public Path transactions() {
    return transactions;
  }

  public Path mods() {
    return mods;
  }

  private static BasicFileAttributes requireExistingDirectory(Path path) throws IOException {
    // NOFOLLOW_LINKS reads the link's own attributes, so isSymbolicLink can detect a link instead
    // of seeing its target.
    BasicFileAttributes attributes =
        Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    requireRealDirectory(path, attributes);
    return attributes;
  }

  private static BasicFileAttributes readIfPresent(Path path) throws IOException {
    try {
      return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException absent) {
      return null;
    }
  }

  private static void requireRealDirectory(Path path, BasicFileAttributes attributes)
      throws IOException {
    if (attributes.isSymbolicLink()) {
      throw unsafe(path, "symbolic links are not allowed in reserved paths");
    }
    if (!attributes.isDirectory()) {
      throw unsafe(path, "reserved path is not a directory");
    }
    // The path itself is not a link, but a differing real path means some ancestor component
    // resolves elsewhere.
    if (!path.equals(path.toRealPath())) {
      throw unsafe(path, "reserved directory resolves to another location");
    }
  }

  /**
   * Returned rather than thrown, so callers write "throw unsafe(...)" and the compiler sees the
   * branch end.
   */
  private static IOException unsafe(Path path, String reason) {
    return new IOException("Unsafe RalteLor workspace: " + reason + " [" + path + "]");
  }
}
