/*
 * Builds the report's bytecode summary by merging counts from readable classes in the scan
 * aggregate with caller-supplied counts for classes whose bytes could not be read. Namespace usage
 * becomes one entry per category that has activity, and per-version class counts from both sources
 * are summed into a single sorted map.
 */
package dev.raltelor.converter.application;

import dev.raltelor.converter.bytecode.BytecodeScanAggregate;
import dev.raltelor.converter.namespace.NamespaceCategory;
import dev.raltelor.converter.namespace.NamespaceSummary;
import dev.raltelor.converter.report.BytecodeSummary;
import dev.raltelor.converter.report.NamespaceUsage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class BytecodeReportAdapter {

    /**
     * Checks the unreadable counts first, then builds namespace entries and merged version counts,
     * and finally totals the readable and unreadable figures. Any int overflow surfaces as
     * ArithmeticException.
     */
    BytecodeSummary adapt(BytecodeScanAggregate aggregate,
                          int unreadableClassCount,
                          Map<Integer, Integer> unreadableClassMajorVersions,
                          int unreadablePreviewClassCount) {
        // Unreadable preview classes are a subset of unreadable classes, so the preview count may
        // not exceed the total and neither may be negative.
        if (unreadableClassCount < 0
                || unreadablePreviewClassCount < 0
                || unreadablePreviewClassCount > unreadableClassCount) {
            throw new IllegalArgumentException("Unreadable class counts are inconsistent");
        }
        NamespaceSummary summary = aggregate.namespaces();
        List<NamespaceUsage> namespaces = new ArrayList<>();
        for (NamespaceCategory category : NamespaceCategory.values()) {
            var definitions = summary.definition(category);
            var references = summary.reference(category);
            // Skipping categories with zero definitions and zero references keeps the report
            // limited to namespaces the archive actually touches.
            if (definitions.occurrences() == 0 && references.occurrences() == 0) {
                continue;
            }
            namespaces.add(new NamespaceUsage(
                    category.name(),
                    definitions.occurrences(),
                    references.occurrences(),
                    definitions.samples().stream().limit(NamespaceUsage.SAMPLE_LIMIT).toList(),
                    references.samples().stream().limit(NamespaceUsage.SAMPLE_LIMIT).toList(),
                    definitions.truncated() || definitions.retainedTypeCount() > NamespaceUsage.SAMPLE_LIMIT,
                    references.truncated() || references.retainedTypeCount() > NamespaceUsage.SAMPLE_LIMIT));
        }
        // TreeMap keeps major versions in ascending order in the report.
        TreeMap<Integer, Integer> versions = new TreeMap<>();
        aggregate.classMajorVersions().forEach((version, count) ->
                versions.put(version, Math.toIntExact(count)));
        unreadableClassMajorVersions.forEach((version, count) -> {
            // Class file major versions are unsigned 16-bit values, so anything outside 0..0xFFFF,
            // or a null or negative entry, is rejected.
            if (version == null || version < 0 || version > 0xFFFF || count == null || count < 0) {
                throw new IllegalArgumentException("Unreadable class header facts are invalid");
            }
            // Unreadable counts add onto readable ones for the same version. For example, 3
            // readable and 2 unreadable classes at version 52 give 5, with addExact guarding
            // overflow.
            versions.merge(version, count, Math::addExact);
        });
        return new BytecodeSummary(
                Math.toIntExact(Math.addExact(aggregate.classCount(), unreadableClassCount)),
                unreadableClassCount,
                Math.addExact(Math.toIntExact(aggregate.previewClassCount()), unreadablePreviewClassCount),
                Math.toIntExact(aggregate.features().nativeMethods()),
                versions,
                namespaces);
    }
}
