package dev.raltelor.converter.archive;

import java.io.IOException;

/** Receives one validated archive entry at a time without exposing ZipFile. */
public interface JarEntryVisitor {
    /** Receives a lightweight record for every validated entry. */
    default void visitEntry(String entryName, boolean directory) throws IOException {
    }

    /**
     * When false, the entry is still fully inflated, size-checked and CRC-checked, but its bytes
     * are discarded.
     */
    boolean requiresBytes(String entryName);

    /**
     * Upper bound for bytes the visitor can retain for the entry, even if the
     * ZIP central-directory size is false or attacker-controlled.
     */
    default long maxCapturedBytes(String entryName) {
        // The reader still applies its own policy limit and uses the smaller of the two. A
        // negative value rejects the whole archive.
        return Long.MAX_VALUE;
    }

    /**
     * Receives the complete inflated content, only after every size, CRC and ratio check has
     * passed. Never called for directories.
     */
    void visit(String entryName, byte[] bytes) throws IOException;
}
