/*
 * Represents one reference found in bytecode as a kind, an owner class name and, for fields and
 * methods, a member name and descriptor. The constructor enforces which parts each kind may carry,
 * and the factories fix the kind. compareTo gives the sort order used when references are kept in
 * sorted sets. boundedForReport shortens overlong text so reports stay within fixed per-field
 * character limits.
 */
package dev.raltelor.converter.bytecode;

import java.util.Objects;
import java.util.Set;

/** Normalized reference to a JVM type, hierarchy owner, field, or method. */
public record BytecodeReference(
        BytecodeReferenceKind kind,
        String owner,
        String memberName,
        String descriptor
) implements Comparable<BytecodeReference> {
    public static final int RETAINED_OWNER_CHARS = 1024;
    public static final int RETAINED_MEMBER_CHARS = 512;
    public static final int RETAINED_DESCRIPTOR_CHARS = 2048;

    public BytecodeReference {
        Objects.requireNonNull(kind, "kind");
        owner = requireNonBlank(owner, "owner");
        memberName = Objects.requireNonNull(memberName, "memberName");
        descriptor = Objects.requireNonNull(descriptor, "descriptor");
        // Fields and methods need both a name and a descriptor; every other kind must have an
        // empty member name, while its descriptor may be empty or, for types, a source descriptor.
        boolean memberReference = kind == BytecodeReferenceKind.FIELD
                || kind == BytecodeReferenceKind.METHOD;
        if (memberReference && (memberName.isBlank() || descriptor.isBlank())) {
            throw new IllegalArgumentException(
                    "field and method references require a name and descriptor");
        }
        if (!memberReference && (!memberName.isEmpty())) {
            throw new IllegalArgumentException(
                    "type and hierarchy references must not have a member name");
        }
    }

    /**
     * @param owner internal class name
     * @param sourceDescriptor descriptor stored with the type reference
     */
    public static BytecodeReference type(String owner, String sourceDescriptor) {
        return new BytecodeReference(BytecodeReferenceKind.TYPE, owner, "", sourceDescriptor);
    }

    public static BytecodeReference hierarchy(BytecodeReferenceKind kind, String owner) {
        if (kind != BytecodeReferenceKind.SUPERCLASS
                && kind != BytecodeReferenceKind.INTERFACE) {
            throw new IllegalArgumentException("hierarchy kind must be SUPERCLASS or INTERFACE");
        }
        return new BytecodeReference(kind, owner, "", "");
    }

    public static BytecodeReference member(
            BytecodeReferenceKind kind,
            String owner,
            String memberName,
            String descriptor) {
        if (kind != BytecodeReferenceKind.FIELD
                && kind != BytecodeReferenceKind.METHOD) {
            throw new IllegalArgumentException("member kind must be FIELD or METHOD");
        }
        return new BytecodeReference(kind, owner, memberName, descriptor);
    }

    public boolean ownerIsDefinedBy(Set<String> internalDefinitions) {
        Objects.requireNonNull(internalDefinitions, "internalDefinitions");
        // The owner is looked up as a whole string in the given set.
        return internalDefinitions.contains(owner);
    }

    public BytecodeReference boundedForReport() {
        // Returns the same instance when nothing is too long; otherwise each field is bounded on
        // its own, so fields within their limit come through unchanged.
        if (!requiresReportTruncation()) {
            return this;
        }
        return new BytecodeReference(
                kind,
                bound(owner, RETAINED_OWNER_CHARS),
                bound(memberName, RETAINED_MEMBER_CHARS),
                bound(descriptor, RETAINED_DESCRIPTOR_CHARS));
    }

    public boolean requiresReportTruncation() {
        return owner.length() > RETAINED_OWNER_CHARS
                || memberName.length() > RETAINED_MEMBER_CHARS
                || descriptor.length() > RETAINED_DESCRIPTOR_CHARS;
    }

    @Override
    public int compareTo(BytecodeReference other) {
        // Orders by owner, then by kind in enum declaration order, then by name and descriptor;
        // because all four record components are compared, the order agrees with equals.
        int comparison = owner.compareTo(other.owner);
        if (comparison != 0) return comparison;
        comparison = kind.compareTo(other.kind);
        if (comparison != 0) return comparison;
        comparison = memberName.compareTo(other.memberName);
        if (comparison != 0) return comparison;
        return descriptor.compareTo(other.descriptor);
    }

    private static String requireNonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }

    /**
     * Keeps a prefix, a length marker and up to 16 trailing characters, so for these limits the
     * result is exactly limit characters long; e.g. a 2000-character owner with limit 1024 gives
     * the 16-character suffix "...[length=2000]", tailLength 16 and prefixLength 992, which totals
     * 1024.
     */
    private static String bound(String value, int limit) {
        if (value.length() <= limit) {
            return value;
        }
        String suffix = "...[length=" + value.length() + "]";
        int tailLength = Math.min(16, Math.max(0, limit - suffix.length() - 1));
        int prefixLength = limit - suffix.length() - tailLength;
        return value.substring(0, prefixLength)
                + suffix
                + value.substring(value.length() - tailLength);
    }
}
