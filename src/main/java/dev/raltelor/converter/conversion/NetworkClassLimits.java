/*
 * Validates a raw class file against fixed size and shape bounds without building a model of it,
 * and throws a TransformationException prefixed "NETWORK_CLASS_LIMIT: " at the first breach. check
 * enforces the overall byte bound, then hands the array to a Parser that reads the Java 8 layout
 * once, in file order: header, constant pool, class references, fields, methods, then class
 * attributes. The parser records each constant's tag and each Utf8 constant's offset so that later
 * references can be checked against the pool. It also keeps attribute and annotation counters that
 * run across the whole file. Every read goes through Cursor, whose slices keep each attribute's
 * contents inside its declared length.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;

/**
 * Strict, read-only class-file profile check that rejects class files outside
 * fixed size and structure bounds.
 */
public final class NetworkClassLimits {
    /**
     * Bounds the whole array, and also each attribute's declared length before that length is cast
     * to int.
     */
    public static final int MAX_CLASS_BYTES = 64 * 1024;
    /**
     * Upper bound for both max_stack and max_locals of every Code attribute.
     */
    public static final int MAX_FRAME_SLOTS = 64;

    private static final int MAX_CONSTANT_POOL_COUNT = 4096;
    private static final int MAX_MEMBERS = 64;
    private static final int MAX_ATTRIBUTES_PER_TABLE = 64;
    /**
     * Counts every attribute table in the file, including tables nested inside Code attributes.
     */
    private static final int MAX_ATTRIBUTES_TOTAL = 1024;
    /**
     * Depth grows by two per nested annotation, one for the annotation and one for its element
     * value, so about eight annotation levels fit.
     */
    private static final int MAX_ANNOTATION_DEPTH = 16;
    /**
     * Every annotation and every element value spends one unit of this shared budget.
     */
    private static final int MAX_ANNOTATION_VALUES = 1024;

    private NetworkClassLimits() {
    }

    public static void check(byte[] classBytes) {
        OperationControl.checkpoint();
        // Ten bytes is exactly magic, minor, major and constant_pool_count, the least that Parser
        // reads before it can fail on content.
        require(classBytes != null && classBytes.length >= 10 && classBytes.length <= MAX_CLASS_BYTES,
                "Class must contain 10..65536 bytes");
        new Parser(classBytes).check();
    }

    /** Owner of an attribute table within the class file. */
    private enum Location {
        CLASS,
        FIELD,
        METHOD,
        CODE
    }

    private static final class Parser {
        private final byte[] bytes;
        private final Cursor cursor;
        /**
         * Indexed by constant-pool slot; slot 0 and the slot after a Long or Double stay 0, so
         * constant() rejects any reference to them.
         */
        private byte[] tags;
        private int[] utfOffsets;
        private int[] utfLengths;
        private int attributeCount;
        private int annotationValues;

        Parser(byte[] bytes) {
            this.bytes = bytes;
            this.cursor = new Cursor(bytes, 0, bytes.length);
        }

        void check() {
            require(cursor.u4() == 0xCAFEBABEL, "Missing class-file magic");
            // Minor is read before major. Short-circuit evaluation skips reading major once minor
            // is nonzero, which is harmless because the check fails anyway.
            require(cursor.u2() == 0 && cursor.u2() == 52, "Only non-preview Java 8 class files are reviewed");
            int constants = cursor.u2();
            require(constants >= 1 && constants <= MAX_CONSTANT_POOL_COUNT,
                    "Constant-pool count exceeds profile bound");
            tags = new byte[constants];
            utfOffsets = new int[constants];
            utfLengths = new int[constants];
            // Slots start at 1 because constant_pool_count is one more than the number of entries.
            for (int index = 1; index < constants; index++) {
                OperationControl.checkpoint();
                int tag = cursor.u1();
                tags[index] = (byte) tag;
                switch (tag) {
                    case 1 -> {
                        int length = cursor.u2();
                        // Offsets point into the shared array, so nameIs can compare attribute
                        // names without decoding strings.
                        utfOffsets[index] = cursor.position;
                        utfLengths[index] = length;
                        cursor.skip(length);
                        // Runs after skip has proved that the whole string lies inside the array.
                        modifiedUtf8(utfOffsets[index], length);
                    }
                    case 5, 6 -> {
                        cursor.skip(8);
                        // Long and Double occupy two slots. The extra increment leaves the
                        // reserved slot's tag at 0, and it also rejects a pool whose last entry is
                        // double-slot.
                        require(++index < constants, "Double-slot constant has no reserved following slot");
                    }
                    case 3, 4, 9, 10, 11, 12, 18 -> cursor.skip(4);
                    case 7, 8, 16 -> cursor.skip(2);
                    case 15 -> cursor.skip(3);
                    // Any tag not listed above is rejected, for example a tag newer than Java 8.
                    default -> throw failure("Unreviewed Java 8 constant-pool tag: " + tag);
                }
            }
            // Access flags are read past and not checked.
            cursor.u2();
            constant(cursor.u2(), 7);
            int superClassIndex = cursor.u2();
            // A zero super_class index is allowed and skips the Class-constant check.
            if (superClassIndex != 0) {
                constant(superClassIndex, 7);
            }
            int interfaces = cursor.u2();
            require(interfaces <= MAX_MEMBERS, "Interface count exceeds profile bound");
            for (int index = 0; index < interfaces; index++) {
                constant(cursor.u2(), 7);
            }
            members(Location.FIELD);
            members(Location.METHOD);
            attributes(cursor, Location.CLASS);
            require(cursor.finished(), "Trailing bytes after class attributes");
        }

