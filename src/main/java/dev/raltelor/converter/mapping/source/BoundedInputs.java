/*
 * Opens files and copies streams under byte limits, and computes SHA-256 digests. open checks the
 * path's attributes without following links, then wraps the file stream so every byte read counts
 * toward the limit. transfer copies up to a limit and can discard the data, read collects it into
 * an array, and hash digests an array in 64 KiB chunks.
 */
package dev.raltelor.converter.mapping.source;

import dev.raltelor.converter.operation.OperationControl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class BoundedInputs {
    static final long MAPPING_BYTES = 32L * 1024 * 1024;
    /**
     * Per JAR file, checked both by file size and by bytes actually read.
     */
    static final long JAR_BYTES = 256L * 1024 * 1024;
    /**
     * Per class entry after decompression.
     */
    static final long CLASS_BYTES = 16L * 1024 * 1024;
    /**
     * Total decompressed bytes over all JARs of one index read.
     */
    static final long INFLATED_BYTES = 1024L * 1024 * 1024;
    /**
     * Total ZIP entries over all JARs of one index read.
     */
    static final int ENTRY_COUNT = 100_000;

    private BoundedInputs() {}

    static InputStream open(Path path, long limit, String label) throws IOException {
        OperationControl.checkpoint();
        // Not following links makes a symbolic link report itself as a link, so it can be refused
        // here.
        BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()) {
            throw new IOException(label + " must be a regular file, not a symbolic link");
        }
        // The size is only a snapshot taken before reading, so the wrapper below enforces the same
        // limit again on the bytes actually read.
        if (attributes.size() > limit) {
            throw new IOException(label + " exceeds byte limit " + limit);
        }
        return new FilterInputStream(Files.newInputStream(
                path, LinkOption.NOFOLLOW_LINKS)) {
            private long readBytes;

            // Running count of bytes delivered from this stream; it throws as soon as the count
            // passes the limit.
            private void account(long amount) throws IOException {
                OperationControl.checkpoint();
                readBytes += amount;
                if (readBytes > limit) {
                    throw new IOException(label + " exceeds byte limit " + limit);
                }
            }

            @Override
            public int read() throws IOException {
                OperationControl.checkpoint();
                int value = in.read();
                // End of stream (-1) is not counted.
                if (value >= 0) {
                    account(1);
                }
                return value;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                OperationControl.checkpoint();
                int count = in.read(bytes, offset, length);
                if (count > 0) {
                    account(count);
                }
                return count;
            }
        };
    }

    static byte[] read(InputStream input, long limit, String label) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        transfer(input, limit, label, output);
        return output.toByteArray();
    }

    static long transfer(
            InputStream input, long limit, String label, ByteArrayOutputStream output)
            throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int stalls = 0;
        int count;
        // Stops at end of stream; the limit applies to the bytes counted here, not to the input's
        // own position.
        while ((count = input.read(buffer)) >= 0) {
            OperationControl.checkpoint();
            if (count == 0) {
                // Zero-byte reads are allowed up to 16 in a row; the 17th consecutive one throws,
                // and any real read resets the count.
                if (++stalls > 16) {
                    throw new IOException(label + " stream made no progress");
                }
                continue;
            }
            stalls = 0;
            total += count;
            // The check comes before writing, so with limit 10 and reads of 8 and 8, the second
            // read throws and output holds only the first 8 bytes.
            if (total > limit) {
                throw new IOException(label + " exceeds byte limit " + limit);
            }
            if (output != null) {
                output.write(buffer, 0, count);
            }
        }
        return total;
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is turned into an unchecked
            // exception.
            throw new IllegalStateException(impossible);
        }
    }

    static String hash(byte[] bytes) {
        MessageDigest digest = sha256();
        // Digests in 65,536-byte chunks, e.g. 150,000 bytes as 65,536, 65,536 and 18,928.
        for (int offset = 0; offset < bytes.length; offset += 65_536) {
            OperationControl.checkpoint();
            digest.update(bytes, offset, Math.min(65_536, bytes.length - offset));
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
