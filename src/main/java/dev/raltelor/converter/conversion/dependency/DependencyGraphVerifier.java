package dev.raltelor.converter.conversion.dependency;

import dev.raltelor.converter.metadata.ForgeMetadataAnalyzer;
import dev.raltelor.converter.metadata.MetadataAnalysis;
import dev.raltelor.converter.policy.NumericVersionRange;
import dev.raltelor.converter.report.DependencyDeclaration;
import dev.raltelor.converter.report.ModDeclaration;
import dev.raltelor.runtime.compat.registry.ModMetadataAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads mods.toml into typed mods and checks explicit installations for closure, version ranges
 * and load order, with the same rules InstalledModInventory applies to the installed mods folder.
 */
public final class DependencyGraphVerifier {

  private static final String JAR_VERSION = "${file.jarVersion}";
  /** The runtime's own version is not numeric; only its pinned ranges admit it, matched by text. */
  private static final String RUNTIME = "raltelor_runtime";
  private static final String RUNTIME_VERSION = "0.1.1-SNAPSHOT";

  /** Physical side of one installation. */
  public enum Side { CLIENT, SERVER }
  /** The mods.toml side a dependency applies to. */
  public enum DependencySide { BOTH, CLIENT, SERVER }
  public enum Ordering { NONE, BEFORE, AFTER }

  public record Dependency(String modId, boolean mandatory, String versionRange, Ordering ordering, DependencySide side) {
    public Map<String, Object> toTree() {
      return sorted(Map.of("modId", modId, "mandatory", mandatory, "versionRange", versionRange,
          "ordering", ordering.name(), "side", side.name()));
    }
    boolean appliesTo(Side physical) { return side == DependencySide.BOTH || side.name().equals(physical.name()); }
  }
  public record Mod(String artifactId, String modId, String version, List<Dependency> dependencies) {
    public Mod { dependencies = List.copyOf(dependencies); }
    public Map<String, Object> toTree() {
      return sorted(Map.of("artifactId", artifactId, "modId", modId, "version", version,
          "dependencies", dependencies.stream().map(Dependency::toTree).toList()));
    }
  }
  /** diagnostics holds one "code: message" line per analyzer finding or conversion failure. */
  public record ParsedMetadata(boolean valid, String modLoader, String loaderVersion, List<Mod> mods, List<String> diagnostics) {
    public ParsedMetadata { mods = List.copyOf(mods); diagnostics = List.copyOf(diagnostics); }
  }
  /** Mods the platform itself provides on every side, by mod id. */
  public record Platform(Map<String, String> versions) {
    public static Platform source() { return new Platform(Map.of("minecraft", "1.16.5", "forge", "36.2.42")); }
    /** The target carries the runtime that converted metadata depends on. */
    public static Platform target() {
      return new Platform(Map.of("minecraft", "1.20.1", "forge", "47.4.23", RUNTIME, RUNTIME_VERSION));
    }
  }
  /** installed mods are already present; selected mods are the ones under review. */
  public record Installation(Side side, List<Mod> installed, List<Mod> selected, Platform platform) {
    public Installation { installed = List.copyOf(installed); selected = List.copyOf(selected); }
  }
  /** Fields that do not apply are "", never null. */
  public record Diagnostic(String artifactId, String code, String message, String ownerModId, String dependencyModId,
      String requestedRange, String actualVersion) {
    public Map<String, Object> toTree() {
      return sorted(Map.of("artifactId", artifactId, "code", code, "message", message, "ownerModId", ownerModId,
          "dependencyModId", dependencyModId, "requestedRange", requestedRange, "actualVersion", actualVersion));
    }
  }
  /** loadOrders holds, per installation in the given order, the side and its resolved load order. */
  public record Result(boolean passed, List<Diagnostic> diagnostics, List<Map<String, Object>> loadOrders) {
    public Result { diagnostics = List.copyOf(diagnostics); loadOrders = List.copyOf(loadOrders); }
    public Map<String, Object> toTree() {
      TreeMap<String, Object> tree = new TreeMap<>();
      tree.put("passed", passed); tree.put("diagnostics", diagnostics.stream().map(Diagnostic::toTree).toList());
      tree.put("installations", loadOrders);
      return Collections.unmodifiableMap(tree);
    }
  }

  /** Never throws on bad bytes: every problem becomes a diagnostic and an invalid result. */
  public ParsedMetadata parseMetadata(String artifactId, byte[] modsToml, Optional<String> implementationVersion) {
    MetadataAnalysis analysis = new ForgeMetadataAnalyzer().analyze(modsToml);
    List<String> diagnostics = new ArrayList<>();
    analysis.findings().forEach(finding -> diagnostics.add(finding.code() + ": " + finding.message()));
    boolean valid = analysis.valid();
    List<Mod> mods = new ArrayList<>();
    for (ModDeclaration declaration : analysis.summary().mods()) {
      String version = declaration.version();
      // Forge substitutes only this placeholder, from the jar manifest.
      if (version.equals(JAR_VERSION)) {
        if (implementationVersion.isEmpty()) {
          valid = false;
          diagnostics.add("JAR_VERSION_UNRESOLVED: " + declaration.modId() + " uses " + JAR_VERSION + " without a manifest Implementation-Version");
        } else version = implementationVersion.get();
      }
      List<Dependency> dependencies = new ArrayList<>();
      for (DependencyDeclaration dependency : analysis.summary().dependencies()) {
        if (!dependency.ownerModId().equals(declaration.modId())) continue;
        // The analyzer keeps unknown text (already an error finding); such a row is left out here.
        Optional<Ordering> ordering = constant(Ordering.class, dependency.ordering());
        Optional<DependencySide> side = constant(DependencySide.class, dependency.side());
        if (ordering.isEmpty() || side.isEmpty()) {
          valid = false;
          diagnostics.add("DEPENDENCY_SHAPE: " + declaration.modId() + " -> " + dependency.modId() + " has ordering '"
              + dependency.ordering() + "' and side '" + dependency.side() + "'");
          continue;
        }
        dependencies.add(new Dependency(dependency.modId(), dependency.mandatory(), dependency.versionRange(),
            ordering.get(), side.get()));
      }
      mods.add(new Mod(artifactId, declaration.modId(), version, dependencies));
    }
    return new ParsedMetadata(valid, analysis.summary().modLoader(), analysis.summary().loaderVersion(), mods, diagnostics);
  }