        private void members(Location location) {
            int count = cursor.u2();
            require(count <= MAX_MEMBERS, "Member count exceeds profile bound");
            for (int index = 0; index < count; index++) {
                OperationControl.checkpoint();
                cursor.u2();
                // Name and descriptor must both be Utf8 constants.
                constant(cursor.u2(), 1);
                constant(cursor.u2(), 1);
                attributes(cursor, location);
            }
        }

        private void attributes(Cursor table, Location location) {
            int count = table.u2();
            // Because of short-circuit evaluation, the running total only grows once the per-table
            // bound holds. An oversized table fails without being added.
            require(count <= MAX_ATTRIBUTES_PER_TABLE
                            && (attributeCount += count) <= MAX_ATTRIBUTES_TOTAL,
                    "Attribute count exceeds profile bound");
            boolean code = false;
            for (int index = 0; index < count; index++) {
                OperationControl.checkpoint();
                int nameIndex = table.u2();
                constant(nameIndex, 1);
                long length = table.u4();
                // u4 can reach 2^32-1, so without this bound the int cast could turn negative.
                require(length <= MAX_CLASS_BYTES, "Attribute length exceeds class bound");
                // Slicing moves the outer cursor past the attribute whatever happens inside it, so
                // attributes with other names are skipped without being parsed.
                Cursor attribute = table.slice((int) length);
                if (nameIs(nameIndex, "Code")) {
                    // The flag is local to one table, so it catches a second Code on the same
                    // method. A Code nested inside Code fails because its location is CODE.
                    require(location == Location.METHOD && !code,
                            "Code attribute is duplicate or not on a method");
                    code = true;
                    code(attribute);
                    require(attribute.finished(), "Trailing bytes in Code attribute");
                } else if (nameIs(nameIndex, "RuntimeVisibleAnnotations")
                        || nameIs(nameIndex, "RuntimeInvisibleAnnotations")) {
                    int annotations = attribute.u2();
                    require(annotations <= MAX_MEMBERS, "Annotation count exceeds profile bound");
                    for (int value = 0; value < annotations; value++) {
                        annotation(attribute, 0);
                    }
                    require(attribute.finished(), "Trailing bytes in annotation attribute");
                } else if (nameIs(nameIndex, "RuntimeVisibleTypeAnnotations")
                        || nameIs(nameIndex, "RuntimeInvisibleTypeAnnotations")
                        || nameIs(nameIndex, "RuntimeVisibleParameterAnnotations")
                        || nameIs(nameIndex, "RuntimeInvisibleParameterAnnotations")
                        || nameIs(nameIndex, "AnnotationDefault")) {
                    throw failure("Type/parameter/default annotation attributes are outside the reviewed profile");
                }
            }
        }

        private void code(Cursor code) {
            int stack = code.u2();
            int locals = code.u2();
            require(stack <= MAX_FRAME_SLOTS && locals <= MAX_FRAME_SLOTS,
                    "Code max_stack/max_locals exceeds 64 before frame allocation");
            long bytecodeLength = code.u4();
            require(bytecodeLength > 0 && bytecodeLength <= 0xFFFF,
                    "Code length must be 1..65535");
            code.skip((int) bytecodeLength);
            int exceptions = code.u2();
            require(exceptions <= MAX_MEMBERS, "Exception-region count exceeds profile bound");
            // At most 64 regions of 8 bytes each, so the product stays at or below 512.
            code.skip(exceptions * 8);
            // Nested tables such as line-number tables count toward the same global attribute
            // total.
            attributes(code, Location.CODE);
        }

        private void constant(int index, int expectedTag) {
            // The tag check also rejects slot 0 and unused slots, because their recorded tag is 0.
            require(index > 0 && index < tags.length && tags[index] == expectedTag,
                    "Invalid constant-pool index/tag in class structure");
        }

        /**
         * Callers must validate the index with constant(..., 1) first, otherwise the arrays can be
         * indexed out of range. Comparing signed bytes with chars only matches ASCII names, which
         * all expected names are.
         */
        private boolean nameIs(int index, String expected) {
            int offset = utfOffsets[index];
            if (utfLengths[index] != expected.length()) {
                return false;
            }
            for (int character = 0; character < expected.length(); character++) {
                if (bytes[offset + character] != expected.charAt(character)) {
                    return false;
                }
            }
            return true;
        }

