/*
 * Holds the result of scanning one class entry and rejects values that could not come from a valid
 * header and a named class.
 */
package dev.raltelor.converter.bytecode;

import dev.raltelor.converter.namespace.NamespaceSummary;

import java.util.Objects;

/**
 * Namespace evidence and structural class-file facts extracted from one entry.
 */
public record ClassBytecodeScan(
        String entryName,
        String internalName,
        int minorVersion,
        int majorVersion,
        boolean preview,
        int accessFlags,
        BytecodeFeatureCounts features,
        NamespaceSummary namespaces,
        BytecodeReferenceInventory references) {
    /**
     * Builds a scan without reference data, passing BytecodeReferenceInventory.EMPTY, while still
     * running every check below.
     */
    public ClassBytecodeScan(
            String entryName,
            String internalName,
            int minorVersion,
            int majorVersion,
            boolean preview,
            int accessFlags,
            BytecodeFeatureCounts features,
            NamespaceSummary namespaces) {
        this(
                entryName,
                internalName,
                minorVersion,
                majorVersion,
                preview,
                accessFlags,
                features,
                namespaces,
                BytecodeReferenceInventory.EMPTY);
    }

    public ClassBytecodeScan {
        if (entryName == null || entryName.isBlank()) {
            throw new IllegalArgumentException("entryName must not be blank");
        }
        if (internalName == null || internalName.isBlank()) {
            throw new IllegalArgumentException("internalName must not be blank");
        }
        // Both versions come from two-byte fields, so 0 to 65535 is the whole valid range.
        if (minorVersion < 0 || minorVersion > 0xffff) {
            throw new IllegalArgumentException("minorVersion must be an unsigned short");
        }
        if (majorVersion < 0 || majorVersion > 0xffff) {
            throw new IllegalArgumentException("majorVersion must be an unsigned short");
        }
        // preview must equal minorVersion == 0xffff; minor 0xffff with preview false, or minor 0
        // with preview true, throws.
        if (preview != (minorVersion == 0xffff)) {
            throw new IllegalArgumentException("preview must match the class-file minor version");
        }
        // The three summaries must be present; the shorter constructor supplies the empty
        // inventory instead of null.
        Objects.requireNonNull(features, "features");
        Objects.requireNonNull(namespaces, "namespaces");
        Objects.requireNonNull(references, "references");
    }
}
