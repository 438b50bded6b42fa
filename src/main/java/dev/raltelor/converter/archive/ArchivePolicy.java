package dev.raltelor.converter.archive;

/** Explicit production resource limits for untrusted JAR inspection. */
public final class ArchivePolicy {
    public static final String VERSION = "2026-09-v2";

    /**
     * 256 MiB cap on the raw input file. It is checked against the stat size, while copying, and
     * while re-hashing.
     */
    public static final long MAX_INPUT_BYTES = 256L * 1024L * 1024L;
    /** Maximum number of ZIP records accepted in one archive. */
    public static final int MAX_ENTRY_COUNT = 50_000;
    public static final long MAX_CENTRAL_DIRECTORY_BYTES = 64L * 1024L * 1024L;
    /**
     * 128 MiB applies only to entries that are neither class files (16 MiB) nor listed metadata (1
     * MiB).
     */
    public static final long MAX_ENTRY_BYTES = 128L * 1024L * 1024L;
    /**
     * 1 GiB summed over every inflated entry, including entries that are not captured.
     */
    public static final long MAX_TOTAL_UNCOMPRESSED_BYTES = 1024L * 1024L * 1024L;
    public static final int MAX_CLASSFILE_BYTES = 16 * 1024 * 1024;
    public static final int MAX_METADATA_BYTES = 1024 * 1024;
    /**
     * Entries inflating to less than 1 MiB skip the ratio test entirely.
     */
    public static final long MIN_RATIO_CHECK_BYTES = 1024L * 1024L;
    /**
     * Inflated bytes may be at most 200 times the compressed size. For example, 4 KiB compressed
     * allows 800 KiB.
     */
    public static final int MAX_COMPRESSION_RATIO = 200;
    /**
     * Longer names are rejected. With the aggregate budget below, at most about 976 names of
     * maximum length fit.
     */
    public static final int MAX_ENTRY_NAME_CHARS = 4096;
    /** Keeps hostile maximum-length names within a predictable memory budget. */
    public static final long MAX_TOTAL_ENTRY_NAME_CHARS = 4_000_000L;
    public static final int MAX_MIXIN_CONFIGURATION_COUNT = 256;
    public static final int MAX_SPECIAL_ENTRY_SAMPLES_PER_KIND = 4;
    public static final int MAX_SPECIAL_ENTRY_SAMPLES = MAX_SPECIAL_ENTRY_SAMPLES_PER_KIND * 10;

    private ArchivePolicy() {
    }
}
