/*
 * Stages operator text for a preparation run and builds a validated PreservedPreparationRequest
 * from it, turning failures of the request's path and hash checks into InvalidField for the field
 * at fault. Each effective change bumps a revision; submitted records the operation id and that
 * revision. canUse and consume accept only that operation, at that revision, in a READY view, and
 * consume returns the submitted operation id once per submission.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.service.MappingData;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Exact explicit field staging; paths are required together with data/hash pins. */
public final class PreservedPreparationForm {
  public enum Field {
    ORIGINAL, ORIGINAL_HASH, CANDIDATE, CANDIDATE_HASH, DATA, DATA_HASH;
    /**
     * The limit follows the name: fields ending in _HASH allow 64 characters, all others 4096.
     */
    public int limit() { return this.name().endsWith("_HASH") ? 64 : 4096; }
  }

  public static final class InvalidField extends IllegalArgumentException {
    private final Field field;
    InvalidField(Field field) { super("INVALID_" + field); this.field = field; }
    public Field field() { return field; }
  }

  private final Map<Field, String> values = new EnumMap<>(Field.class);
  private boolean convert = true;
  private boolean consumed;
  private long revision;
  private long submittedRevision;
  private UUID operation;

  public String get(Field field) { return values.getOrDefault(field, ""); }
  public boolean convert() { return convert; }
  public void convert(boolean value) {
    // The recorded operation stays, but the revision no longer equals submittedRevision, which
    // alone is enough to block canUse.
    if (convert != value) { convert = value; revision++; }
  }
  public void set(Field field, String value) {
    if (value == null || value.length() > field.limit()) throw new InvalidField(field);
    if (!get(field).equals(value)) { values.put(field, value); revision++; }
  }
  public void submitted(UUID id) {
    operation = Objects.requireNonNull(id);
    submittedRevision = revision;
    consumed = false;
  }
  public boolean canUse(PreservedPreparationView view, boolean busy) {
    return !busy && !consumed && operation != null && revision == submittedRevision
        && view.operationId().filter(operation::equals).isPresent()
        && view.state() == PreservedPreparationView.State.READY;
  }
  /** Marks the submitted operation consumed so it can be handed off only once. */
  public Optional<UUID> consume(PreservedPreparationView view, boolean busy) {
    if (!canUse(view, busy)) return Optional.empty();
    consumed = true;
    return Optional.of(operation);
  }

  public PreservedPreparationRequest request() {
    var original = path(Field.ORIGINAL);
    var originalHash = hash(Field.ORIGINAL_HASH);
    var data = MappingData.reviewedBundle(path(Field.DATA), hash(Field.DATA_HASH));
    Optional<PreservedPreparationRequest.Candidate> candidate = Optional.empty();
    // With convert on, the candidate fields are not read; with it off, a candidate path and hash
    // are required.
    if (!convert) {
      var candidatePath = path(Field.CANDIDATE);
      // Checked here so the failure names CANDIDATE; the request constructor would otherwise
      // reject the same pair with a plain IllegalArgumentException.
      if (candidatePath.equals(original)) throw new InvalidField(Field.CANDIDATE);
      candidate = Optional.of(new PreservedPreparationRequest.Candidate(candidatePath, hash(Field.CANDIDATE_HASH)));
    }
    return new PreservedPreparationRequest(original, originalHash, candidate, data);
  }
  private Path path(Field field) {
    try { return PreservedPreparationRequest.checkedPath(Path.of(get(field))); }
    catch (IllegalArgumentException failure) { throw new InvalidField(field); }
  }
  private String hash(Field field) {
    try { return PreservedPreparationRequest.hash(get(field)); }
    catch (IllegalArgumentException failure) { throw new InvalidField(field); }
  }
}
