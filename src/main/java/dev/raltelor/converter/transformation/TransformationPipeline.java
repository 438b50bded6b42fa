/*
 * Converts a mod's class files into one generated entrypoint class, working only on parsed ASM
 * trees. transform wraps transformChecked so that cancellations and deliberate refusals pass
 * through unchanged, while other runtime or linkage failures become rejections. transformChecked
 * runs fixed steps in order. It scans and validates the inputs and extracts a content plan and
 * bindings. It then finds the annotated entrypoint, remaps every class, lowers them into the
 * entrypoint, transforms descriptors and binds adapters. Finally it writes the class and validates
 * the output. Each step announces an OperationControl stage, and long loops call checkpoint so the
 * run can be stopped. Remapping and later steps append their changes to the shared
 * TransformationLog.
 */
package dev.raltelor.converter.transformation;

import dev.raltelor.converter.conversion.TransformationBindings;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.conversion.extract.StaticContentExtractor;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.mapping.LegacySymbol;
import dev.raltelor.converter.mapping.MappingCategory;
import dev.raltelor.converter.mapping.MappingConfidence;
import dev.raltelor.converter.mapping.MappingDatabase;
import dev.raltelor.converter.mapping.MappingRule;
import dev.raltelor.converter.mapping.MappingStatus;
import dev.raltelor.converter.mapping.TargetSymbol;
import dev.raltelor.converter.mapping.source.MappingInputs;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStage;
import dev.raltelor.converter.operation.OperationStoppedException;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Offline ASM conversion pipeline: scans, validates, remaps and lowers mod bytecode into a single
 * generated entrypoint class, then validates the result, all without loading input classes.
 * Unexpected runtime or linkage failures are reported as rejected bytecode.
 */
public final class TransformationPipeline {

  /**
   * Names of the pipeline steps, from reading input classes to the final class check.
   */
  public static final List<String> STAGES =
      List.of(
          "ClassReader",
          "LegacyReferenceScanner",
          "MappingResolver",
          "ClassRemapper",
          "LegacyApiTransformer",
          "DescriptorTransformer",
          "CompatibilityAdapterTransformer",
          "ClassWriter",
          "CheckClassAdapter");

  /**
   * classes holds the generated class bytes keyed by internal name plus ".class". The two counts
   * describe the scanned input, not the output.
   */
  public record Result(
      ContentPlan plan,
      TransformationBindings bindings,
      Map<String, byte[]> classes,
      int scannedClassCount,
      int scannedReferenceCount) {}

  public Result transform(
      Map<String, byte[]> sourceEntries,
      MappingInputs inputs,
      String modId,
      String version,
      TransformationLog log)
      throws SubsetRejectionException {
    // Stops and refusals are rethrown as they are. Any other RuntimeException or LinkageError from
    // ASM or the validators becomes a TransformationException carrying the original as its cause.
    // SubsetRejectionException propagates unchanged.
    try {
      return transformChecked(sourceEntries, inputs, modId, version, log);
    } catch (OperationStoppedException stopped) {
      throw stopped;
    } catch (TransformationException refused) {
      throw refused;
    } catch (RuntimeException | LinkageError invalid) {
      throw new TransformationException(
          "ASM pipeline rejected malformed or unsupported bytecode: " + invalid.getMessage(),
          invalid);
    }
  }

