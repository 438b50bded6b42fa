/*
 * Records and reads versioned receipts for preserved update jobs. write builds a
 * PreservedInstallReceipts.Receipt observation from the update selection and the current install
 * view. It nests that observation with the previous installation id and plan hash in an
 * insertion-ordered tree, checks the tree with the same parse used when reading, and hands it to
 * PreservedInstallReceipts.publish under this class's prefix. read delegates scanning to
 * PreservedInstallReceipts.read, with parse as the decoder and the observation's operation id as
 * the key.
 */
package dev.raltelor.product.history;

import dev.raltelor.converter.service.EngineError;
import dev.raltelor.converter.service.PreservedArtifactInspection;
import dev.raltelor.product.controller.PreservedInstallSelection;
import dev.raltelor.product.controller.PreservedInstallView;
import dev.raltelor.product.controller.PreservedUpdateSelection;
import dev.raltelor.product.install.PreservedAdmissionResult;
import dev.raltelor.product.install.PreservedInstallResult;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Versioned local observations only; safety summary fields are always false/not-observed. */
public final class PreservedUpdateReceipts {
    /**
     * PREFIX selects this job type's receipt files, and TYPE must match reportType exactly both
     * when writing and when reading.
     */
    private static final String PREFIX = "preserved-update-job-", TYPE = "RALTELOR_PRESERVED_UPDATE_JOB";
    private static final Set<String> FIELDS = Set.of("schemaVersion", "reportType", "previousInstallationId",
            "previousPlanSha256", "observation");

    public record Receipt(UUID previousInstallationId, String previousPlanSha256, PreservedInstallReceipts.Receipt observation) {
        public boolean installationAllowed() { return false; }
        public boolean safeToClose() { return false; }
        public String activation() { return "NOT_OBSERVED"; }
    }

    public record History(PreservedInstallReceipts.Status status, List<Receipt> receipts, Optional<String> diagnostic) {
        /**
         * List.copyOf detaches the history from the caller's list and throws on null elements.
         */
        public History { receipts = List.copyOf(receipts); }
        public static History notRead() { return new History(PreservedInstallReceipts.Status.NOT_READ, List.of(), Optional.empty()); }
    }

    public Path write(Path gameDir, PreservedUpdateSelection update, PreservedInstallReceipts.Action action,
            UUID approval, PreservedInstallView view) throws IOException {
        PreservedInstallSelection s = update.replacement();
        // The view must already carry an operation id, a review id and an expected manifest hash;
        // when one is absent, orElseThrow raises NoSuchElementException rather than IOException.
        UUID operation = view.operationId().orElseThrow();
        // The admission file name must be a canonical UUID, and the transaction id is taken from
        // the last segment of the transaction path.
        PreservedInstallReceipts.Receipt observation = new PreservedInstallReceipts.Receipt(operation,
                view.reviewId().orElseThrow(), action, id(s.admission().getFileName().toString()),
                s.admissionSha256(), s.data().expectedManifestSha256().orElseThrow(), Optional.ofNullable(approval),
                view.state(), view.result().flatMap(PreservedInstallResult::transaction)
                        .map(p -> UUID.fromString(p.getFileName().toString())),
                view.result().flatMap(PreservedInstallResult::planSha256),
                view.admission().flatMap(PreservedAdmissionResult::inspection).map(PreservedArtifactInspection::originalSha256),
                view.admission().flatMap(PreservedAdmissionResult::inspection).map(PreservedArtifactInspection::candidateSha256),
                view.error().map(EngineError::code));
        LinkedHashMap<String, Object> tree = new LinkedHashMap<>();
        tree.put("schemaVersion", 1); tree.put("reportType", TYPE);
        tree.put("previousInstallationId", update.previousInstallation().getFileName().toString());
        tree.put("previousPlanSha256", update.previousPlanSha256()); tree.put("observation", PreservedInstallReceipts.tree(observation));
        // Because the tree is checked with the reader's parse, a receipt that read would reject is
        // never published; a non-canonical previous installation name or a plan hash that is not
        // 64 lowercase hex characters fails here with IOException.
        parse(tree);
        return PreservedInstallReceipts.publish(gameDir, operation, PREFIX, tree);
    }

    public History read(Path gameDir, BooleanSupplier cancelled) {
        PreservedInstallReceipts.ReadResult<Receipt> r = PreservedInstallReceipts.read(gameDir, cancelled, PREFIX,
                PreservedUpdateReceipts::parse, x -> x.observation().operationId());
        return new History(r.status(), r.receipts(), r.diagnostic());
    }

    private static Receipt parse(Map<?, ?> tree) throws IOException {
        Object schema = tree.get("schemaVersion");
        // The key set must equal FIELDS exactly, so an extra or missing key fails. The schema
        // check compares toString with "1": Integer 1 and BigDecimal 1 pass, while BigDecimal 1.0
        // prints as "1.0" and fails.
        if (!tree.keySet().equals(FIELDS) || (!(schema instanceof Integer) && !(schema instanceof BigDecimal))
                || !schema.toString().equals("1") || !TYPE.equals(tree.get("reportType"))
                || !(tree.get("previousInstallationId") instanceof String previous) || !(tree.get("previousPlanSha256") instanceof String pin) || !pin.matches("[a-f0-9]{64}")
                || !(tree.get("observation") instanceof Map<?, ?> observation)) throw new IOException("Invalid preserved-update receipt schema");
        return new Receipt(id(previous), pin, PreservedInstallReceipts.parse(observation));
    }

    private static UUID id(String value) throws IOException {
        try {
            UUID id = UUID.fromString(value);
            // UUID.fromString also accepts non-canonical text such as uppercase hex; comparing
            // with toString, which is lowercase, rejects it.
            if (!id.toString().equals(value)) throw new IllegalArgumentException();
            return id;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid canonical update UUID", invalid);
        }
    }
}
