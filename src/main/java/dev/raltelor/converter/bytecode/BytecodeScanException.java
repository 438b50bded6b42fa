/*
 * Because it extends IllegalArgumentException, handlers for that type also catch scan failures,
 * while entryName() keeps the failing entry.
 */
package dev.raltelor.converter.bytecode;

/**
 * Reports a bytecode scan failure for a named archive entry.
 */
public final class BytecodeScanException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * The entry name is stored as given, and neither constructor checks it for null.
     */
    private final String entryName;

    public BytecodeScanException(String entryName, String message) {
        super(message);
        this.entryName = entryName;
    }

    public BytecodeScanException(String entryName, String message, Throwable cause) {
        super(message, cause);
        this.entryName = entryName;
    }

    public String entryName() {
        return entryName;
    }
}
