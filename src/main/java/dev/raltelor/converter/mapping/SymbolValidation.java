/*
 * Checks that a symbol's owner, name and descriptor have the shape its kind requires, and throws
 * at the first component that does not. validate picks the checks for each kind in a switch. Owner
 * names go through internalName and member names through memberName. descriptor parses a whole
 * descriptor by calling type once per argument and once for the result, each call returning the
 * index just past what it consumed. The only state is that running index, passed in and returned,
 * so the checks can run in any order and from any thread.
 */
package dev.raltelor.converter.mapping;

import java.util.Objects;

/**
 * Shape checks shared by LegacySymbol and TargetSymbol. Nulls throw NullPointerException, any
 * other bad shape IllegalArgumentException. The grammar matches PortableIndexCodec's.
 */
final class SymbolValidation {
    private SymbolValidation() {}

    /**
     * Unused components must be empty: a class has only an owner, a descriptor symbol only a
     * field or method descriptor. Array owners such as "[I" are not class names and are refused.
     */
    static void validate(SymbolKind kind, String owner, String name, String descriptor) {
        // All four null checks run before the switch, so a null is reported as a
        // NullPointerException even when the kind would require that component to be empty.
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(descriptor, "descriptor");
        // Arrow cases do not fall through, and this statement switch does not need to be
        // exhaustive: a SymbolKind constant without a case here would pass after only the null
        // checks.
        switch (kind) {
            case CLASS -> {
                internalName(owner);
                requireEmpty(name, "class symbol name");
                requireEmpty(descriptor, "class symbol descriptor");
            }
            case FIELD -> {
                internalName(owner);
                memberName(name);
                descriptor(descriptor, false);
            }
            case METHOD -> {
                internalName(owner);
                memberName(name);
                descriptor(descriptor, true);
            }
            case CONSTRUCTOR -> {
                internalName(owner);
                // The name is compared exactly rather than passed to memberName, which refuses '<'
                // and '>' and so would reject "<init>".
                if (!name.equals("<init>"))
                    throw new IllegalArgumentException("Constructor symbol name must be <init>");
                descriptor(descriptor, true);
                // The descriptor has already passed as a method descriptor with any return type;
                // this narrows it, so "(I)V" passes and "(I)I" is refused.
                if (!descriptor.endsWith(")V"))
                    throw new IllegalArgumentException("Constructor descriptor must return void");
            }
            case DESCRIPTOR -> {
                requireEmpty(owner, "descriptor symbol owner");
                requireEmpty(name, "descriptor symbol name");
                // A leading '(' selects method parsing, so "(I)V" is read as a method descriptor
                // while "I" or "[Ljava/lang/String;" is read as a field descriptor.
                descriptor(descriptor, descriptor.startsWith("("));
            }
        }
    }

    private static void requireEmpty(String value, String component) {
        if (!value.isEmpty()) throw new IllegalArgumentException(component + " must be empty");
    }

    /** Slash-separated non-empty segments without control characters, spaces, '.', ';', '[' or '\\'. */
    private static void internalName(String value) {
        // For example "java/lang/String" passes, "java.lang.String" fails on '.', and "a//b" fails
        // on its empty segment; c <= 0x20 covers control characters and space.
        if (value.isEmpty() || value.startsWith("/") || value.endsWith("/") || value.contains("//")
                || value.chars().anyMatch(c -> c <= 0x20 || ".;[\\".indexOf(c) >= 0))
            throw new IllegalArgumentException("Invalid internal name");
    }

    /** '<init>' and '<clinit>' are not ordinary member names: constructors have their own kind. */
    private static void memberName(String value) {
        // '/' is refused here as well, so an owner-qualified name such as "a/b" is not a member
        // name.
        if (value.isEmpty() || value.chars().anyMatch(c -> c <= 0x20 || ".;[/\\<>".indexOf(c) >= 0))
            throw new IllegalArgumentException("Invalid member name");
    }

    private static void descriptor(String value, boolean method) {
        if (value.isEmpty()) throw new IllegalArgumentException("Empty descriptor");
        int i = 0;
        if (method) {
            // The post-increment consumes the '(' so the loop below starts at the first argument
            // type.
            if (value.charAt(i++) != '(') throw new IllegalArgumentException("Invalid method descriptor");
            int arguments = 0;
            // Each type call moves i past one argument or throws; "(I[JLa/B;)V" takes three
            // passes, leaving i on ')'.
            while (i < value.length() && value.charAt(i) != ')') {
                i = type(value, i, false);
                // One is counted per argument type, so "J" and "D" each count once, the same as
                // "I".
                if (++arguments > 255) throw new IllegalArgumentException("Method argument count exceeds JVM limit");
            }
            // A missing ')' ends the loop at the end of the string, and that case is caught here.
            if (i >= value.length() || value.charAt(i++) != ')')
                throw new IllegalArgumentException("Invalid method descriptor");
            i = type(value, i, true);
        } else {
            i = type(value, i, false);
        }
        // A field descriptor must be one type, so "II" stops after the first 'I' and is refused
        // here.
        if (i != value.length()) throw new IllegalArgumentException("Trailing content in descriptor");
    }

    /** Returns the index just past one type; 'V' only as a non-array return type. */
    private static int type(String value, int i, boolean returnType) {
        int arrays = 0;
        // Each '[' adds one array dimension before the element type; "[[I" leaves arrays at 2 and
        // i on 'I'.
        while (i < value.length() && value.charAt(i) == '[') {
            i++;
            if (++arrays > 255) throw new IllegalArgumentException("Descriptor array rank exceeds JVM limit");
        }
        if (i >= value.length()) throw new IllegalArgumentException("Truncated descriptor");
        char type = value.charAt(i++);
        if ("ZCBSIFJD".indexOf(type) >= 0) return i;
        // 'V' passes only as a bare return type, so "[V" and a 'V' argument are both refused.
        if (type == 'V' && returnType && arrays == 0) return i;
        if (type == 'L') {
            // An object type runs to the next ';'; an empty body, as in "L;", is refused by
            // internalName.
            int end = value.indexOf(';', i);
            if (end < 0) throw new IllegalArgumentException("Truncated object descriptor");
            internalName(value.substring(i, end));
            return end + 1;
        }
        throw new IllegalArgumentException("Invalid descriptor type");
    }
}
