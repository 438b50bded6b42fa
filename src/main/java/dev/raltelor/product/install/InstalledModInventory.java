/*
 * Builds a checked inventory of the mods directory as it would stand once a batch of validated
 * candidates is applied, and lets a later call confirm that the directory has not changed since.
 * readFuture lists each entry and rehashes managed (excluded) JARs against their expected hashes.
 * Every other JAR is scanned through Collector, its mods.toml identities are matched to its @Mod
 * annotations, and its dependency declarations are gathered. After the scan, candidate versions
 * are added, each dependency is resolved against platform, installed and candidate versions, and
 * the ordering edges are checked for a cycle by a topological count. The returned Snapshot feeds
 * unchanged, which relists the directory and rehashes each JAR.
 */
package dev.raltelor.product.install;

import static dev.raltelor.product.install.StagedArtifactValidator.require;

import dev.raltelor.converter.archive.ArchiveScan;
import dev.raltelor.converter.archive.JarEntryVisitor;
import dev.raltelor.converter.archive.SafeJarReader;
import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.ModDeclaration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** Strictly inventories only already-installed files plus unapplied validated candidates. */
final class InstalledModInventory {
  /**
   * Expected hash of the only nested JAR accepted inside the runtime JAR; it is compared with
   * AddOnlyInstaller.hash of the captured nested bytes.
   */
  private static final String SRG_SHA =
      "f10b366cdc4df20de8a50511f49fded5ea0fe8f7a476ff984a12f65a1602533e";

  /**
   * Maps each inventoried JAR path to its hash, and holds the mod IDs declared by scanned JARs;
   * IDs of excluded JARs and of candidates are not in ids.
   */
  record Snapshot(Map<Path, String> jars, Set<String> ids) {}

  static Snapshot read(Path mods, Set<String> loaded, StagedArtifactValidator.ValidatedCandidate candidate)
      throws Exception {
    // Single-candidate form: no managed exclusions, no removed IDs and no independently updated
    // IDs.
    return readFuture(mods, loaded, java.util.List.of(candidate), Map.of(), Set.of());
  }

  static Snapshot readFuture(Path mods, Set<String> loaded,
      java.util.List<StagedArtifactValidator.ValidatedCandidate> candidates,
      Map<Path, String> excluded, Set<String> removedIds) throws Exception {
    return readFuture(mods, loaded, candidates, excluded, removedIds, Set.of());
  }

