/*
 * Analyzes one JAR statically. A single reader pass feeds a CollectedEntries visitor that keeps
 * the mods.toml and manifest bytes, scans every class, and records content and configuration
 * entries. Afterwards the metadata, manifest, bytecode, content and configuration results are
 * snapshotted, feature markers are merged by id, the feature-usage collector is fed, the support
 * policy is assessed, and findings are gathered into a CompatibilityReport. A second pass runs
 * only when the manifest names mixin configurations that the first pass did not capture, and the
 * report is rejected if the input differs between the two passes.
 */
package dev.raltelor.converter.application;

import dev.raltelor.converter.analysis.LegacyFeatureUsageCollector;
import dev.raltelor.converter.analysis.PlatformReferenceCollector;
import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.InputRejectedException;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.bytecode.BytecodeScanAccumulator;
import dev.raltelor.converter.bytecode.BytecodeScanAggregate;
import dev.raltelor.converter.bytecode.BytecodeScanException;
import dev.raltelor.converter.bytecode.BytecodeScanner;
import dev.raltelor.converter.bytecode.ClassBytecodeScan;
import dev.raltelor.converter.bytecode.ClassFileHeader;
import dev.raltelor.converter.config.ArtifactDiagnosticSeverity;
import dev.raltelor.converter.config.LegacyConfigInventory;
import dev.raltelor.converter.config.LegacyConfigInventoryCollector;
import dev.raltelor.converter.content.ContentInventory;
import dev.raltelor.converter.content.ContentInventoryCollector;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.ManifestAnalysis;
import dev.raltelor.converter.metadata.ManifestAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.policy.FeatureMarkerDetector;
import dev.raltelor.converter.policy.PolicyResult;
import dev.raltelor.converter.policy.ProgressiveSupportPolicy;
import dev.raltelor.converter.report.AnalysisStatus;
import dev.raltelor.converter.report.Assessment;
import dev.raltelor.converter.report.BytecodeSummary;
import dev.raltelor.converter.report.CompatibilityReport;
import dev.raltelor.converter.report.FeatureMarker;
import dev.raltelor.converter.report.Finding;
import dev.raltelor.converter.report.LegacyAnalysisSummary;
import dev.raltelor.converter.report.Severity;
import dev.raltelor.converter.report.ToolInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Wires the reader, scanner, analyzers, policy and report builders into one analyze call; it keeps
 * no state between calls apart from these components.
 */
public final class AnalysisService {
    /**
     * Used both to request this entry's bytes and to route them to the manifest field.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private final SafeJarReader jarReader;
    private final BytecodeScanner bytecodeScanner;
    private final ForgeMetadataAnalyzer metadataAnalyzer;
    private final ManifestAnalyzer manifestAnalyzer;
    private final FeatureMarkerDetector markerDetector;
    private final ProgressiveSupportPolicy supportPolicy;
    private final BytecodeReportAdapter bytecodeReportAdapter;
    private final LegacyAnalysisSummaryFactory analysisSummaryFactory;
    private final String toolVersion;

    /**
     * Default wiring; the reported tool version comes from ToolVersions.current().
     */
    public AnalysisService() {
        this(new SafeJarReader(), new BytecodeScanner(), new ForgeMetadataAnalyzer(),
                new ManifestAnalyzer(), new FeatureMarkerDetector(),
                new ProgressiveSupportPolicy(), new BytecodeReportAdapter(),
                new LegacyAnalysisSummaryFactory(), ToolVersions.current());
    }

    /**
     * Package-private constructor that lets each component be substituted. Arguments are stored
     * without null checks, so a null component fails only when analyze uses it.
     */
    AnalysisService(SafeJarReader jarReader, BytecodeScanner bytecodeScanner,
                    ForgeMetadataAnalyzer metadataAnalyzer, ManifestAnalyzer manifestAnalyzer,
                    FeatureMarkerDetector markerDetector, ProgressiveSupportPolicy supportPolicy,
                    BytecodeReportAdapter bytecodeReportAdapter,
                    LegacyAnalysisSummaryFactory analysisSummaryFactory, String toolVersion) {
        this.jarReader = jarReader;
        this.bytecodeScanner = bytecodeScanner;
        this.metadataAnalyzer = metadataAnalyzer;
        this.manifestAnalyzer = manifestAnalyzer;
        this.markerDetector = markerDetector;
        this.supportPolicy = supportPolicy;
        this.bytecodeReportAdapter = bytecodeReportAdapter;
        this.analysisSummaryFactory = analysisSummaryFactory;
        this.toolVersion = toolVersion;
    }

