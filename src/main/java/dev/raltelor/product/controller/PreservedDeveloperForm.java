/*
 * Stages operator-entered text for adding or updating an install, and lets a review be confirmed
 * only while that text is unchanged. Every effective change to a field, the kind or the mode calls
 * invalidate, which bumps a revision counter and forgets the reviewed operation. A caller records
 * the review with reviewStarted, then checks canConfirm and calls consume with the current view;
 * consume hands out the review id once per review. selection and updateSelection parse the fields
 * into validated records and throw InvalidField for the first field that fails.
 */
package dev.raltelor.product.controller;

import dev.raltelor.converter.service.MappingData;
import dev.raltelor.product.install.PreservedUpdatePreview;
import dev.raltelor.product.install.RecoveryAction;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Bounded field staging for operator entry; any change invalidates a started review. */
public final class PreservedDeveloperForm {
  public enum Kind { ADD, UPDATE }
  /**
   * APPLY builds a selection with no recovery and, for updates, needs a reviewed preview; RESUME
   * and RESTORE add a recovery built from TRANSACTION, PLAN_HASH and APPROVAL.
   */
  public enum Mode { APPLY, RESUME, RESTORE }
  public enum Field {
    /**
     * Limits fit the content: 4096 characters for paths, 64 for lowercase hex SHA-256 text and 36
     * for a canonical UUID; set rejects longer text before any parsing.
     */
    ADMISSION(4096), ADMISSION_HASH(64), DATA(4096), DATA_HASH(64),
    TRANSACTION(4096), PLAN_HASH(64), APPROVAL(36),
    PREVIOUS_INSTALLATION(4096), PREVIOUS_PLAN_HASH(64);
    private final int limit;
    Field(int limit) { this.limit = limit; }
    public int limit() { return limit; }
  }

  public static final class InvalidField extends IllegalArgumentException {
    private final Field field;
    InvalidField(Field field) { super("INVALID_" + field.name()); this.field = field; }
    public Field field() { return field; }
  }

  private final EnumMap<Field, String> values = new EnumMap<>(Field.class);
  private Mode mode = Mode.APPLY;
  private Kind kind = Kind.ADD;
  private long revision;
  /**
   * Starts at -1 while revision starts at 0, so no review counts as current before reviewStarted
   * runs.
   */
  private long reviewedRevision = -1;
  private UUID operation;
  private boolean consumed;

  public String get(Field field) { return values.getOrDefault(field, ""); }
  public Mode mode() { return mode; }
  public Kind kind() { return kind; }
  public void kind(Kind next) {
    Objects.requireNonNull(next);
    if (kind != next) { kind = next; invalidate(); }
  }
  public void mode(Mode next) { Objects.requireNonNull(next); if (mode != next) { mode = next; invalidate(); } }
  public void set(Field field, String value) {
    if (value == null || value.length() > field.limit()) throw new InvalidField(field);
    // An equal value leaves the revision untouched, so retyping the same text does not void a
    // started review.
    if (!get(field).equals(value)) { values.put(field, value); invalidate(); }
  }

  public void invalidate() { revision += 1; operation = null; consumed = false; }
  public void reviewStarted(UUID id) {
    operation = Objects.requireNonNull(id);
    reviewedRevision = revision;
    consumed = false;
  }

  public boolean canConfirm(
      PreservedInstallView view,
      boolean busy) {
    return kind == Kind.ADD && currentReview(view, busy);
  }

  private boolean currentReview(
      PreservedInstallView view,
      boolean busy) {
    // Current only when not busy, not yet consumed, reviewed at this revision, and the view
    // reports the same operation in REVIEWED with no error, a receipt and a review id.
    return !busy && !consumed
        && operation != null && revision == reviewedRevision
        && view.operationId().filter(operation::equals).isPresent()
        && view.state() == PreservedInstallView.State.REVIEWED
        && view.error().isEmpty()
        && view.receipt().isPresent()
        && view.reviewId().isPresent();
  }

