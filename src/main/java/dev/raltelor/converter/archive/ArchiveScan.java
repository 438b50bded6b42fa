/*
 * Pairs the fingerprint of the scanned input with its archive summary.
 */
package dev.raltelor.converter.archive;

import dev.raltelor.converter.report.ArchiveSummary;
import dev.raltelor.converter.report.InputFingerprint;

public record ArchiveScan(InputFingerprint input, ArchiveSummary archive) {
}
