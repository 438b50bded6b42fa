/*
 * Holds one saved report's text with its hash and splits the text into fixed-size pages for
 * display.
 */
package dev.raltelor.product.history;

import java.util.Objects;
import java.util.UUID;

public record SavedReport(UUID jobId, Kind kind, String sha256, String text, boolean displaySanitized) {
    public enum Kind {
        COMPATIBILITY("analysis.json"), CONVERSION("conversion.json"), TRANSFORMATIONS("transformation-log.json");
        private final String fileName; Kind(String f) { fileName = f; } public String fileName() { return fileName; }
    }
    public static final int PAGE_CHARS = 4096;
    public SavedReport {
        Objects.requireNonNull(jobId); Objects.requireNonNull(kind); Objects.requireNonNull(text);
        // The length bound counts chars against a byte limit, and a null sha256 throws
        // NullPointerException from matches.
        if (!sha256.matches("[a-f0-9]{64}") || text.length() > SavedReportStore.REPORT_BYTES)
            throw new IllegalArgumentException("Invalid bounded report snapshot");
    }
    /**
     * Ceiling division with a floor of one: empty text gives one page, 4096 chars give one, and
     * 4097 chars give two.
     */
    public int pages() { return Math.max(1, (text.length() + PAGE_CHARS - 1) / PAGE_CHARS); }
    public String page(int index) {
        if (index < 0 || index >= pages()) throw new IllegalArgumentException("Invalid report page");
        int start = index * PAGE_CHARS, end = Math.min(text.length(), start + PAGE_CHARS);
        // Never split a surrogate pair across pages.
        if (start > 0 && start < text.length() && Character.isLowSurrogate(text.charAt(start))) start++;
        // Pulling a trailing low surrogate onto this page matches the start skip above, so that
        // character appears on exactly one page.
        if (end < text.length() && Character.isLowSurrogate(text.charAt(end))) end++;
        return text.substring(start, end);
    }
}
