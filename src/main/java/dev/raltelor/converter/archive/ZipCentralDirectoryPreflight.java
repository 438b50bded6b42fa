/*
 * Checks a ZIP file's end metadata and central directory before any entry is read, and rejects any
 * layout outside a narrow single-disk subset. inspect reads the file tail and finds the end record
 * whose comment reaches exactly to the end of the file. It then takes the classic path, or the
 * ZIP64 path through the locator and ZIP64 end record when any classic field holds its all-ones
 * sentinel. Both paths pass their counts and offsets to validate, which enforces policy limits and
 * a gap-free layout, then walk every central file header to confirm the declared entry count. All
 * reads are positional, little-endian reads on one FileChannel.
 */
package dev.raltelor.converter.archive;

import dev.raltelor.converter.operation.OperationControl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Parses only enough fixed-size ZIP metadata to reject spoofed or oversized
 * entry tables.
 */
final class ZipCentralDirectoryPreflight {
    /**
     * Signatures are compared with getInt on little-endian buffers, so each constant is the stored
     * four bytes read as a little-endian int.
     */
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int ZIP64_EOCD_SIGNATURE = 0x06064b50;
    private static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
    private static final int CENTRAL_FILE_HEADER_SIGNATURE = 0x02014b50;
    /**
     * An end record is 22 fixed bytes followed by a comment of up to 0xffff bytes, so it can start
     * no earlier than 65557 bytes before the end of the file.
     */
    private static final int EOCD_MIN_BYTES = 22;
    private static final int MAX_COMMENT_BYTES = 0xffff;
    private static final int ZIP64_LOCATOR_BYTES = 20;
    /**
     * The ZIP64 end record's fixed part is 56 bytes: signature, an 8-byte size of the rest, then
     * the fields read at offsets 16 through 48.
     */
    private static final int ZIP64_EOCD_MIN_BYTES = 56;

    private ZipCentralDirectoryPreflight() {
    }