  /**
   * Passes are ordered: scan and per-JAR checks, then closure checks once all installed versions
   * are known, then the cycle check, because a dependency may name a JAR listed later in the
   * directory.
   */
  static Snapshot readFuture(Path mods, Set<String> loaded,
      java.util.List<StagedArtifactValidator.ValidatedCandidate> candidates,
      Map<Path, String> excluded, Set<String> removedIds, Set<String> independentUpdateIds)
      throws Exception {
    Map<String, StagedArtifactValidator.ValidatedCandidate> incoming = new TreeMap<>();
    // The three baseline IDs must already be in the loaded set, and later no candidate may reuse a
    // loaded ID.
    require(loaded.containsAll(Set.of("minecraft", "forge", "raltelor_runtime")), "Active pinned runtime baseline is missing");
    for (StagedArtifactValidator.ValidatedCandidate candidate : candidates) {
      // putIfAbsent returns the earlier candidate when two share an ID, so a repeated ID fails
      // here.
      require(incoming.putIfAbsent(candidate.modId(), candidate) == null, "Duplicate batch mod ID");
      require(!loaded.contains(candidate.modId()), "Incoming mod ID is already loaded");
    }
    Map<Path, String> jars = new TreeMap<>();
    Set<String> ids = new HashSet<>();
    // Seeded with the pinned platform versions so dependencies on minecraft or forge resolve in
    // the closure pass without any JAR declaring them.
    Map<String, String> versions =
        new TreeMap<>(java.util.Map.of("minecraft", "1.20.1", "forge", "47.4.23"));
    // Maps mod ID to graph node; installed mods use their JAR path string, so mods sharing one JAR
    // share one node.
    Map<String, String> nodes = new TreeMap<>(java.util.Map.of(
        "minecraft", "platform:minecraft", "forge", "platform:forge"));
    java.util.ArrayList<DependencyDeclaration> requirements = new java.util.ArrayList<>();
    int entries = 0;
    try (DirectoryStream<Path> files = Files.newDirectoryStream(mods)) {
      for (Path path : files) {
        // Counts every entry, JAR or not; the 1025th entry fails.
        require(++entries <= 1024, "Mods directory inventory limit exceeded");
        AddOnlyInstaller.regular(path);
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
          continue;
        }
        // Checked before insertion, so at most 256 JARs are recorded.
        require(jars.size() < 256, "Installed JAR inventory limit exceeded");
        // Managed JARs are only rehashed, not parsed, so they add no IDs, versions or
        // dependencies.
        if (excluded.containsKey(path)) {
          String sha = AddOnlyInstaller.hash(path);
          require(sha.equals(excluded.get(path)), "Managed artifact changed during inventory");
          jars.put(path, sha);
          continue;
        }
        Collector collector = new Collector();
        ArchiveScan scan = new SafeJarReader().scan(path, collector);
        // A truncated special-entry list would hide nested JARs or metadata, so the scan is
        // rejected rather than trusted partially.
        require(!scan.archive().specialEntriesTruncated(), "Installed archive feature inventory is truncated");
        MetadataAnalysis metadata = new ForgeMetadataAnalyzer().analyze(collector.metadata);
        // Metadata must be valid and every finding must carry code LB-M019; any finding with
        // another code rejects the JAR.
        require(
            metadata.valid()
                && metadata.findings().stream().allMatch(finding -> finding.code().equals("LB-M019")),
            "Installed JAR metadata is absent, ambiguous or truncated: " + path.getFileName());
        var summary = metadata.summary();
        // The declared loader must be javafml and its loaderVersion range must contain 47.
        require(
            summary.modLoader().equals("javafml")
                && dev.raltelor.converter.policy.NumericVersionRange.contains(
                    summary.loaderVersion(), "47"),
            "Installed loader is outside verified JavaFML grammar");
        Set<String> declared = new HashSet<>();
        for (ModDeclaration mod : summary.mods()) {
          require(!Set.of("minecraft", "forge").contains(mod.modId()),
              "MANUAL: installed JAR declares a reserved platform mod ID");
          require(!Set.of("minecraft", "forge").contains(mod.modId()), "Installed JAR illegally duplicates a platform mod ID");
          require(mod.version().length() <= 1024 && mod.displayName().length() <= 1024,
              "Installed identity metadata was truncated");
          // Short-circuit order matters: declared.add catches a repeat within this JAR, ids.add a
          // repeat across JARs, and the last test a clash with an incoming candidate.
          require(
              declared.add(mod.modId())
                  && ids.add(mod.modId())
                  && !incoming.containsKey(mod.modId()),
              "Duplicate installed/incoming mod ID: " + mod.modId());
          versions.put(mod.modId(), mod.version());
          // Records which node owns this ID so dependencies on it can become graph edges.
          nodes.put(mod.modId(), path.toString());
          if (mod.modId().equals("raltelor_runtime")) {
            require(mod.version().equals("0.1.1-SNAPSHOT"), "Installed runtime adapter version differs");
          }
        }
        // The set of IDs found on @Mod annotations must equal the TOML IDs exactly; an extra or
        // missing annotation fails.
        require(
            collector.annotated.equals(declared), "Installed @Mod classes and TOML identities differ");
        for (DependencyDeclaration dependency : summary.dependencies()) {
          require(
              requirements.size() < 4096,
              "Installed dependency inventory exceeds its bound");
          requirements.add(dependency);
          // A mandatory dependency on an ID that is being updated independently is refused for
          // manual handling.
          require(
              !dependency.mandatory()
                  || !independentUpdateIds.contains(dependency.modId()),
              "MANUAL: updating/restoring a required installed dependency needs verified pre-discovery recovery");
          // A range passes if empty, if NumericVersionRange supports it, or, for raltelor_runtime
          // only, if it is exactly one of two known strings.
          require(
              dependency.versionRange().isEmpty()
                  || dev.raltelor.converter.policy.NumericVersionRange.isSupported(
                      dependency.versionRange())
                  || dependency.modId().equals("raltelor_runtime")
                      && java.util.Set.of(
                          "[0.1.1-SNAPSHOT]",
                          dev.raltelor.runtime.compat.registry.ModMetadataAdapter
                              .targetRanges("1.16.5", "36.2.42")
                              .get("raltelor_runtime"))
                          .contains(dependency.versionRange()),
              "Unknown installed dependency range grammar");
          // A dependency on an incoming candidate must declare no ordering and, when ranged, its
          // range must contain the candidate's version.
          if (incoming.containsKey(dependency.modId())) {
            StagedArtifactValidator.ValidatedCandidate candidate =
                incoming.get(dependency.modId());
            require(
                dependency.ordering().equals("NONE"),
                "MANUAL: inbound ordering requires a verified dependency-order solver");
            require(
                dependency.versionRange().isEmpty()
                    || dev.raltelor.converter.policy.NumericVersionRange.contains(
                        dependency.versionRange(), candidate.modVersion()),
                "Installed dependency on incoming mod excludes its version or cannot be compared: "
                    + dependency.ownerModId() + " -> " + candidate.modId() + " "
                    + dependency.versionRange() + " (candidate " + candidate.modVersion() + ")");
          }
          // A mandatory dependency on a removed ID is allowed only when a candidate in the batch
          // supplies that ID again.
          require(
              !removedIds.contains(dependency.modId()) || !dependency.mandatory()
                  || incoming.containsKey(dependency.modId()),
              "MANUAL: restoring the previous set would remove a required installed dependency");
          // Platform dependency ranges must contain the pinned versions seeded into versions,
          // 1.20.1 for minecraft and 47.4.23 for forge.
          if (dependency.modId().equals("minecraft") || dependency.modId().equals("forge")) {
            require(
                dev.raltelor.converter.policy.NumericVersionRange.contains(
                    dependency.versionRange(),
                    dependency.modId().equals("minecraft") ? "1.20.1" : "47.4.23"),
                "Installed platform dependency excludes the pinned target");
          }
        }
        // Nested content is accepted only for a JAR declaring exactly raltelor_runtime, with
        // Jar-in-Jar metadata and exactly one nested JAR.
        if (!collector.nested.isEmpty() || collector.jij != null) {
          require(
              declared.equals(java.util.Set.of("raltelor_runtime"))
                  && collector.jij != null && collector.nested.size() == 1,
              "MANUAL: nested dependency closure is not supported for this installed mod");
          Object parsed =
              dev.raltelor.converter.config.BoundedJsonParser.parse(
                  new String(collector.jij, StandardCharsets.UTF_8));
          require(
              parsed instanceof Map<?, ?> root
                  && root.get("jars") instanceof List<?> list && list.size() == 1,
              "Malformed installed runtime Jar-in-Jar metadata");
          // The preceding check already proved these types and a one-element list, so the casts
          // reach that single row.
          Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) parsed).get("jars")).get(0);
          // The row must name the expected group, artifact, version and range, and its path must
          // be the captured nested JAR whose hash equals SRG_SHA.
          require(
              row.get("identifier") instanceof Map<?, ?> identity
                  && "net.minecraftforge".equals(identity.get("group"))
                  && "srgutils".equals(identity.get("artifact"))
                  && row.get("version") instanceof Map<?, ?> version
                  && "0.6.2".equals(version.get("artifactVersion"))
                  && "[0.6.2,0.6.3)".equals(version.get("range"))
                  && collector.nested.containsKey(row.get("path"))
                  && SRG_SHA.equals(collector.nested.get(row.get("path"))),
              "Unverified installed runtime nested dependency");
        }
        // Scanned JARs take the scan's SHA-256, while managed JARs took AddOnlyInstaller.hash
        // above.
        jars.put(path, scan.input().sha256());
      }
    }
    // Every managed path must have been seen during the listing.
    require(jars.keySet().containsAll(excluded.keySet()), "A managed artifact disappeared during inventory");
    // The runtime must come from a scanned JAR; this also guarantees the runtime node used below
    // exists.
    require(ids.contains("raltelor_runtime"), "The matching runtime JAR is absent from mods for the next launch");
    // A removed ID still declared by any scanned JAR would survive the removal, so it is refused.
    for (String removed : removedIds) {
      require(!ids.contains(removed),
          "MANUAL: another installed artifact still owns the ID selected for restoration/removal");
    }
    // Candidates are added only after the scan so they take part in resolution and ordering; their
    // nodes are prefixed with candidate: to stay apart from JAR paths.
    for (StagedArtifactValidator.ValidatedCandidate candidate : candidates) {
      versions.put(candidate.modId(), candidate.modVersion());
      nodes.put(candidate.modId(), "candidate:" + candidate.modId());
    }
    // Each node maps to the nodes that must come after it; every node starts with an empty edge
    // set so isolated nodes are still counted.
    Map<String, java.util.Set<String>> graph = new TreeMap<>();
    nodes.values().forEach(node -> graph.computeIfAbsent(node, key -> new HashSet<>()));
    for (DependencyDeclaration dependency : requirements) {
      String target = versions.get(dependency.modId());
      require(target != null || !dependency.mandatory(),
          "MANUAL: required installed dependency is absent: " + dependency.modId());
      // Only an optional dependency can reach here with no target, and it is skipped.
      if (target == null) continue;
      // The two exact runtime ranges may not be comparable by NumericVersionRange, so they are
      // accepted explicitly when the runtime version matches.
      boolean knownRuntime =
          dependency.modId().equals("raltelor_runtime")
              && target.equals("0.1.1-SNAPSHOT")
              && (dependency.versionRange().equals("[0.1.1-SNAPSHOT]")
                  || dependency.versionRange().equals(
                      dev.raltelor.runtime.compat.registry.ModMetadataAdapter
                          .targetRanges("1.16.5", "36.2.42").get("raltelor_runtime")));
      require(
          dependency.versionRange().isEmpty() || knownRuntime
              || dev.raltelor.converter.policy.NumericVersionRange.contains(dependency.versionRange(), target),
          "MANUAL: installed dependency closure has an incompatible or uncomparable version: "
              + dependency.ownerModId() + " -> " + dependency.modId());
      String ownerNode = nodes.get(dependency.ownerModId());
      String targetNode = nodes.get(dependency.modId());
      // Mods in the same JAR share a node, and a self-edge would make the cycle check fail.
      if (ownerNode.equals(targetNode)) continue;
      // BEFORE adds an edge owner to target, placing the owner first; AFTER reverses it.
      if (dependency.ordering().equals("BEFORE")) graph.get(ownerNode).add(targetNode);
      if (dependency.ordering().equals("AFTER")) graph.get(targetNode).add(ownerNode);
    }
    // Every candidate is ordered after the runtime JAR. The runtime node exists because the check
    // after the scan requires "raltelor_runtime" among the installed IDs.
    for (StagedArtifactValidator.ValidatedCandidate candidate : candidates) {
      graph.get(nodes.get("raltelor_runtime")).add(nodes.get(candidate.modId()));
    }
    Map<String, Integer> indegree = new TreeMap<>();
    graph.keySet().forEach(node -> indegree.put(node, 0));
    // In-degree counts incoming edges; for example, a runtime node with edges to candidate:a and
    // candidate:b gives each of those nodes in-degree 1.
    graph.values().forEach(edges -> edges.forEach(node -> indegree.merge(node, 1, Integer::sum)));
    java.util.ArrayDeque<String> ready = new java.util.ArrayDeque<>();
    indegree.forEach((node, degree) -> { if (degree == 0) ready.add(node); });
    int ordered = 0;
    // Kahn's algorithm: remove a zero in-degree node, count it, and release targets whose
    // in-degree drops to zero.
    while (!ready.isEmpty()) {
      String node = ready.remove();
      ordered++;
      for (String target : graph.get(node)) {
        if (indegree.merge(target, -1, Integer::sum) == 0) ready.add(target);
      }
    }
    // Nodes in a cycle never reach zero; for example, with A to B and B to A, both stay at 1,
    // ordered is 0 and the graph size is 2, so the check fails.
    require(ordered == graph.size(), "MANUAL: installed dependency ordering contains a cycle");
    // Only JAR hashes and installed IDs are returned; versions and the graph are discarded.
    return new Snapshot(Map.copyOf(jars), Set.copyOf(ids));
  }

  /**
   * Relists with the same 1024-entry bound, requires the same JAR path set as the snapshot,
   * including managed JARs, then rehashes each JAR against its recorded value.
   */
  static void unchanged(Path mods, Snapshot before) throws IOException {
    Set<Path> current = new HashSet<>();
    int entries = 0;
    try (DirectoryStream<Path> files = Files.newDirectoryStream(mods)) {
      for (Path path : files) {
        require(++entries <= 1024, "Mods directory changed beyond inventory limit");
        AddOnlyInstaller.regular(path);
        if (path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) current.add(path);
      }
    }
    require(current.equals(before.jars().keySet()), "Installed JAR set changed during preflight");
    for (Map.Entry<Path, String> entry : before.jars().entrySet()) {
      require(AddOnlyInstaller.hash(entry.getKey()).equals(entry.getValue()), "Installed JAR changed during preflight");
    }
  }

  private static final class Collector implements JarEntryVisitor {
    byte[] metadata;
    byte[] jij;
    final Set<String> annotated = new HashSet<>();
    /**
     * Keyed by entry path so Jar-in-Jar rows can be matched by their path field.
     */
    final Map<String, String> nested = new TreeMap<>();

    /**
     * Only these entries need bytes; all other entries are skipped by the visitor.
     */
    @Override public boolean requiresBytes(String name) {
      return name.equals("META-INF/mods.toml") || name.equals("META-INF/jarjar/metadata.json")
          || name.endsWith(".class") || name.endsWith(".jar");
    }

    /**
     * Classes and nested JARs may capture up to 16 MiB, metadata files up to 1 MiB.
     */
    @Override public long maxCapturedBytes(String name) {
      return name.endsWith(".class") || name.endsWith(".jar") ? 16L << 20 : 1L << 20;
    }

    @Override public void visit(String name, byte[] bytes) throws IOException {
      if (name.equals("META-INF/mods.toml")) metadata = bytes;
      else if (name.equals("META-INF/jarjar/metadata.json")) jij = bytes;
      else if (name.endsWith(".jar")) nested.put(name, AddOnlyInstaller.hash(bytes));
      else if (name.endsWith(".class")) {
        ClassReader reader = new ClassReader(bytes);
        // The internal name plus .class must equal the entry path, e.g. a/b/C.class for a/b/C.
        require(name.equals(reader.getClassName() + ".class"), "Installed class name differs from its path");
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
          @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            // Returning null makes ASM skip any annotation other than Forge's @Mod.
            if (!descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) return null;
            return new AnnotationVisitor(Opcodes.ASM9) {
              @Override public void visit(String key, Object value) {
                // Any attribute other than a String value, an ID outside the pattern (a lowercase
                // letter then 1 to 63 of a-z, 0-9 or _, so "ab" passes and "a" fails) or an ID
                // repeated in this JAR throws.
                if (!key.equals("value") || !(value instanceof String id)
                    || !id.matches("^[a-z][a-z0-9_]{1,63}$") || !annotated.add(id)) {
                  throw new IllegalArgumentException("Unknown or duplicate installed @Mod identity");
                }
              }
            };
          }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      }
    }
  }
}