    /**
     * A fresh CollectedEntries is built for each call, so state never carries over between
     * analyses.
     */
    public CompatibilityReport analyze(Path input) throws InputRejectedException {
        CollectedEntries collected = new CollectedEntries(bytecodeScanner);
        // Everything collected is read only after scan returns.
        ArchiveScan archiveScan = jarReader.scan(input, collected);
        // If the JAR has no mods.toml or manifest entry, the matching field was never set, so null
        // is passed to the analyzer.
        MetadataAnalysis metadata = metadataAnalyzer.analyze(collected.modsToml);
        ManifestAnalysis manifest = manifestAnalyzer.analyze(collected.manifest);
        BytecodeScanAggregate aggregate = collected.bytecode.snapshot();
        ContentInventory content = collected.content.snapshot();
        // This must run before the configuration snapshot below, so that mixin configurations read
        // in the second pass, and missing ones, are in the report. The bytecode and content
        // snapshots already taken are unaffected because the second pass only feeds the config
        // collector.
        captureManifestDeclaredMixins(input, archiveScan, collected);
        LegacyConfigInventory config = collected.config.snapshot();

        BytecodeSummary bytecode = bytecodeReportAdapter.adapt(aggregate,
                collected.unreadableClassCount,
                collected.unreadableClassMajorVersions,
                collected.unreadablePreviewClassCount);
        // Markers from the archive and bytecode, the manifest and the configuration are combined
        // per id, so the same id from two sources becomes one marker.
        List<FeatureMarker> markers = mergeMarkers(
                markerDetector.detect(archiveScan.archive(), bytecode),
                manifest.markers(),
                configMarkers(config));
        // Feature usages are fed content, markers and bytecode here, before the summary factory
        // reads the collector.
        collected.featureUsages.accept(content);
        collected.featureUsages.acceptMarkers(markers);
        collected.featureUsages.acceptBytecode(bytecode);
        PolicyResult policy = supportPolicy.assess(metadata.summary(), metadata.valid(),
                bytecode, markers);
        List<Finding> findings = new ArrayList<>();
        findings.addAll(metadata.findings());
        // When more than one mod is declared, a warning lists every declared modId.
        if (metadata.summary().mods().size() > 1) {
            findings.add(new Finding("LB-M020", Severity.WARNING, "metadata",
                    "The JAR declares multiple mods; top-level identity selects the first valid sorted modId.",
                    metadata.summary().mods().stream().map(value -> value.modId()).toList()));
        }
        findings.addAll(manifest.findings());
        findings.addAll(configFindings(config));
        findings.addAll(policy.findings());
        Assessment assessment = policy.assessment();
        // Partial configuration lowers only the analysis status to PARTIAL; the source profile,
        // conversion status and execution status from the policy are kept.
        if (configIsPartial(config)) {
            assessment = new Assessment(AnalysisStatus.PARTIAL,
                    assessment.sourceProfile(), assessment.conversionStatus(),
                    assessment.executionStatus());
        }
        LegacyAnalysisSummary analysis = analysisSummaryFactory.create(metadata.summary(),
                metadata.valid(), bytecode, aggregate, content, config,
                collected.platformReferences, collected.featureUsages);
        return new CompatibilityReport(CompatibilityReport.SCHEMA_VERSION, analysis,
                new ToolInfo("RalteLor Converter", toolVersion, "2026-09-v2"),
                archiveScan.input(), archiveScan.archive(), metadata.summary(), bytecode, markers,
                findings, assessment);
    }

    /**
     * Finds mixin configuration paths declared in the manifest but not captured in the first pass;
     * if there are none, no second scan happens. Otherwise the JAR is read again, requesting bytes
     * only for the missing entries, each capped at 1 MiB.
     */
    private void captureManifestDeclaredMixins(Path input, ArchiveScan firstScan,
                                               CollectedEntries collected)
            throws InputRejectedException {
        LegacyConfigInventory initial = collected.config.snapshot();
        Set<String> alreadyCaptured = initial.mixins().stream()
                .map(value -> value.path())
                .collect(Collectors.toSet());
        Set<String> missing = new HashSet<>(initial.manifest()
                .declaredMixinConfigurationPaths());
        missing.removeAll(alreadyCaptured);
        if (missing.isEmpty()) {
            return;
        }
        Set<String> visited = new HashSet<>();
        ArchiveScan secondScan = jarReader.scan(input, new JarEntryVisitor() {
            @Override
            public boolean requiresBytes(String entryName) {
                return missing.contains(entryName);
            }

            @Override
            public long maxCapturedBytes(String entryName) {
                return 1048576L;
            }

            @Override
            public void visit(String entryName, byte[] contents) {
                visited.add(entryName);
                collected.config.acceptDeclaredMixinConfiguration(entryName, contents);
            }
        });
        // The input descriptors from both scans must be equal; if they differ, the input is
        // rejected so results from two different files are never mixed.
        if (!firstScan.input().equals(secondScan.input())) {
            throw new InputRejectedException("INPUT_CHANGED",
                    "Input changed between static analysis passes");
        }
        // Paths the second pass never reached are recorded as missing in sorted order, which keeps
        // the output the same from run to run.
        missing.removeAll(visited);
        missing.stream().sorted()
                .forEach(collected.config::recordMissingDeclaredMixinConfiguration);
    }

