/*
 * Keeps the dependency part of a ClassBytecodeScan, its entry and class name with its references,
 * and orders details by entry name, then class name.
 */
package dev.raltelor.converter.bytecode;

import java.util.Objects;

/**
 * Dependency detail for one scanned class file.
 */
public record ClassReferenceDetail(
        String entryName,
        String internalName,
        BytecodeReferenceInventory references) implements Comparable<ClassReferenceDetail> {
    public ClassReferenceDetail {
        entryName = requireNonBlank(entryName, "entryName");
        internalName = requireNonBlank(internalName, "internalName");
        Objects.requireNonNull(references, "references");
    }

    public static ClassReferenceDetail from(ClassBytecodeScan scan) {
        Objects.requireNonNull(scan, "scan");
        return new ClassReferenceDetail(
                scan.entryName(),
                scan.internalName(),
                scan.references());
    }

    @Override
    public int compareTo(ClassReferenceDetail other) {
        int comparison = entryName.compareTo(other.entryName);
        // Internal name only breaks ties, so entries a/X.class and b/A.class sort by entry name
        // whatever their class names.
        return comparison != 0 ? comparison : internalName.compareTo(other.internalName);
    }

    /**
     * Returns the value so the compact constructor can reassign it; null gives
     * NullPointerException, blank gives IllegalArgumentException.
     */
    private static String requireNonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }
}