  public Optional<UUID> consume(
      PreservedInstallView view,
      boolean busy) {
    if (!canConfirm(view, busy)) {
      return Optional.empty();
    }
    // Set before returning, so a second consume for the same review yields empty until
    // reviewStarted runs again.
    consumed = true;
    return view.reviewId();
  }

  public boolean canConfirm(
      PreservedUpdateView update,
      boolean busy) {
    if (kind != Kind.UPDATE
        || !currentReview(update.observation(), busy)) {
      return false;
    }
    // The view's selection must equal one rebuilt from the fields now; a field that no longer
    // parses makes the rebuild throw InvalidField, which counts here as not confirmable.
    try {
      return update.selection()
              .filter(updateSelection()::equals).isPresent()
          && (mode != Mode.APPLY
              || update.preview()
                  .filter(PreservedUpdatePreview::reviewed).isPresent());
    } catch (InvalidField invalid) {
      return false;
    }
  }

  public Optional<UUID> consume(
      PreservedUpdateView update,
      boolean busy) {
    if (!canConfirm(update, busy)) {
      return Optional.empty();
    }
    consumed = true;
    return update.observation().reviewId();
  }

  public PreservedUpdateSelection updateSelection() {
    if (kind != Kind.UPDATE) {
      throw new IllegalStateException("UPDATE_NOT_SELECTED");
    }
    return new PreservedUpdateSelection(
        selection(), path(Field.PREVIOUS_INSTALLATION),
        hash(Field.PREVIOUS_PLAN_HASH));
  }

  public PreservedInstallSelection selection() {
    // The order fixes which field an InvalidField names: admission, its hash, data, data hash,
    // then transaction, plan hash and approval.
    var admission = path(Field.ADMISSION);
    var admissionHash = hash(Field.ADMISSION_HASH);
    var data = MappingData.reviewedBundle(path(Field.DATA), hash(Field.DATA_HASH));
    Optional<PreservedInstallSelection.Recovery> recovery = Optional.empty();
    // In APPLY mode the transaction, plan hash and approval fields are never read, so their
    // content cannot fail the selection.
    if (mode != Mode.APPLY) {
      recovery = Optional.of(new PreservedInstallSelection.Recovery(
          path(Field.TRANSACTION), hash(Field.PLAN_HASH), approval(),
          mode == Mode.RESUME ? RecoveryAction.RESUME : RecoveryAction.RESTORE));
    }
    return new PreservedInstallSelection(admission, admissionHash, data, recovery);
  }

  private Path path(Field field) {
    try {
      var out = Path.of(get(field));
      // The path must already be normalized; for example "/a/../b" is rejected because it
      // normalizes to "/b". Control characters below 0x20 and DEL are rejected too.
      // An admission is a store transaction directory named by its canonical UUID, as its
      // receipt records it.
      if (!out.isAbsolute() || !out.equals(out.normalize())
          || get(field).chars().anyMatch(c -> c < 0x20 || c == 0x7f)
          || field == Field.ADMISSION && !String.valueOf(out.getFileName())
              .matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
        throw new InvalidField(field);
      }
      return out;
    } catch (InvalidPathException invalid) {
      throw new InvalidField(field);
    }
  }

  private String hash(Field field) {
    if (!get(field).matches("[a-f0-9]{64}")) {
      throw new InvalidField(field);
    }
    return get(field);
  }

  private UUID approval() {
    try {
      // fromString also accepts non-canonical text such as uppercase hex; comparing with toString
      // admits only the lowercase 36-character form.
      var value = UUID.fromString(get(Field.APPROVAL));
      if (!value.toString().equals(get(Field.APPROVAL))) throw new InvalidField(Field.APPROVAL);
      return value;
    } catch (IllegalArgumentException invalid) {
      throw new InvalidField(Field.APPROVAL);
    }
  }
}