    /**
     * Returns the declared entry count and directory size only after every structural check
     * passes; try-with-resources closes the channel on every exit, including rejections.
     */
    static Summary inspect(Path input)
            throws IOException, InputRejectedException {
        try (var channel = FileChannel.open(input, StandardOpenOption.READ)) {
            long fileSize = channel.size();
            if (fileSize < EOCD_MIN_BYTES) {
                throw reject("MALFORMED_ZIP", "Input has no complete ZIP end record");
            }
            // Reads the largest region that could hold the end record plus a maximum comment, or
            // the whole file if smaller; e.g. a 100-byte file gives tailLength 100 and tailOffset
            // 0, while a 1 MB file gives its last 65557 bytes.
            int tailLength = (int) Math.min(fileSize, EOCD_MIN_BYTES + MAX_COMMENT_BYTES);
            long tailOffset = fileSize - tailLength;
            ByteBuffer tail = readExactly(channel, tailOffset, tailLength);
            int eocdIndex = findEocd(tail, fileSize, tailOffset);
            if (eocdIndex < 0) {
                throw reject("MALFORMED_ZIP", "Input has no valid ZIP end record");
            }

            // Classic end-record fields at their standard offsets: this disk, directory disk,
            // entries on this disk, total entries, directory size and directory offset, all read
            // as unsigned values.
            int diskNumber = unsignedShort(tail, eocdIndex + 4);
            int centralDirectoryDisk = unsignedShort(tail, eocdIndex + 6);
            int entriesOnDisk = unsignedShort(tail, eocdIndex + 8);
            int totalEntries = unsignedShort(tail, eocdIndex + 10);
            long centralDirectorySize = unsignedInt(tail, eocdIndex + 12);
            long centralDirectoryOffset = unsignedInt(tail, eocdIndex + 16);
            // A field at its all-ones maximum means the real value lives in the ZIP64 end record,
            // so the classic fields can no longer be trusted on their own.
            boolean zip64 = entriesOnDisk == 0xffff
                    || totalEntries == 0xffff
                    || centralDirectorySize == 0xffff_ffffL
                    || centralDirectoryOffset == 0xffff_ffffL;

            if (!zip64) {
                requireSingleDisk(diskNumber, centralDirectoryDisk,
                        entriesOnDisk, totalEntries);
                // The directory must end exactly where the end record starts, which rules out
                // prepended data and gaps between the two.
                var summary = validate(totalEntries, centralDirectorySize,
                        centralDirectoryOffset, fileSize, tailOffset + eocdIndex);
                validateCentralDirectoryEntries(channel, centralDirectoryOffset, summary);
                return summary;
            }

            // The 20-byte ZIP64 locator must sit immediately before the classic end record, and an
            // end record closer than 20 bytes to the file start leaves no room for it.
            long absoluteEocdOffset = tailOffset + eocdIndex;
            if (absoluteEocdOffset < ZIP64_LOCATOR_BYTES) {
                throw reject("MALFORMED_ZIP", "ZIP64 locator is missing");
            }
            ByteBuffer locator = readExactly(channel,
                    absoluteEocdOffset - ZIP64_LOCATOR_BYTES, ZIP64_LOCATOR_BYTES);
            if (locator.getInt(0) != ZIP64_LOCATOR_SIGNATURE) {
                throw reject("MALFORMED_ZIP", "ZIP64 locator is missing");
            }
            long zip64Disk = unsignedInt(locator, 4);
            // Read as a signed long, so an offset with its top bit set becomes negative and is
            // rejected below.
            long zip64EocdOffset = locator.getLong(8);
            long diskCount = unsignedInt(locator, 16);
            // The locator must place the ZIP64 end record on disk 0 and report exactly one disk in
            // total.
            if (zip64Disk != 0 || diskCount != 1) {
                throw reject("MULTI_DISK_ZIP",
                        "Multi-disk ZIP archives are not supported");
            }
            // Ensures all 56 fixed bytes fit inside the file before reading them; comparing
            // against fileSize minus the length avoids overflow in offset plus length.
            if (zip64EocdOffset < 0 || zip64EocdOffset > fileSize - ZIP64_EOCD_MIN_BYTES) {
                throw reject("MALFORMED_ZIP",
                        "ZIP64 end-record offset is outside the input");
            }
            ByteBuffer zip64End = readExactly(channel, zip64EocdOffset, ZIP64_EOCD_MIN_BYTES);
            if (zip64End.getInt(0) != ZIP64_EOCD_SIGNATURE) {
                throw reject("MALFORMED_ZIP", "ZIP64 end record is missing");
            }
            long recordSize = zip64End.getLong(4);
            // The size field counts the bytes after the 12-byte signature-and-size prefix, so 44
            // is the fixed minimum, and the whole record must still end within the file.
            if (recordSize < 44 || recordSize > fileSize - zip64EocdOffset - 12) {
                throw reject("MALFORMED_ZIP", "ZIP64 end-record size is invalid");
            }
            long disk = unsignedInt(zip64End, 16);
            long centralDisk = unsignedInt(zip64End, 20);
            long zip64EntriesOnDisk = zip64End.getLong(24);
            long zip64TotalEntries = zip64End.getLong(32);
            long zip64CentralSize = zip64End.getLong(40);
            long zip64CentralOffset = zip64End.getLong(48);
            // The ZIP64 disk fields must be zero and its two entry counts equal, the same
            // single-disk rule applied to classic archives.
            if (disk != 0 || centralDisk != 0
                    || zip64EntriesOnDisk != zip64TotalEntries) {
                throw reject("MULTI_DISK_ZIP",
                        "Multi-disk ZIP archives are not supported");
            }
            // Classic disk fields may be 0 or the 0xffff sentinel that defers to ZIP64.
            if ((diskNumber != 0 && diskNumber != 0xffff)
                    || (centralDirectoryDisk != 0 && centralDirectoryDisk != 0xffff)) {
                throw reject("MULTI_DISK_ZIP",
                        "Multi-disk ZIP archives are not supported");
            }
            // Each classic field must be either its sentinel or equal to the ZIP64 value, so the
            // two records cannot describe different directories.
            requireClassicAgreement(entriesOnDisk, 0xffff,
                    zip64EntriesOnDisk, "entry count on disk");
            requireClassicAgreement(totalEntries, 0xffff, zip64TotalEntries,
                    "total entry count");
            requireClassicAgreement(centralDirectorySize, 0xffff_ffffL,
                    zip64CentralSize, "central-directory size");
            requireClassicAgreement(centralDirectoryOffset, 0xffff_ffffL,
                    zip64CentralOffset, "central-directory offset");
            long locatorOffset = absoluteEocdOffset - ZIP64_LOCATOR_BYTES;
            // The ZIP64 end record, counting its 12-byte prefix plus recordSize, must end exactly
            // at the locator; e.g. a record at 1000 with recordSize 44 ends at 1056, so the
            // locator must start at 1056.
            if (zip64EocdOffset + 12 + recordSize != locatorOffset) {
                throw reject("NON_CANONICAL_ZIP_LAYOUT",
                        "ZIP64 end record and locator are not contiguous");
            }
            // On this path the directory must end where the ZIP64 end record begins, not at the
            // classic end record.
            var summary = validate(zip64TotalEntries, zip64CentralSize,
                    zip64CentralOffset, fileSize, zip64EocdOffset);
            validateCentralDirectoryEntries(channel, zip64CentralOffset, summary);
            return summary;
        }
    }

