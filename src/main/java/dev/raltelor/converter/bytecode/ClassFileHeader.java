/*
 * Holds the two version fields read from bytes 4 to 7 and rejects values outside two-byte range.
 */
package dev.raltelor.converter.bytecode;

/**
 * JVM class-file version metadata from the fixed class-file header.
 */
public record ClassFileHeader(int minorVersion, int majorVersion) {
    public ClassFileHeader {
        if (minorVersion < 0 || minorVersion > 0xffff) {
            throw new IllegalArgumentException("minorVersion must be an unsigned short");
        }
        if (majorVersion < 0 || majorVersion > 0xffff) {
            throw new IllegalArgumentException("majorVersion must be an unsigned short");
        }
    }

    /**
     * A minor version of 0xffff marks a preview class file.
     */
    public boolean preview() {
        return minorVersion == 0xffff;
    }
}
