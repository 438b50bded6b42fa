/*
 * Writes, reads and checks the JSON plan for a batch of one to four mod jar installs, and decides
 * which installed jar a transaction directory owns. tree builds the plan map, and read parses it
 * back under strict key-set and constant checks, rebuilding Entry records and matching each stored
 * installedFile against the computed name. managed finds what a transaction owns, using the schema
 * 2 plan when present and the schema 1 prepared.json receipt otherwise. verifyPrevious uses
 * managed to confirm a replaced artifact still matches the plan. Checkpoints embed a hash of the
 * plan file, so the plan must be written before any checkpoint is built or compared.
 */
package dev.raltelor.product.install;

import dev.raltelor.converter.config.BoundedJsonParser;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Plan and checkpoint journal grammar plus ownership checks. */
final class TransactionJournal {
  /**
   * Plan file name, resolved against the transaction directory by read, managed and checkpoint.
   */
  static final String PLAN = "plan-v2.json";

  /**
   * Identity of the artifact an entry replaces; read only accepts schema 1 or 2, indexes 0 to 3,
   * and index 0 for schema 1.
   */
  record Previous(
      String transactionId,
      int schema,
      int index,
      String sha256,
      String version) {}

  /**
   * One plan row; read requires index to equal the row's position in the entries list.
   */
  record Entry(
      int index,
      String modId,
      String version,
      String original,
      String originalSha256,
      String staged,
      String sha256,
      Previous previous) {
    /**
     * Always uses schema 2 naming, so the index is part of the name. For example, mod "foo",
     * transaction T, index 1 gives "raltelor-foo-T-1.jar".
     */
    String installedName(String id) {
      return TransactionJournal.name(modId, id, 2, index);
    }

    /**
     * Transaction-directory file names are keyed by index, so entries of one batch never share a
     * file.
     */
    String payloadName() {
      return "payload-" + index + ".jar";
    }

    String backupName() {
      return "backup-" + index + ".jar";
    }

    String retiredName() {
      return "retired-" + index + ".jar";
    }

    /**
     * Uses the previous transaction's own schema, so a schema 1 predecessor resolves to
     * "raltelor-foo-T.jar" with no index. Returns null when there is no predecessor.
     */
    String previousName() {
      return previous == null
          ? null
          : name(modId, previous.transactionId(), previous.schema(), previous.index());
    }

    StagedArtifactValidator.ValidatedCandidate candidate() {
      return new StagedArtifactValidator.ValidatedCandidate(modId, version);
    }
  }

  /**
   * List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not reach the
   * plan.
   */
  record Plan(String transactionId, List<Entry> entries) {
    Plan {
      entries = List.copyOf(entries);
    }
  }

  /**
   * installed is the jar in the mods folder and identity is the payload copy in the transaction
   * directory, as managed fills them.
   */
  record Managed(
      Path installed,
      Path identity,
      String transactionId,
      int schema,
      int index,
      String sha256) {}

  private TransactionJournal() {}

  /**
   * Schema 1 names carry no index: ("foo","T",1,0) gives "raltelor-foo-T.jar", while
   * ("foo","T",2,3) gives "raltelor-foo-T-3.jar".
   */
  static String name(String modId, String id, int schema, int index) {
    return "raltelor-"
        + modId
        + "-"
        + id
        + (schema == 1 ? "" : "-" + index)
        + ".jar";
  }

  /**
   * Every constant written here must match the check in read, or read rejects plans this method
   * produced; TreeMap keeps keys in sorted order.
   */
  static Map<String, Object> tree(Plan plan) {
    Map<String, Object> root = new TreeMap<>();
    root.put("schemaVersion", 2);
    root.put("reportType", "LEGACY_INSTALL_BATCH");
    root.put("transactionId", plan.transactionId());
    root.put("profile", "simple-content-v1");
    root.put("minecraftVersion", "1.20.1");
    root.put("forgeVersion", "47.4.23");
    root.put("runtimeVersion", "0.1.1-SNAPSHOT");
    root.put("durability", "FILE_CONTENTS_FORCED_DIRECTORY_FSYNC_NOT_GUARANTEED");
    root.put(
        "entries",
        plan.entries().stream()
            .map(
                entry -> {
                  // A TreeMap is used for rows because "previous" may be null, which Map.of would
                  // reject; the key is still written because read demands the exact key set.
                  Map<String, Object> row = new TreeMap<>();
                  row.put("index", entry.index());
                  row.put("modId", entry.modId());
                  row.put("version", entry.version());
                  row.put("original", entry.original());
                  row.put("originalSha256", entry.originalSha256());
                  row.put("staged", entry.staged());
                  row.put("sha256", entry.sha256());
                  // installedFile is derived rather than free input; read recomputes it and
                  // rejects any mismatch.
                  row.put("installedFile", entry.installedName(plan.transactionId()));
                  row.put(
                      "previous",
                      entry.previous() == null
                          ? null
                          : Map.of(
                              "transactionId", entry.previous().transactionId(),
                              "schema", entry.previous().schema(),
                              "index", entry.previous().index(),
                              "sha256", entry.previous().sha256(),
                              "version", entry.previous().version()));
                  return row;
                })
            .toList());
    return root;
  }