  private Result transformChecked(
      Map<String, byte[]> sourceEntries,
      MappingInputs inputs,
      String modId,
      String version,
      TransformationLog log)
      throws SubsetRejectionException {
    OperationControl.stage(
        OperationStage.ANALYSIS, "Scanning bytecode references without loading classes");
    // The scan parses every entry into ClassNodes. Those nodes, and the per-class source
    // locations, are reused by the later steps instead of re-reading the bytes.
    LegacyReferenceScanner.ScanResult scan = new LegacyReferenceScanner().scan(sourceEntries);
    OperationControl.stage(OperationStage.BYTECODE_VALIDATION, "Validating original bytecode");
    // Each input class is validated on its own, with a checkpoint before each one so a large mod
    // can be stopped between classes.
    for (byte[] source : sourceEntries.values()) {
      OperationControl.checkpoint();
      BytecodeValidator.validate(source);
    }
    OperationControl.stage(
        OperationStage.SEMANTIC_VALIDATION, "Proving the complete supported registration graph");
    // The whole content plan must be extracted before any rewriting begins, so an unsupported mod
    // is rejected with nothing changed.
    ContentPlan plan = new StaticContentExtractor().extract(sourceEntries, inputs, modId, version);
    TransformationBindings bindings = TransformationBindings.forPlan(plan);
    Map<String, ClassNode> originals = scan.classNodes();
    // The entrypoint is the first class, in the scan map's iteration order, with a runtime-visible
    // annotation of exactly this descriptor. If none has it, conversion stops.
    String oldEntrypoint =
        originals.values().stream()
            .filter(
                node ->
                    node.visibleAnnotations != null
                        && node.visibleAnnotations.stream()
                            .anyMatch(a -> a.desc.equals("Lnet/minecraftforge/fml/common/Mod;")))
            .map(node -> node.name)
            .findFirst()
            .orElseThrow(() -> new TransformationException("No proven mod entrypoint"));
    // For example, modId "example" gives dev/raltelor/generated/example/ConvertedMod.
    String targetEntrypoint = "dev/raltelor/generated/" + modId + "/ConvertedMod";
    // An input class may already use the generated name only if it is itself the entrypoint, in
    // which case the mapping is an identity.
    if (originals.containsKey(targetEntrypoint) && !oldEntrypoint.equals(targetEntrypoint)) {
      throw new TransformationException("Generated entrypoint would collide with an input class");
    }
    LegacySymbol legacy = LegacySymbol.classSymbol(oldEntrypoint);
    // This is the only rule in the mapping database built below. It is IDENTITY when the names
    // already match and PACKAGE_MOVE otherwise.
    MappingRule rule =
        new MappingRule(
            legacy,
            TargetSymbol.classSymbol(targetEntrypoint),
            oldEntrypoint.equals(targetEntrypoint)
                ? MappingCategory.IDENTITY
                : MappingCategory.PACKAGE_MOVE,
            MappingConfidence.VERIFIED,
            MappingStatus.RESOLVED,
            List.of(
                "Own mod entrypoint is fully consumed by the implemented simple-content-v1 bootstrap recipe"));
    OperationControl.stage(
        OperationStage.MAPPING_RESOLUTION, "Resolving verified simple-content rules");
    // The resolver receives that single rule, binds the legacy entrypoint symbol to the id of the
    // simple-content registry binding, and gets the set of input class names.
    MappingResolver resolver =
        new MappingResolver(
            MappingDatabase.builder().add(rule).build(),
            Map.of(legacy, bindings.require("registry.simple-content.v1").id()),
            originals.keySet());
    // Both maps are TreeMaps, so later steps see classes in sorted name order.
    Map<String, ClassNode> remapped = new TreeMap<>();
    Map<String, String> sourceLocations = new TreeMap<>();
    OperationControl.stage(OperationStage.CLASS_REMAP, "Remapping proven mod-owned classes");
    for (ClassNode original : originals.values()) {
      OperationControl.checkpoint();
      ClassNode mapped = LoggedClassRemapper.remap(original, resolver, log);
      // putIfAbsent catches two input classes that map to the same name.
      if (remapped.putIfAbsent(mapped.name, mapped) != null) {
        throw new TransformationException("Class remap collision");
      }
      // The location is looked up under the original name but stored under the mapped name, so
      // later steps can find where a renamed class came from.
      sourceLocations.put(
          mapped.name, scan.classes().get(original.name).location());
    }
    OperationControl.stage(
        OperationStage.API_TRANSFORMATION, "Lowering the proven registration graph");
    // Lowering yields a single ClassNode, the generated entrypoint. Only that node continues to
    // the remaining steps.
    ClassNode lowered =
        new LegacyApiTransformer()
            .transform(remapped, sourceLocations, targetEntrypoint, plan, bindings, log);
    OperationControl.stage(
        OperationStage.DESCRIPTOR_TRANSFORMATION, "Transforming verified descriptors");
    ClassNode described = new DescriptorTransformer(resolver).transform(lowered, log);
    OperationControl.stage(OperationStage.ADAPTER_TRANSFORMATION, "Binding existing compatibility adapters");
    // Adapters are bound on the described node itself. The content resource path follows the
    // pattern META-INF/raltelor/<modId>/content.json.
    new CompatibilityAdapterTransformer()
        .transform(
            described,
            modId,
            "META-INF/raltelor/" + modId + "/content.json",
            sourceLocations.get(targetEntrypoint),
            bindings,
            log);
    // Maxs and frames are recomputed because the earlier steps rewrote the instructions.
    OfflineClassWriter writer =
        new OfflineClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, Map.of());
    described.accept(writer);
    byte[] candidate = writer.toByteArray();
    // The key is the internal name plus ".class", for example
    // dev/raltelor/generated/example/ConvertedMod.class.
    Map<String, byte[]> output = Map.of(described.name + ".class", candidate);
    OperationControl.stage(OperationStage.BYTECODE_VALIDATION, "Validating generated bytecode offline");
    // The written bytes are validated with only the generated class itself supplied as a known
    // class.
    BytecodeValidator.validate(candidate, Map.of(described.name, candidate));
    OperationControl.checkpoint();
    return new Result(plan, bindings, output, originals.size(), scan.references().size());
  }
}
