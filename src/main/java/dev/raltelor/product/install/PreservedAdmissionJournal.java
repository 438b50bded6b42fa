package dev.raltelor.product.install;

import static dev.raltelor.product.install.TransactionJournal.integer;
import static dev.raltelor.product.install.TransactionJournal.require;
import static dev.raltelor.product.install.TransactionJournal.text;

import dev.raltelor.converter.config.BoundedJsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Grammar of an admission transaction: admission-v1.json and its checkpoint. */
final class PreservedAdmissionJournal {
  static final String PLAN = "admission-v1.json";
  static final String CHECKED = "admission-checked-v1.json";

  /** original is relative to input, staged relative to staging; both use '/' separators. */
  record Plan(
      String transactionId,
      String original,
      String originalSha256,
      String staged,
      String candidateSha256,
      String modId,
      String modVersion,
      String mappingManifestSha256) {}

  private PreservedAdmissionJournal() {}

  static Map<String, Object> tree(Plan plan) {
    Map<String, Object> root = new TreeMap<>();
    root.put("schemaVersion", 1);
    root.put("reportType", "LEGACY_PRESERVED_ADMISSION");
    root.put("transactionId", plan.transactionId());
    root.put("profile", "logic-preserving-v1");
    root.put("original", plan.original());
    root.put("originalSha256", plan.originalSha256());
    root.put("staged", plan.staged());
    root.put("candidateSha256", plan.candidateSha256());
    root.put("modId", plan.modId());
    root.put("modVersion", plan.modVersion());
    root.put("mappingManifestSha256", plan.mappingManifestSha256());
    // An admission never authorizes installation by itself.
    root.put("installationAllowed", false);
    root.put("durability", TransactionFiles.DURABILITY);
    return root;
  }

  /**
   * Exact key set and strict values, so read(transaction) equals the plan that tree() wrote. The
   * ID must equal the directory name, so a plan copied into another directory is rejected.
   */
  static Plan read(Path transaction) throws Exception {
    TransactionFiles.journalBudget(transaction);
    Map<String, Object> root = TransactionFiles.read(transaction.resolve(PLAN));
    require(root.keySet().equals(Set.of("schemaVersion", "reportType", "transactionId", "profile",
            "original", "originalSha256", "staged", "candidateSha256", "modId", "modVersion",
            "mappingManifestSha256", "installationAllowed", "durability")),
        "Unknown admission fields");
    require(integer(root.get("schemaVersion")) == 1
            && "LEGACY_PRESERVED_ADMISSION".equals(root.get("reportType"))
            && "logic-preserving-v1".equals(root.get("profile"))
            && Boolean.FALSE.equals(root.get("installationAllowed"))
            && TransactionFiles.DURABILITY.equals(root.get("durability")),
        "Unknown admission baseline/schema");
    String id = text(root.get("transactionId"), 36);
    require(id.equals(transaction.getFileName().toString()) && TransactionFiles.uuid(id),
        "Admission transaction identity differs");
    String modId = modId(root.get("modId"));
    return new Plan(id, text(root.get("original"), 1024), sha(root.get("originalSha256")),
        text(root.get("staged"), 1024), sha(root.get("candidateSha256")), modId,
        text(root.get("modVersion"), 128), sha(root.get("mappingManifestSha256")));
  }

  /** Deterministic, because resume republishes it and publishJson refuses a differing file. */
  static Map<String, Object> checked(Plan plan, String planSha256) {
    Map<String, Object> root = new TreeMap<>();
    root.put("schemaVersion", 1);
    root.put("reportType", "LEGACY_PRESERVED_ADMISSION_CHECKPOINT");
    root.put("transactionId", plan.transactionId());
    root.put("planSha256", planSha256);
    root.put("modId", plan.modId());
    root.put("modVersion", plan.modVersion());
    root.put("candidateSha256", plan.candidateSha256());
    root.put("mappingManifestSha256", plan.mappingManifestSha256());
    root.put("state", "RECHECKED_NOT_INSTALLABLE");
    root.put("installationAllowed", false);
    return root;
  }

  /** False when the checkpoint is absent or does not match this plan and pin. */
  static boolean checkpointMatches(Path transaction, Plan plan, String planSha256) throws Exception {
    Path file = transaction.resolve(CHECKED);
    if (!TransactionFiles.exists(file)) {
      return false;
    }
    return TransactionFiles.read(file).equals(normalized(checked(plan, planSha256)));
  }

  /** Round-trips through JSON, so numbers become the parser's BigDecimal values. */
  static Object normalized(Map<String, Object> value) throws Exception {
    return BoundedJsonParser.parse(new String(TransactionFiles.json(value), StandardCharsets.UTF_8));
  }

  /** Same grammar as batch plans: 2-64 characters, not one of the three reserved IDs. */
  static String modId(Object value) throws Exception {
    String modId = text(value, 64);
    require(modId.matches("[a-z][a-z0-9_]{1,63}")
            && !Set.of("minecraft", "forge", "raltelor_runtime").contains(modId),
        "Invalid/reserved preserved mod ID");
    return modId;
  }

  static String sha(Object value) throws Exception {
    String sha = text(value, 64);
    TransactionFiles.digest(sha);
    return sha;
  }

  static String uuid(Object value) throws Exception {
    String id = text(value, 36);
    require(TransactionFiles.uuid(id), "Invalid journal identity");
    return id;
  }
}