  /**
   * Checks run in a fixed order: exact top-level keys, constant baseline values, transaction
   * identity, entry count, then each entry. Any failure goes through require, so no partially
   * checked plan is returned.
   */
  static Plan read(Path transaction) throws Exception {
    TransactionFiles.journalBudget(transaction);
    Map<String, Object> root = TransactionFiles.read(transaction.resolve(PLAN));
    // Set equality rejects missing and extra keys alike.
    require(
        root.keySet()
            .equals(
                Set.of(
                    "schemaVersion",
                    "reportType",
                    "transactionId",
                    "profile",
                    "minecraftVersion",
                    "forgeVersion",
                    "runtimeVersion",
                    "durability",
                    "entries")),
        "Unknown V2 plan fields");
    require(
        integer(root.get("schemaVersion")) == 2
            && "LEGACY_INSTALL_BATCH".equals(root.get("reportType"))
            && "simple-content-v1".equals(root.get("profile"))
            && "1.20.1".equals(root.get("minecraftVersion"))
            && "47.4.23".equals(root.get("forgeVersion"))
            && "0.1.1-SNAPSHOT".equals(root.get("runtimeVersion"))
            && "FILE_CONTENTS_FORCED_DIRECTORY_FSYNC_NOT_GUARANTEED"
                .equals(root.get("durability")),
        "Unknown V2 plan baseline/schema");
    String id = text(root.get("transactionId"), 36);
    // The ID must equal the directory name, which binds a plan to its own transaction directory.
    require(
        id.equals(transaction.getFileName().toString()) && TransactionFiles.uuid(id),
        "Plan transaction identity differs");
    // At most four entries, which matches the oldIndex < 4 bound accepted for predecessors.
    require(
        root.get("entries") instanceof List<?> list && !list.isEmpty() && list.size() <= 4,
        "Expected 1-4 independent plan entries");
    List<Entry> entries = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    for (Object raw : (List<?>) root.get("entries")) {
      Map<String, Object> row = object(raw);
      require(
          row.keySet()
              .equals(
                  Set.of(
                      "index",
                      "modId",
                      "version",
                      "original",
                      "originalSha256",
                      "staged",
                      "sha256",
                      "installedFile",
                      "previous")),
          "Unknown V2 entry fields");
      int index = integer(row.get("index"));
      // Indexes must run 0, 1, 2 in order; rows with indexes 0 then 2 fail on the second row.
      require(index == entries.size(), "Entry indexes must be contiguous and ordered");
      String modId = text(row.get("modId"), 64);
      // The regex allows 2 to 64 characters starting with a lowercase letter; ids.add is false on
      // a repeat, so one call both records the ID and rejects duplicates.
      require(
          modId.matches("[a-z][a-z0-9_]{1,63}")
              && !Set.of("minecraft", "forge", "raltelor_runtime").contains(modId)
              && ids.add(modId),
          "Invalid/duplicate/reserved batch mod ID");
      String version = text(row.get("version"), 128);
      String sha = text(row.get("sha256"), 64);
      String sourceSha = text(row.get("originalSha256"), 64);
      TransactionFiles.digest(sha);
      TransactionFiles.digest(sourceSha);
      Previous previous = null;
      if (row.get("previous") != null) {
        Map<String, Object> old = object(row.get("previous"));
        require(
            old.keySet().equals(Set.of("transactionId", "schema", "index", "sha256", "version")),
            "Unknown previous-artifact fields");
        String oldId = text(old.get("transactionId"), 36);
        int schema = integer(old.get("schema"));
        int oldIndex = integer(old.get("index"));
        // A predecessor cannot be this same transaction, and a schema 1 predecessor must use index
        // 0 because its file name has no index.
        require(
            TransactionFiles.uuid(oldId)
                && !id.equals(oldId)
                && (schema == 1 || schema == 2)
                && oldIndex >= 0
                && oldIndex < 4
                && (schema != 1 || oldIndex == 0),
            "Unknown previous transaction identity");
        String oldSha = text(old.get("sha256"), 64);
        TransactionFiles.digest(oldSha);
        previous =
            new Previous(oldId, schema, oldIndex, oldSha, text(old.get("version"), 128));
      }
      Entry entry =
          new Entry(
              index,
              modId,
              version,
              text(row.get("original"), 1024),
              sourceSha,
              text(row.get("staged"), 1024),
              sha,
              previous);
      // A plan whose installedFile names any other file is rejected, so a plan can only point at
      // its own computed jar name.
      require(
          entry.installedName(id).equals(row.get("installedFile")),
          "Unowned installed filename");
      entries.add(entry);
    }
    return new Plan(id, entries);
  }