    /**
     * Partial when manifest values were truncated, when any ERROR diagnostic exists, when any
     * mixin or coremod is partial or unparsed, or when any access transformer is unparsed.
     */
    private static boolean configIsPartial(LegacyConfigInventory config) {
        return config.manifest().valuesTruncated()
                || config.diagnostics().stream().anyMatch(diagnostic ->
                        diagnostic.severity() == ArtifactDiagnosticSeverity.ERROR)
                || config.mixins().stream().anyMatch(value -> value.partial() || !value.parsed())
                || config.coremods().stream()
                        .anyMatch(value -> value.partial() || !value.parsed())
                || config.accessTransformers().stream().anyMatch(value -> !value.parsed());
    }

    /**
     * The MIXIN_CONFIGURATION marker joins captured and manifest-declared paths in a TreeSet, so a
     * path found both ways counts once. Example: captured {a, b} and declared {b, c} give a count
     * of 3.
     */
    private static List<FeatureMarker> configMarkers(LegacyConfigInventory config) {
        List<FeatureMarker> markers = new ArrayList<>();
        TreeSet<String> mixinPaths = config.mixins().stream()
                .map(value -> value.path())
                .collect(Collectors.toCollection(TreeSet::new));
        mixinPaths.addAll(config.manifest().declaredMixinConfigurationPaths());
        if (!mixinPaths.isEmpty()) {
            markers.add(new FeatureMarker("MIXIN_CONFIGURATION", mixinPaths.size(),
                    List.copyOf(mixinPaths), false));
        }
        if (!config.accessTransformers().isEmpty()) {
            markers.add(new FeatureMarker("ACCESS_TRANSFORMER",
                    config.accessTransformers().stream().map(value -> value.path()).toList()));
        }
        if (!config.coremods().isEmpty()) {
            markers.add(new FeatureMarker("COREMOD",
                    config.coremods().stream().map(value -> value.path()).toList()));
        }
        return List.copyOf(markers);
    }

    /**
     * An ERROR diagnostic becomes an ERROR finding, and every other severity becomes WARNING; each
     * finding carries the diagnostic's path as its only evidence.
     */
    private static List<Finding> configFindings(LegacyConfigInventory config) {
        return config.diagnostics().stream()
                .map(diagnostic -> new Finding(diagnostic.code(),
                        diagnostic.severity() == ArtifactDiagnosticSeverity.ERROR
                                ? Severity.ERROR : Severity.WARNING,
                        "configuration", diagnostic.message(), List.of(diagnostic.path())))
                .toList();
    }

    /**
     * The TreeMap keyed by id returns merged markers sorted by id, whatever order the lists came
     * in.
     */
    @SafeVarargs
    private static List<FeatureMarker> mergeMarkers(List<FeatureMarker>... markerLists) {
        Map<String, MarkerAccumulator> byId = new TreeMap<>();
        for (List<FeatureMarker> markers : markerLists) {
            for (FeatureMarker marker : markers) {
                byId.computeIfAbsent(marker.id(), ignored -> new MarkerAccumulator())
                        .accept(marker);
            }
        }
        return byId.entrySet().stream()
                .map(entry -> entry.getValue().snapshot(entry.getKey()))
                .toList();
    }

    /**
     * Merges markers that share one id. Counts are summed with addExact, evidence is combined as a
     * sorted set without duplicates, and truncation is kept if any input was truncated.
     */
    private static final class MarkerAccumulator {
        private long occurrenceCount;
        private final TreeSet<String> evidence = new TreeSet<>();
        private boolean truncated;

        private void accept(FeatureMarker marker) {
            occurrenceCount = Math.addExact(occurrenceCount, marker.occurrenceCount());
            truncated |= marker.evidenceTruncated();
            for (String value : marker.evidence()) {
                evidence.add(value);
                // Evidence past EVIDENCE_LIMIT drops the greatest value in sort order and marks
                // the marker truncated, so the smallest values are the ones kept.
                if (evidence.size() > FeatureMarker.EVIDENCE_LIMIT) {
                    evidence.pollLast();
                    truncated = true;
                }
            }
        }