        private void annotation(Cursor table, int depth) {
            annotationBudget(depth);
            // Reads the annotation's type descriptor index, which must be a Utf8 constant.
            constant(table.u2(), 1);
            int pairs = table.u2();
            require(pairs <= MAX_MEMBERS, "Annotation pair count exceeds profile bound");
            for (int pair = 0; pair < pairs; pair++) {
                constant(table.u2(), 1);
                annotationValue(table, depth + 1);
            }
        }

        private void annotationValue(Cursor table, int depth) {
            annotationBudget(depth);
            // Tags are element_value tag characters given as byte values, for example 66 is 'B'
            // and 91 is '['.
            switch (table.u1()) {
                // Byte, char, int, short and boolean values all refer to Integer constants (tag
                // 3).
                case 66, 67, 73, 83, 90 -> constant(table.u2(), 3);
                case 68 -> constant(table.u2(), 6);
                case 70 -> constant(table.u2(), 4);
                case 74 -> constant(table.u2(), 5);
                case 99, 115 -> constant(table.u2(), 1);
                // An enum value has two Utf8 indexes, the type name and the constant name.
                case 101 -> {
                    constant(table.u2(), 1);
                    constant(table.u2(), 1);
                }
                case 64 -> annotation(table, depth + 1);
                case 91 -> {
                    int count = table.u2();
                    require(count <= MAX_MEMBERS, "Annotation array count exceeds profile bound");
                    for (int index = 0; index < count; index++) {
                        // Array elements go one level deeper, so nested arrays also use up the
                        // depth bound.
                        annotationValue(table, depth + 1);
                    }
                }
                default -> throw failure("Unknown annotation element_value tag");
            }
        }

        private void annotationBudget(int depth) {
            OperationControl.checkpoint();
            require(depth <= MAX_ANNOTATION_DEPTH,
                    "Annotation nesting depth exceeds 16 before ASM parsing");
            // Counts calls in the order they are made, so the limit can fail partway through a
            // deep annotation.
            require(++annotationValues <= MAX_ANNOTATION_VALUES,
                    "Annotation value count exceeds profile bound");
        }

        private void modifiedUtf8(int offset, int length) {
            int index = offset;
            int end = offset + length;
            while (index < end) {
                OperationControl.checkpoint();
                int first = bytes[index++] & 0xFF;
                // A zero byte is not in this range, so a raw NUL reaches the rejection below.
                if (first >= 0x01 && first <= 0x7F) {
                    continue;
                }
                if (first >= 0xC0 && first <= 0xDF) {
                    require(index < end, "Truncated modified UTF-8 constant");
                    int second = bytes[index++] & 0xFF;
                    // Leads 0xC0 and 0xC1 would be overlong forms. The one exception is C0 80, the
                    // two-byte NUL of modified UTF-8.
                    require((second & 0xC0) == 0x80
                                    && (first >= 0xC2 || (first == 0xC0 && second == 0x80)),
                            "Noncanonical modified UTF-8 constant");
                    continue;
                }
                // Rejects lone continuation bytes 0x80–0xBF and four-byte leads 0xF0 and above.
                if (first < 0xE0 || first > 0xEF) {
                    throw failure("Noncanonical modified UTF-8 constant");
                }
                require(index + 1 < end, "Truncated modified UTF-8 constant");
                int second = bytes[index++] & 0xFF;
                int third = bytes[index++] & 0xFF;
                require((second & 0xC0) == 0x80
                                && (third & 0xC0) == 0x80
                                && (first != 0xE0 || second >= 0xA0),
                        "Noncanonical modified UTF-8 constant");
            }
        }
    }

    /**
     * Reads big-endian unsigned values from a window of the shared array, from position up to end.
     */
    private static final class Cursor {
        private final byte[] bytes;
        private final int end;
        private int position;

        Cursor(byte[] bytes, int position, int end) {
            this.bytes = bytes;
            this.position = position;
            this.end = end;
        }

        int u1() {
            available(1);
            return bytes[position++] & 0xFF;
        }

        int u2() {
            return (u1() << 8) | u1();
        }

        long u4() {
            // Returns long so that values of 0x80000000 and above stay positive.
            return ((long) u2() << 16) | u2();
        }

        void skip(int count) {
            available(count);
            position += count;
        }

        Cursor slice(int count) {
            available(count);
            int start = position;
            position += count;
            // The child window starts where the parent cursor was, and the parent has already
            // moved past it.
            return new Cursor(bytes, start, position);
        }

        boolean finished() {
            // Used after parsing a region, so unused bytes inside it are rejected rather than
            // ignored.
            return position == end;
        }

        private void available(int count) {
            // The count >= 0 test stops a negative skip, for example a product from corrupt input.
            // Subtracting instead of adding avoids int overflow.
            require(count >= 0 && count <= end - position, "Truncated class or attribute container");
        }
    }

    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw failure(reason);
        }
    }

    /**
     * Returns rather than throws, so callers can write throw failure(...) inside switch arms.
     */
    private static TransformationException failure(String reason) {
        return new TransformationException("NETWORK_CLASS_LIMIT: " + reason);
    }
}