  /**
   * A schema 2 plan takes precedence; prepared.json is read only when no plan file exists.
   */
  static Managed managed(BridgeWorkspace workspace, Path requested, String modId)
      throws Exception {
    Path transaction =
        TransactionFiles.transaction(requested, workspace.transactions());
    String id = transaction.getFileName().toString();
    if (TransactionFiles.exists(transaction.resolve(PLAN))) {
      Plan plan = read(transaction);
      // read guarantees unique mod IDs, so at most one entry can match.
      Entry entry =
          plan.entries().stream()
              .filter(planEntry -> planEntry.modId().equals(modId))
              .findFirst()
              .orElseThrow(
                  () -> new IOException("Replacement receipt does not own the incoming ID"));
      return new Managed(
          workspace.mods().resolve(entry.installedName(id)),
          transaction.resolve(entry.payloadName()),
          id,
          2,
          entry.index(),
          entry.sha256());
    }
    // The legacy receipt must list exactly this one mod ID, be in state PREPARED_ADD_ONLY, and
    // name this transaction.
    Map<String, Object> row = TransactionFiles.read(transaction.resolve("prepared.json"));
    require(
        row.keySet()
                .equals(
                    Set.of(
                        "schemaVersion",
                        "reportType",
                        "transactionId",
                        "state",
                        "installedFile",
                        "sha256",
                        "originalSha256",
                        "modIds",
                        "durability"))
            && integer(row.get("schemaVersion")) == 1
            && "LEGACY_INSTALL_TRANSACTION".equals(row.get("reportType"))
            && id.equals(row.get("transactionId"))
            && "PREPARED_ADD_ONLY".equals(row.get("state"))
            && "FILE_CONTENTS_FORCED_DIRECTORY_FSYNC_NOT_GUARANTEED"
                .equals(row.get("durability"))
            && List.of(modId).equals(row.get("modIds")),
        "Unknown legacy ownership receipt");
    String sha = text(row.get("sha256"), 64);
    TransactionFiles.digest(sha);
    TransactionFiles.digest(text(row.get("originalSha256"), 64));
    // Legacy receipts always use schema 1 with index 0, so the jar name has no index suffix.
    String name = name(modId, id, 1, 0);
    require(name.equals(row.get("installedFile")), "Unowned legacy installed filename");
    return new Managed(
        workspace.mods().resolve(name),
        transaction.resolve("payload.jar"),
        id,
        1,
        0,
        sha);
  }

  /**
   * Does nothing when there is no predecessor; otherwise it reloads the predecessor's ownership
   * and requires schema, index, hash and file name to equal what this plan recorded.
   */
  static void verifyPrevious(BridgeWorkspace workspace, Entry entry) throws Exception {
    if (entry.previous() == null) {
      return;
    }
    Previous old = entry.previous();
    Managed managed =
        managed(
            workspace, workspace.transactions().resolve(old.transactionId()), entry.modId());
    require(
        managed.schema() == old.schema()
            && managed.index() == old.index()
            && managed.sha256().equals(old.sha256())
            && managed.installed().getFileName().toString().equals(entry.previousName()),
        "Previous artifact ownership changed");
  }

  /**
   * Hashes the plan file at call time, so editing the plan afterwards makes earlier checkpoints
   * fail checkpointMatches.
   */
  static Map<String, Object> checkpoint(Path transaction, Plan plan, String state, int index)
      throws Exception {
    return Map.of(
        "schemaVersion",
        2,
        "reportType",
        "LEGACY_INSTALL_CHECKPOINT",
        "transactionId",
        plan.transactionId(),
        "planSha256",
        AddOnlyInstaller.hash(transaction.resolve(PLAN)),
        "state",
        state,
        "index",
        index);
  }

  static boolean checkpointMatches(
      Path path, Path transaction, Plan plan, String state, int index) throws Exception {
    // A missing checkpoint only means that step was not reached.
    if (!TransactionFiles.exists(path)) {
      return false;
    }
    Map<String, Object> expected = checkpoint(transaction, plan, state, index);
    // Round-trips the expected map through the JSON writer and the parser, so both sides of the
    // equals hold parsed values (numbers as BigDecimal) instead of Integer against BigDecimal.
    Object normalized =
        BoundedJsonParser.parse(
            new String(TransactionFiles.json(expected), StandardCharsets.UTF_8));
    // An existing checkpoint that differs throws rather than returning false.
    require(TransactionFiles.read(path).equals(normalized), "Unknown/tampered immutable checkpoint");
    return true;
  }

  /**
   * Rejects non-strings, blank text and text longer than bound; a 65-character hash fails the
   * bound of 64.
   */
  static String text(Object value, int bound) throws Exception {
    require(
        value instanceof String text && !text.isBlank() && text.length() <= bound,
        "Invalid bounded journal text");
    return (String) value;
  }

  /**
   * intValueExact throws for a nonzero fraction or a value outside int range, such as 1.5 or 3e10.
   */
  static int integer(Object value) throws Exception {
    require(value instanceof BigDecimal, "Journal integer required");
    return ((BigDecimal) value).intValueExact();
  }

  /**
   * The cast does not check key types; callers compare key sets against String sets right after.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> object(Object value) throws Exception {
    require(value instanceof Map<?, ?>, "Journal object required");
    return (Map<String, Object>) value;
  }

  static void require(boolean condition, String message) throws Exception {
    TransactionFiles.require(condition, message);
  }
}
