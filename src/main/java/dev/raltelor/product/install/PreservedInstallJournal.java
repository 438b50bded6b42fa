package dev.raltelor.product.install;

import static dev.raltelor.product.install.PreservedAdmissionJournal.modId;
import static dev.raltelor.product.install.PreservedAdmissionJournal.sha;
import static dev.raltelor.product.install.PreservedAdmissionJournal.uuid;
import static dev.raltelor.product.install.TransactionJournal.integer;
import static dev.raltelor.product.install.TransactionJournal.require;
import static dev.raltelor.product.install.TransactionJournal.text;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Journal and marks of a preserved add-only install transaction. */
final class PreservedInstallJournal {
  /** The SHA-256 of this file is the plan pin that every mark and later revisit binds. */
  static final String PLAN = "preserved-install-v1.json";
  static final String PAYLOAD = "preserved-install-payload.jar";

  /** PUBLISH_STARTED is written before the link into mods, so a crash there reads as PARTIAL. */
  enum Mark { PUBLISH_STARTED, COMMITTED, RESTORE_STARTED, RESTORED }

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
    Map<String, Object> root = new TreeMap<>();
    root.put("schemaVersion", 1);
    root.put("reportType", "LEGACY_PRESERVED_INSTALL");
    root.put("transactionId", plan.transactionId());
    root.put("admissionId", plan.admissionId());
    root.put("admissionSha256", plan.admissionSha256());
    root.put("approvalId", plan.approvalId());
    root.put("modId", plan.modId());
    root.put("modVersion", plan.modVersion());
    root.put("candidateSha256", plan.candidateSha256());
    // Derived from modId and transactionId; read() only compares it.
    root.put("installedFile", plan.installedName());
    root.put("profile", "logic-preserving-v1");
    root.put("minecraftVersion", "1.20.1");
    root.put("forgeVersion", "47.4.23");
    root.put("runtimeVersion", "0.1.1-SNAPSHOT");
    root.put("durability", TransactionFiles.DURABILITY);
    return root;
  }

  static Plan read(Path transaction) throws Exception {
    TransactionFiles.journalBudget(transaction);
    Map<String, Object> root = TransactionFiles.read(transaction.resolve(PLAN));
    require(root.keySet().equals(Set.of("schemaVersion", "reportType", "transactionId",
            "admissionId", "admissionSha256", "approvalId", "modId", "modVersion", "candidateSha256",
            "installedFile", "profile", "minecraftVersion", "forgeVersion", "runtimeVersion",
            "durability")),
        "Unknown preserved install fields");
    require(integer(root.get("schemaVersion")) == 1
            && "LEGACY_PRESERVED_INSTALL".equals(root.get("reportType"))
            && "logic-preserving-v1".equals(root.get("profile"))
            && "1.20.1".equals(root.get("minecraftVersion"))
            && "47.4.23".equals(root.get("forgeVersion"))
            && "0.1.1-SNAPSHOT".equals(root.get("runtimeVersion"))
            && TransactionFiles.DURABILITY.equals(root.get("durability")),
        "Unknown preserved install baseline/schema");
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
    return transaction.resolve(
        "install-" + mark.name().toLowerCase(Locale.ROOT).replace('_', '-') + ".json");
  }

  /** Deterministic, because recovery republishes marks. */
  static Map<String, Object> checkpoint(Plan plan, String pin, Mark mark) {
    return Map.of(
        "schemaVersion", 1,
        "reportType", "LEGACY_PRESERVED_INSTALL_CHECKPOINT",
        "transactionId", plan.transactionId(),
        "planSha256", pin,
        "mark", mark.name());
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
}
