package dev.raltelor.product.install;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.workflow.BridgeWorkspace;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Shared file helpers plus a read-only inspector for legacy V1 add-only transactions. No code path
 * creates V1 transactions any more.
 */
final class AddOnlyInstaller {
    /**
     * Hard links are accepted, because publication is by hard link. A missing file throws
     * NoSuchFileException.
     */
    static void regular(Path path) throws IOException {
        BasicFileAttributes attributes =
                Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile()) {
            throw new IOException("Expected regular file: " + path.getFileName());
        }
    }

    /** Lower-case hex SHA-256 of the file contents, streamed in 64 KiB chunks. */
    static String hash(Path path) throws IOException {
        regular(path);
        MessageDigest digest = sha256();
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                OperationControl.checkpoint();
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static String hash(byte[] bytes) {
        return HexFormat.of().formatHex(sha256().digest(bytes));
    }

    /**
     * Inspects one V1 transaction without taking the installation lock: the only caller already
     * holds it, and the lock is not re-entrant.
     */
    InstallResult inspect(Path gameDir, Path transaction) throws InstallException {
        try {
            BridgeWorkspace workspace = BridgeWorkspace.inspect(gameDir);
            Path owned = TransactionFiles.transaction(transaction, workspace.transactions());
            Map<String, Object> receipt = TransactionFiles.read(owned.resolve("prepared.json"));
            TransactionFiles.require(receipt.get("modIds") instanceof List<?> ids && ids.size() == 1
                    && ids.get(0) instanceof String, "Legacy receipt must name exactly one mod ID");
            String modId = (String) ((List<?>) receipt.get("modIds")).get(0);
            // managed validates the whole V1 receipt and derives the installed name and identity.
            TransactionJournal.Managed managed = TransactionJournal.managed(workspace, owned, modId);
            regular(managed.installed());
            regular(managed.identity());
            TransactionFiles.require(Files.isSameFile(managed.installed(), managed.identity()),
                    "Legacy installed file is not the transaction payload");
            String sha = hash(managed.installed());
            TransactionFiles.require(sha.equals(managed.sha256()), "Legacy installed file hash differs");
            return new InstallResult(owned, managed.installed(), sha, List.of(modId));
        } catch (Exception failure) {
            throw new InstallException("LEGACY_V1_INVALID",
                    failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage(),
                    "Keep the legacy transaction files; inspect them manually. No V1 recovery is offered.",
                    Optional.of(transaction), Optional.empty());
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