        private FeatureMarker snapshot(String id) {
            return new FeatureMarker(id, occurrenceCount, List.copyOf(evidence), truncated);
        }
    }

    /**
     * Visitor for the first pass. It routes each entry to the collectors, keeps raw mods.toml and
     * manifest bytes, and counts classes that could not be scanned.
     */
    private static final class CollectedEntries implements JarEntryVisitor {
        private final BytecodeScanner scanner;
        private final BytecodeScanAccumulator bytecode = new BytecodeScanAccumulator();
        private final ContentInventoryCollector content = new ContentInventoryCollector();
        private final LegacyConfigInventoryCollector config =
                new LegacyConfigInventoryCollector();
        private final LegacyFeatureUsageCollector featureUsages = new LegacyFeatureUsageCollector();
        private final PlatformReferenceCollector platformReferences =
                new PlatformReferenceCollector();
        private int unreadableClassCount;
        /**
         * Number of unreadable classes per class-file major version, kept sorted by version.
         */
        private final Map<Integer, Integer> unreadableClassMajorVersions = new TreeMap<>();
        private int unreadablePreviewClassCount;
        private byte[] modsToml;
        private byte[] manifest;

        private CollectedEntries(BytecodeScanner scanner) {
            this.scanner = scanner;
        }

        /**
         * Every non-directory entry is recorded in the content inventory, whether or not its bytes
         * are read.
         */
        @Override public void visitEntry(String entryName, boolean directory) {
            if (!directory) {
                content.accept(entryName);
            }
        }
        /**
         * Bytes are requested for classes, mods.toml, the manifest and any entry the config
         * collector wants.
         */
        @Override public boolean requiresBytes(String entryName) {
            return entryName.endsWith(".class") || "META-INF/mods.toml".equals(entryName)
                    || MANIFEST.equals(entryName) || config.requiresBytes(entryName);
        }
        /**
         * Configuration entries are capped at 1 MiB (1024 × 1024 bytes); other entries get no cap
         * from this visitor.
         */
        @Override public long maxCapturedBytes(String entryName) {
            return config.requiresBytes(entryName)
                    ? 1048576L
                    : Long.MAX_VALUE;
        }

        @Override
        public void visit(String entryName, byte[] contents) throws IOException {
            // The config check sits outside the else-if chain, so one entry can reach both the
            // config collector and one of the branches below.
            if (config.requiresBytes(entryName)) {
                config.accept(entryName, contents);
            }
            if ("META-INF/mods.toml".equals(entryName)) {
                modsToml = contents;
            } else if (MANIFEST.equals(entryName)) {
                manifest = contents;
            } else if (entryName.endsWith(".class")) {
                // Per-class collectors are merged into the shared ones only after the scan
                // succeeds, so a class that fails partway adds no references or feature usages.
                try {
                    LegacyFeatureUsageCollector classFeatures =
                            new LegacyFeatureUsageCollector();
                    PlatformReferenceCollector classPlatforms =
                            new PlatformReferenceCollector();
                    ClassBytecodeScan scan = scanner.scan(entryName, contents, reference -> {
                        classPlatforms.accept(reference);
                        classFeatures.accept(entryName, reference);
                    });
                    bytecode.accept(scan);
                    platformReferences.merge(classPlatforms);
                    featureUsages.merge(classFeatures);
                } catch (BytecodeScanException exception) {
                    // A class that fails the full scan is still counted, and its header is read
                    // separately where possible.
                    unreadableClassCount = Math.incrementExact(unreadableClassCount);
                    retainReadableHeader(entryName, contents);
                }
            }
        }

        /**
         * Records the major version, and whether the class is a preview class, for a class that
         * could not be fully scanned.
         */
        private void retainReadableHeader(String entryName, byte[] contents) {
            try {
                ClassFileHeader header = scanner.readHeader(entryName, contents);
                // Adds one to the count for this major version, starting at 1 for a new version,
                // and addExact stops the count from overflowing.
                unreadableClassMajorVersions.merge(header.majorVersion(), 1,
                        Math::addExact);
                if (header.preview()) {
                    unreadablePreviewClassCount =
                            Math.incrementExact(unreadablePreviewClassCount);
                }
            } catch (BytecodeScanException ignored) {
                // The class is already counted as unreadable; its header is simply not recorded.
            }
        }
    }
}
