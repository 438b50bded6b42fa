/*
 * Defines the on-disk plan and checkpoint marks of an update transaction that swaps one preserved
 * install for a newly admitted candidate. tree lays a Plan over the shared install baseline, and
 * read parses the plan file back under strict key, identity, digest and filename checks. Marks are
 * small maps bound to a plan pin, and matches compares a stored mark with the expected one. Paths,
 * baselines, checkpoints and comparisons all reuse PreservedInstallJournal's helpers.
 */
package dev.raltelor.product.install;

import static dev.raltelor.product.install.PreservedAdmissionJournal.modId;
import static dev.raltelor.product.install.PreservedAdmissionJournal.sha;
import static dev.raltelor.product.install.PreservedAdmissionJournal.uuid;
import static dev.raltelor.product.install.TransactionJournal.require;
import static dev.raltelor.product.install.TransactionJournal.text;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

/** Journal and marks of a preserved update transaction that replaces one preserved install. */
final class PreservedUpdateJournal {
  /**
   * The shared reader also requires reportType LEGACY_PRESERVED_UPDATE, so an install plan stored
   * under this name is rejected.
   */
  static final String PLAN = "preserved-update-v1.json";

  /**
   * Each name becomes a file name through path: RESTORE_STARTED gives update-restore-started.json.
   * Each name is also stored verbatim as the checkpoint's mark value.
   */
  enum Mark { RETIRE_STARTED, COMMITTED, RESTORE_STARTED, RESTORED }

  /**
   * previousId names the predecessor install transaction and previousSha256 its plan pin;
   * admissionId names the replacement's admission.
   */
  record Plan(
      String transactionId,
      String previousId,
      String previousSha256,
      String admissionId,
      String admissionSha256,
      String approvalId,
      String modId,
      String previousVersion,
      String modVersion,
      String previousArtifactSha256,
      String candidateSha256) {
    /** Uses this transaction's own ID, so it always differs from the predecessor's name. */
    String installedName() {
      return "raltelor-" + modId + "-" + transactionId + ".jar";
    }
  }

  private PreservedUpdateJournal() {}

  /**
   * The baseline map is a TreeMap, so the keys added here come out sorted with the baseline's
   * keys.
   */
  static Map<String, Object> tree(Plan plan) {
    Map<String, Object> root = PreservedInstallJournal.baseline("LEGACY_PRESERVED_UPDATE");
    root.put("transactionId", plan.transactionId());
    root.put("previousId", plan.previousId());
    root.put("previousSha256", plan.previousSha256());
    root.put("admissionId", plan.admissionId());
    root.put("admissionSha256", plan.admissionSha256());
    root.put("approvalId", plan.approvalId());
    root.put("modId", plan.modId());
    root.put("previousVersion", plan.previousVersion());
    root.put("modVersion", plan.modVersion());
    root.put("previousArtifactSha256", plan.previousArtifactSha256());
    root.put("candidateSha256", plan.candidateSha256());
    root.put("installedFile", plan.installedName());
    return root;
  }

  static Plan read(Path transaction) throws Exception {
    // The key set must equal these twelve fields plus the baseline's keys, so any extra or missing
    // key throws.
    Map<String, Object> root = PreservedInstallJournal.read(transaction, PLAN, "LEGACY_PRESERVED_UPDATE",
        Set.of("transactionId", "previousId", "previousSha256", "admissionId", "admissionSha256",
            "approvalId", "modId", "previousVersion", "modVersion", "previousArtifactSha256",
            "candidateSha256", "installedFile"));
    String id = uuid(root.get("transactionId"));
    String previous = uuid(root.get("previousId"));
    String admission = uuid(root.get("admissionId"));
    // A plan copied into the predecessor's or admission's directory fails, because its ID no
    // longer matches the directory name.
    require(id.equals(transaction.getFileName().toString()) && !id.equals(previous)
            && !id.equals(admission) && !previous.equals(admission),
        "Preserved update transaction identity differs");
    // Argument order must follow the record components. Each digest field goes through sha, and
    // both versions are capped at 128 characters.
    Plan plan = new Plan(id, previous, sha(root.get("previousSha256")), admission,
        sha(root.get("admissionSha256")), uuid(root.get("approvalId")), modId(root.get("modId")),
        text(root.get("previousVersion"), 128), text(root.get("modVersion"), 128),
        sha(root.get("previousArtifactSha256")), sha(root.get("candidateSha256")));
    // Rejects a stored installedFile that differs from the name rebuilt from modId and this
    // transaction's ID.
    require(plan.installedName().equals(root.get("installedFile")), "Unowned installed filename");
    return plan;
  }

  /**
   * For example RETIRE_STARTED gives update-retire-started.json, which cannot collide with the
   * update payload, backup or retired jars.
   */
  static Path path(Path transaction, Mark mark) {
    // The "update-" prefix keeps these marks apart from the install journal's "install-" marks in
    // the same kind of directory.
    return PreservedInstallJournal.path(transaction, "update-", mark);
  }

  static Map<String, Object> checkpoint(Plan plan, String pin, Mark mark) {
    // The report type differs from the install checkpoint's, so an install mark never equals an
    // update mark.
    return PreservedInstallJournal.checkpoint("LEGACY_PRESERVED_UPDATE_CHECKPOINT",
        plan.transactionId(), pin, mark);
  }

  /** False when the mark is absent; a present mark with other content throws. */
  static boolean matches(Path transaction, Plan plan, String pin, Mark mark) throws Exception {
    // Compares against the JSON-normalized map, so schemaVersion matches the parser's number type.
    return PreservedInstallJournal.same(path(transaction, mark), checkpoint(plan, pin, mark));
  }
}
