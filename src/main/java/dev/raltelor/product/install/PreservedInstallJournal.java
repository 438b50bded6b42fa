package dev.raltelor.product.install;

import static dev.raltelor.product.install.PreservedAdmissionJournal.modId;
import static dev.raltelor.product.install.PreservedAdmissionJournal.sha;
import static dev.raltelor.product.install.PreservedAdmissionJournal.uuid;
import static dev.raltelor.product.install.TransactionJournal.integer;
import static dev.raltelor.product.install.TransactionJournal.require;
import static dev.raltelor.product.install.TransactionJournal.text;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Journal and marks of a preserved add-only install transaction. */
final class PreservedInstallJournal {
  /** The SHA-256 of this file is the plan pin that every mark and later revisit binds. */
  static final String PLAN = "preserved-install-v1.json";
  static final String PAYLOAD = "preserved-install-payload.jar";

  enum Mark { COMMITTED, RESTORE_STARTED, RESTORED }

  /** transactionId is this directory's name; admissionId names the admission directory. */
  record Plan(
      String transactionId,
      String admissionId,
      String admissionSha256,
      String approvalId,
      String modId,
      String modVersion,
      String candidateSha256) {
    /** Unique per transaction, for example "raltelor-foo-T.jar". */
    String installedName() {
      return "raltelor-" + modId + "-" + transactionId + ".jar";
    }
  }

  private PreservedInstallJournal() {}

  static Map<String, Object> tree(Plan plan) {
    Map<String, Object> root = baseline("LEGACY_PRESERVED_INSTALL");
    root.put("transactionId", plan.transactionId());
    root.put("admissionId", plan.admissionId());
    root.put("admissionSha256", plan.admissionSha256());
    root.put("approvalId", plan.approvalId());
    root.put("modId", plan.modId());
    root.put("modVersion", plan.modVersion());
    root.put("candidateSha256", plan.candidateSha256());
    // Derived from modId and transactionId; read() only compares it.
    root.put("installedFile", plan.installedName());
    return root;
  }

  static Plan read(Path transaction) throws Exception {
    Map<String, Object> root = read(transaction, PLAN, "LEGACY_PRESERVED_INSTALL", Set.of(
        "transactionId", "admissionId", "admissionSha256", "approvalId", "modId", "modVersion",
        "candidateSha256", "installedFile"));
    String id = uuid(root.get("transactionId"));
    String admission = uuid(root.get("admissionId"));
    require(id.equals(transaction.getFileName().toString()) && !id.equals(admission),
        "Preserved install transaction identity differs");
    Plan plan = new Plan(id, admission, sha(root.get("admissionSha256")),
        uuid(root.get("approvalId")), modId(root.get("modId")), text(root.get("modVersion"), 128),
        sha(root.get("candidateSha256")));
    require(plan.installedName().equals(root.get("installedFile")), "Unowned installed filename");
    return plan;
  }

  /** For example COMMITTED gives install-committed.json. */
  static Path path(Path transaction, Mark mark) {
    return path(transaction, "install-", mark);
  }

  static Map<String, Object> checkpoint(Plan plan, String pin, Mark mark) {
    return checkpoint("LEGACY_PRESERVED_INSTALL_CHECKPOINT", plan.transactionId(), pin, mark);
  }

  /** False when the mark is absent; a present mark with other content throws. */
  static boolean matches(Path transaction, Plan plan, String pin, Mark mark) throws Exception {
    return same(path(transaction, mark), checkpoint(plan, pin, mark));
  }

  static boolean same(Path file, Map<String, Object> expected) throws Exception {
    if (!TransactionFiles.exists(file)) {
      return false;
    }
    require(TransactionFiles.read(file).equals(PreservedAdmissionJournal.normalized(expected)),
        "Unknown/tampered immutable checkpoint");
    return true;
  }

  /** The schema, report type and pinned baseline shared by install and update journals. */
  static Map<String, Object> baseline(String reportType) {
    Map<String, Object> root = new TreeMap<>();
    root.put("schemaVersion", 1);
    root.put("reportType", reportType);
    root.put("profile", "logic-preserving-v1");
    root.put("minecraftVersion", "1.20.1");
    root.put("forgeVersion", "47.4.23");
    root.put("runtimeVersion", "0.1.1-SNAPSHOT");
    root.put("durability", TransactionFiles.DURABILITY);
    return root;
  }

  /** Exactly the baseline's keys plus fields, with the baseline's values. */
  static Map<String, Object> read(Path transaction, String name, String reportType,
                                  Set<String> fields) throws Exception {
    TransactionFiles.journalBudget(transaction);
    Map<String, Object> root = TransactionFiles.read(transaction.resolve(name));
    Map<String, Object> baseline = baseline(reportType);
    Set<String> keys = new HashSet<>(fields);
    keys.addAll(baseline.keySet());
    require(root.keySet().equals(keys), "Unknown " + reportType + " fields");
    // schemaVersion is parsed as a number, so it is compared as an integer.
    require(integer(root.get("schemaVersion")) == 1 && baseline.keySet().stream()
            .allMatch(key -> key.equals("schemaVersion") || baseline.get(key).equals(root.get(key))),
        "Unknown " + reportType + " baseline/schema");
    return root;
  }

  /** Mark file names: the prefix, then the mark in lower case with '-' for '_'. */
  static Path path(Path transaction, String prefix, Enum<?> mark) {
    return transaction.resolve(
        prefix + mark.name().toLowerCase(Locale.ROOT).replace('_', '-') + ".json");
  }

  /** Deterministic, because recovery republishes marks. */
  static Map<String, Object> checkpoint(String reportType, String transactionId, String pin,
                                        Enum<?> mark) {
    return Map.of(
        "schemaVersion", 1,
        "reportType", reportType,
        "transactionId", transactionId,
        "planSha256", pin,
        "mark", mark.name());
  }
}