    /**
     * Walks the declared byte range one record at a time and counts the headers. It rejects any
     * record that is not a single-disk central file header or that runs past the range. The count
     * must match the declared entry count exactly, so an empty range passes only when zero entries
     * were declared.
     */
    private static void validateCentralDirectoryEntries(
            FileChannel channel, long directoryOffset, Summary summary)
            throws IOException, InputRejectedException {
        long cursor = directoryOffset;
        // validate has already bounded offset plus size by the file size, so this sum cannot
        // overflow.
        long end = directoryOffset + summary.centralDirectoryBytes();
        long actualEntries = 0;
        // One reusable buffer sized to the 46-byte fixed part of a central file header serves
        // every record.
        var fixedHeader = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN);
        while (cursor < end) {
            OperationControl.checkpoint();
            long remaining = end - cursor;
            if (remaining < 4) {
                throw reject("MALFORMED_ZIP",
                        "ZIP central directory ends inside a record");
            }
            fixedHeader.clear();
            // Reads at most 46 bytes, fewer when the range ends sooner, so the last record never
            // reads past the directory; the signature is checked before completeness, so a short
            // foreign record is reported as unsupported.
            fixedHeader.limit((int) Math.min(fixedHeader.capacity(), remaining));
            readExactly(channel, cursor, fixedHeader);
            int signature = fixedHeader.getInt(0);
            if (signature != CENTRAL_FILE_HEADER_SIGNATURE) {
                throw reject("MALFORMED_ZIP",
                        "ZIP central directory contains an unsupported record");
            }
            if (remaining < fixedHeader.capacity()) {
                throw reject("MALFORMED_ZIP",
                        "ZIP central file header is incomplete");
            }
            // File-name, extra-field and comment lengths follow the fixed part; each is an
            // unsigned 16-bit value, so the sum is at most 196605.
            long variableBytes = unsignedShort(fixedHeader, 28)
                    + unsignedShort(fixedHeader, 30)
                    + unsignedShort(fixedHeader, 32);
            // The starting-disk field of every header must be zero.
            if (unsignedShort(fixedHeader, 34) != 0) {
                throw reject("MULTI_DISK_ZIP",
                        "Central-directory entries from another disk are not supported");
            }
            // Advancing by the full record, fixed plus variable bytes, lands the cursor on the
            // next header.
            long recordBytes = fixedHeader.capacity() + variableBytes;
            if (recordBytes > remaining) {
                throw reject("MALFORMED_ZIP",
                        "ZIP central file header exceeds its directory");
            }
            cursor += recordBytes;
            actualEntries = Math.incrementExact(actualEntries);
            // Checked inside the loop, so a directory packed with more records than declared stops
            // at the policy limit instead of being walked to its end.
            if (actualEntries > ArchivePolicy.MAX_ENTRY_COUNT) {
                throw reject("ENTRY_COUNT_LIMIT", "Archive contains too many entries");
            }
        }
        // A mismatch in either direction is rejected, including a range that holds fewer headers
        // than the end record declared.
        if (actualEntries != summary.entryCount()) {
            throw reject("CENTRAL_DIRECTORY_MISMATCH",
                    "ZIP end record does not match the central-directory entry count");
        }
    }

    /**
     * Negative inputs can only come from ZIP64 fields read as signed longs.
     */
    private static Summary validate(long entries, long directorySize,
                                    long directoryOffset, long fileSize,
                                    long expectedDirectoryEnd)
            throws InputRejectedException {
        if (entries < 0 || directorySize < 0 || directoryOffset < 0) {
            throw reject("MALFORMED_ZIP",
                    "ZIP central-directory values overflow signed limits");
        }
        if (entries > ArchivePolicy.MAX_ENTRY_COUNT) {
            throw reject("ENTRY_COUNT_LIMIT", "Archive contains too many entries");
        }
        if (directorySize > ArchivePolicy.MAX_CENTRAL_DIRECTORY_BYTES) {
            throw reject("CENTRAL_DIRECTORY_LIMIT",
                    "ZIP central directory exceeds policy limit");
        }
        // The second test subtracts instead of adding, so a huge offset plus size cannot overflow;
        // e.g. offset 900 and size 200 in a 1000-byte file fail because 200 exceeds the 100 bytes
        // left.
        if (directoryOffset > fileSize || directorySize > fileSize - directoryOffset) {
            throw reject("MALFORMED_ZIP",
                    "ZIP central directory lies outside the input");
        }
        // The previous check bounds this sum by fileSize, so it cannot overflow.
        if (directoryOffset + directorySize != expectedDirectoryEnd) {
            throw reject("NON_CANONICAL_ZIP_LAYOUT",
                    "Self-extracting or gapped ZIP layouts are outside the analyzer subset");
        }
        return new Summary(entries, directorySize);
    }

    private static void requireSingleDisk(int disk, int centralDisk,
                                          int entriesOnDisk, int totalEntries)
            throws InputRejectedException {
        if (disk != 0 || centralDisk != 0 || entriesOnDisk != totalEntries) {
            throw reject("MULTI_DISK_ZIP",
                    "Multi-disk ZIP archives are not supported");
        }
    }

    private static void requireClassicAgreement(long classicValue, long sentinel,
                                                long zip64Value, String label)
            throws InputRejectedException {
        if (classicValue != sentinel && classicValue != zip64Value) {
            throw reject("CENTRAL_DIRECTORY_MISMATCH",
                    "Classic ZIP and ZIP64 disagree on " + label);
        }
    }

    /**
     * Scans backward from the last position where a 22-byte record could start, so the candidate
     * nearest the file end wins. A signature counts only if its comment length makes the record
     * end exactly at the file end, which skips signature bytes that appear inside a comment.
     * Returns the index within tail, or -1.
     */
    private static int findEocd(ByteBuffer tail, long fileSize, long tailOffset) {
        for (int index = tail.limit() - EOCD_MIN_BYTES; index >= 0; index--) {
            // Calls the checkpoint once every 1024 positions rather than at every byte.
            if ((index & 0x3ff) == 0) OperationControl.checkpoint();
            if (tail.getInt(index) != EOCD_SIGNATURE) {
                continue;
            }
            int commentLength = unsignedShort(tail, index + 20);
            long absoluteEnd = tailOffset + index + EOCD_MIN_BYTES + commentLength;
            if (absoluteEnd == fileSize) {
                return index;
            }
        }
        return -1;
    }

    private static ByteBuffer readExactly(FileChannel channel,
                                          long offset, int length) throws IOException {
        var buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        readExactly(channel, offset, buffer);
        return buffer;
    }

    /**
     * Fills buffer up to its limit with positional reads, which leave the channel's own position
     * unchanged; callers pass a buffer positioned at zero, so offset plus position is the file
     * offset of the next byte.
     */
    private static void readExactly(FileChannel channel,
                                    long offset, ByteBuffer buffer)
            throws IOException {
        int noProgressReads = 0;
        while (buffer.hasRemaining()) {
            OperationControl.checkpoint();
            int read = channel.read(buffer, offset + buffer.position());
            if (read < 0) {
                throw new IOException("Unexpected end of file while reading ZIP structures");
            }
            // Sixteen consecutive zero-byte reads abort the read, and any progress resets the
            // count.
            if (read == 0 && ++noProgressReads >= 16) {
                throw new IOException("No progress while reading ZIP structures");
            }
            if (read > 0) noProgressReads = 0;
        }
        // Flipping makes limit() equal the number of bytes read, which findEocd relies on.
        buffer.flip();
    }

    /**
     * ZIP fields are unsigned but getShort is signed; e.g. stored 0xffff reads as -1 and becomes
     * 65535 here.
     */
    private static int unsignedShort(ByteBuffer buffer, int index) {
        return Short.toUnsignedInt(buffer.getShort(index));
    }

    /**
     * Same widening for 32-bit fields, so 0xffffffff becomes 4294967295 rather than -1.
     */
    private static long unsignedInt(ByteBuffer buffer, int index) {
        return Integer.toUnsignedLong(buffer.getInt(index));
    }

    private static InputRejectedException reject(String code, String message) {
        return new InputRejectedException(code, message);
    }

    /**
     * Declared entry count and central-directory byte size, returned only after all checks pass.
     */
    record Summary(long entryCount, long centralDirectoryBytes) {
    }
}
