/*
 * Validates preparation inputs at construction: original, candidate and data paths must be
 * absolute, normalized, at most 4096 characters and free of ISO control characters, hashes must be
 * 64 lowercase hex characters, and the candidate may not equal the original.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.service.MappingData;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/** Exact explicit reviewed inputs; data and manifest pin are always mandatory. */
public record PreservedPreparationRequest(
    Path original, String originalSha256, Optional<PreservedPreparationRequest.Candidate> candidate,
    MappingData data) {
  public record Candidate(Path path, String sha256) {
    public Candidate { checkedPath(path); hash(sha256); }
  }
  public PreservedPreparationRequest {
    checkedPath(original); hash(originalSha256); Objects.requireNonNull(candidate);
    Objects.requireNonNull(data);
    if (data.kind() != MappingData.Kind.PORTABLE_BUNDLE
        || data.expectedManifestSha256().isEmpty()) {
      throw new IllegalArgumentException("Explicit full local data and manifest pin required");
    }
    // The bundle must also carry a path; orElseThrow throws NoSuchElementException when it is
    // absent.
    checkedPath(data.path().orElseThrow());
    if (candidate.filter(c -> c.path().equals(original)).isPresent()) {
      throw new IllegalArgumentException("Original/candidate must differ");
    }
  }
  /**
   * Package-private so PreservedPreparationForm can reuse it; isISOControl covers U+0000 to U+001F
   * and U+007F to U+009F.
   */
  static Path checkedPath(Path path) {
    if (path == null || !path.isAbsolute()
        || !path.equals(path.normalize()) || path.toString().length() > 4096
        || path.toString().codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("Bounded absolute normalized path required");
    }
    return path;
  }
  static String hash(String hash) {
    if (hash == null || !hash.matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("Exact lowercase SHA-256 required");
    }
    return hash;
  }
}
