/*
 * Builds the JSON content of the block tag at TARGET_PATH from one mod namespace and its stone
 * block names. Any invalid input rejects the whole request with UnsupportedCompatibilityException;
 * no entry is skipped.
 */
package dev.raltelor.runtime.compat.world;

import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Compiles only simple locally-present stone into the tag vanilla pickaxes already use. */
public final class BlockMiningAdapter {
  public static final String TARGET_PATH = "data/minecraft/tags/blocks/mineable/pickaxe.json";

  private BlockMiningAdapter() {}

  public static Map<String, Object> targetTag(String modId, List<String> stoneBlocks) {
    // The namespace must be 2 to 64 characters, start with a lowercase letter, and must not be one
    // of the three reserved namespaces.
    if (modId == null
        || !modId.matches("[a-z][a-z0-9_]{1,63}")
        || Set.of("minecraft", "forge", "raltelor_runtime").contains(modId)) {
      throw new UnsupportedCompatibilityException("Invalid mining namespace");
    }
    if (stoneBlocks == null || stoneBlocks.size() > 1024) {
      throw new UnsupportedCompatibilityException("Mining declaration bound exceeded");
    }
    TreeSet<String> ids = new TreeSet<>();
    for (String name : stoneBlocks) {
      // The checks together forbid empty, "." and ".." path segments, so "a/./b", "." and "a//b"
      // all fail. A repeated name fails too, because add returns false for an id already in the
      // set.
      if (name == null
          || name.length() > 256
          || !name.matches("[a-z0-9_./-]+")
          || name.contains("..")
          || name.startsWith("/")
          || name.endsWith("/")
          || name.contains("//")
          || Arrays.asList(name.split("/", -1)).contains(".")
          || !ids.add(modId + ":" + name)) {
        throw new UnsupportedCompatibilityException("Invalid or duplicate local STONE block");
      }
    }
    // The TreeSet sorts the ids, so mod "m1" with ["b","a"] gives ["m1:a","m1:b"], and an empty
    // list gives an empty values list. In the vanilla tag format, replace false adds these entries
    // to the existing tag.
    return Map.of("replace", false, "values", List.copyOf(ids));
  }
}