  /**
   * Checks each installation on its own: platform mods, then installed, then selected. Passes only
   * when no diagnostic was recorded.
   */
  public Result verify(List<Installation> installations) {
    List<Diagnostic> diagnostics = new ArrayList<>();
    List<Map<String, Object>> loadOrders = new ArrayList<>();
    for (Installation installation : installations) {
      String side = installation.side().name();
      // Mod id to version, platform first; only installed and selected mods have a declaration.
      TreeMap<String, String> versions = new TreeMap<>(installation.platform().versions());
      TreeMap<String, Mod> mods = new TreeMap<>();
      List<Mod> all = new ArrayList<>(installation.installed()); all.addAll(installation.selected());
      for (Mod mod : all) {
        if (versions.containsKey(mod.modId())) {
          diagnostics.add(new Diagnostic(mod.artifactId(), "DUPLICATE_MOD_ID", side + ": mod id is already provided by "
              + (mods.containsKey(mod.modId()) ? mods.get(mod.modId()).artifactId() : "the platform"),
              mod.modId(), "", "", versions.get(mod.modId())));
          continue;
        }
        versions.put(mod.modId(), mod.version()); mods.put(mod.modId(), mod);
      }
      // An edge A -> B means A loads before B.
      TreeMap<String, TreeSet<String>> graph = new TreeMap<>();
      versions.keySet().forEach(id -> graph.put(id, new TreeSet<>()));
      for (Mod mod : mods.values()) {
        for (Dependency dependency : mod.dependencies()) {
          // A dependency declared for the other physical side is not in force here at all.
          if (!dependency.appliesTo(installation.side())) continue;
          String actual = versions.get(dependency.modId());
          if (actual == null) {
            if (dependency.mandatory()) diagnostics.add(diagnostic(mod, dependency, "MISSING_DEPENDENCY",
                side + ": mandatory dependency is not in the installation", ""));
            continue;
          }
          boolean knownRuntime = dependency.modId().equals(RUNTIME) && actual.equals(RUNTIME_VERSION)
              && (dependency.versionRange().equals("[" + RUNTIME_VERSION + "]") || dependency.versionRange().equals(
                  ModMetadataAdapter.targetRanges("1.16.5", "36.2.42").get(RUNTIME)));
          if (!dependency.versionRange().isEmpty() && !knownRuntime
              && !NumericVersionRange.contains(dependency.versionRange(), actual))
            diagnostics.add(diagnostic(mod, dependency, "VERSION_RANGE",
                side + ": present version is outside the requested range or cannot be compared", actual));
          if (dependency.ordering() == Ordering.BEFORE) graph.get(mod.modId()).add(dependency.modId());
          if (dependency.ordering() == Ordering.AFTER) graph.get(dependency.modId()).add(mod.modId());
        }
      }
      // Kahn's topological sort, as in InstalledModInventory: nodes left over sit on or behind a cycle.
      TreeMap<String, Integer> indegree = new TreeMap<>();
      graph.keySet().forEach(node -> indegree.put(node, 0));
      graph.values().forEach(edges -> edges.forEach(node -> indegree.merge(node, 1, Integer::sum)));
      ArrayDeque<String> ready = new ArrayDeque<>();
      indegree.forEach((node, degree) -> { if (degree == 0) ready.add(node); });
      List<String> order = new ArrayList<>();
      while (!ready.isEmpty()) {
        String node = ready.remove(); order.add(node);
        for (String next : graph.get(node)) if (indegree.merge(next, -1, Integer::sum) == 0) ready.add(next);
      }
      if (order.size() < graph.size()) {
        List<String> blocked = graph.keySet().stream().filter(node -> !order.contains(node)).toList();
        Mod first = mods.get(blocked.get(0));
        diagnostics.add(new Diagnostic(first == null ? "" : first.artifactId(), "ORDER_CYCLE",
            side + ": BEFORE/AFTER ordering has a cycle among " + String.join(", ", blocked), blocked.get(0), "", "", ""));
      }
      loadOrders.add(sorted(Map.of("side", side, "loadOrder", List.copyOf(order), "complete", order.size() == graph.size())));
    }
    return new Result(diagnostics.isEmpty(), diagnostics, loadOrders);
  }

  /** Report maps keep a fixed key order, since the report writer does not sort. */
  private static Map<String, Object> sorted(Map<String, Object> values) {
    return Collections.unmodifiableMap(new TreeMap<>(values));
  }

  private static Diagnostic diagnostic(Mod owner, Dependency dependency, String code, String message, String actual) {
    return new Diagnostic(owner.artifactId(), code, message, owner.modId(), dependency.modId(), dependency.versionRange(), actual);
  }

  private static <E extends Enum<E>> Optional<E> constant(Class<E> type, String name) {
    return Arrays.stream(type.getEnumConstants()).filter(value -> value.name().equals(name)).findFirst();
  }
}
