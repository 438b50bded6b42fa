/*
 * Copies a mod ClassNode into a new ClassNode through ASM's ClassRemapper. Every hook of the
 * Remapper asks MappingResolver for the new name and records only names that actually change in
 * the TransformationLog. Class, method, field and annotation-attribute renames go through the
 * shared add helper. Descriptors and signatures go through one DescriptorTransformer that logs for
 * itself. Record-component and invokedynamic renames are refused by throwing. A MethodRemapper
 * override also writes each call with the resolver's call descriptor, and the finished class name
 * is checked against the protected namespaces.
 */
package dev.raltelor.converter.transformation;

import dev.raltelor.converter.mapping.LegacySymbol;
import dev.raltelor.converter.mapping.MappingRule;

import java.util.Objects;
import java.util.Optional;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;

/** Remaps a mod class through verified mapping rules and logs each actual rename. */
public final class LoggedClassRemapper {
  private LoggedClassRemapper() {}

  /**
   * The source node is only read and a new node is returned. A TransformationException thrown from
   * any hook ends the whole visit, so a partly remapped class is never handed back.
   */
  public static ClassNode remap(ClassNode source, MappingResolver resolver, TransformationLog log) {
    Objects.requireNonNull(source, "source");
    Objects.requireNonNull(resolver, "resolver");
    Objects.requireNonNull(log, "log");
    // This runs before any visiting or logging. It rejects protected or non-mod classes, a mapping
    // that targets a protected name, and a target that collides with another mod class.
    resolver.requireTransformableClass(source.name);
    // This label goes on every log entry for the class, e.g. "a/B (B.java)", or "a/B.class" when
    // the class has no source-file attribute.
    String location =
        source.sourceFile == null
            ? source.name + ".class"
            : source.name + " (" + source.sourceFile + ")";
    // One transformer serves the descriptor and signature hooks for this class, so they all log
    // under the same location.
    DescriptorTransformer descriptors = new DescriptorTransformer(resolver);
    ClassNode output = new ClassNode();
    source.accept(
        new ClassRemapper(
            output,
            new Remapper() {
              @Override
              public String map(String internalName) {
                // This returns the name unchanged when no class rule exists, so an unmapped
                // reference adds nothing to the log.
                String target = resolver.mapClassName(internalName);
                if (!internalName.equals(target)) {
                  // mapClassName already went through findRule, so this lookup fetches the same
                  // usable rule to supply its confidence, evidence and adapter for the entry.
                  MappingRule rule =
                      resolver.requireResolved(LegacySymbol.classSymbol(internalName));
                  add(
                      TransformationLog.Kind.CLASS_REMAP,
                      internalName,
                      target,
                      rule);
                }
                return target;
              }

              @Override
              public String mapMethodName(String owner, String name, String descriptor) {
                // memberRule can throw for an unresolved external member or an unsupported ABI
                // change. An empty result keeps the original name. An identity rule returns its
                // own name without logging.
                return resolver
                    .memberRule(owner, name, descriptor, true)
                    .map(
                        rule -> {
                          if (!name.equals(rule.target().name())) {
                            add(
                                TransformationLog.Kind.METHOD_REMAP,
                                owner + "." + name + descriptor,
                                rule.target().owner()
                                    + "."
                                    + rule.target().name()
                                    + rule.target().descriptor(),
                                rule);
                          }
                          return rule.target().name();
                        })
                    .orElse(name);
              }

              @Override
              public String mapFieldName(String owner, String name, String descriptor) {
                return resolver
                    .memberRule(owner, name, descriptor, false)
                    .map(
                        rule -> {
                          if (!name.equals(rule.target().name())) {
                            add(
                                TransformationLog.Kind.FIELD_REMAP,
                                owner + "." + name + ":" + descriptor,
                                rule.target().owner()
                                    + "."
                                    + rule.target().name()
                                    + ":"
                                    + rule.target().descriptor(),
                                rule);
                          }
                          return rule.target().name();
                        })
                    .orElse(name);
              }

              @Override
              public String mapRecordComponentName(
                  String owner, String name, String descriptor) {
                Optional<MappingRule> field =
                    resolver.memberRule(owner, name, descriptor, false);
                Optional<MappingRule> accessor =
                    resolver.memberRule(owner, name, "()" + descriptor, true);
                if ((field.isPresent() && !name.equals(field.get().target().name()))
                    || (accessor.isPresent()
                        && !name.equals(accessor.get().target().name()))) {
                  throw new TransformationException(
                      "Record component rename requires a complete"
                          + " ObjectMethods/canonical-parameter recipe: "
                          + owner
                          + "."
                          + name);
                }
                return name;
              }

              @Override
              public String mapDesc(String descriptor) {
                // Field and method descriptors share the same logging path, so a relocated type
                // inside either is recorded the same way.
                return descriptors.loggedDescriptor(descriptor, location, log);
              }

              @Override
              public String mapMethodDesc(String descriptor) {
                return descriptors.loggedDescriptor(descriptor, location, log);
              }

              @Override
              public String mapSignature(String signature, boolean typeSignature) {
                return descriptors.loggedSignature(signature, typeSignature, location, log);
              }

              @Override
              public String mapAnnotationAttributeName(String descriptor, String name) {
                // Type.getType turns the annotation descriptor "Lpkg/Ann;" into "pkg/Ann". The
                // entry is logged as METHOD_REMAP with the bare attribute name, because attributes
                // are looked up as annotation methods.
                return resolver
                    .annotationAttributeRule(Type.getType(descriptor).getInternalName(), name)
                    .map(
                        rule -> {
                          if (!name.equals(rule.target().name())) {
                            add(
                                TransformationLog.Kind.METHOD_REMAP,
                                name,
                                rule.target().name(),
                                rule);
                          }
                          return rule.target().name();
                        })
                    .orElse(name);
              }

              @Override
              public String mapInvokeDynamicMethodName(String name, String descriptor) {
                // This throws when the functional interface is relocated or its SAM method
                // renamed. Otherwise the name passes through as it is.
                resolver.requireUnchangedInvokeDynamicName(name, descriptor);
                return name;
              }

              // The evidence list is joined with "; ". When that gives a blank string, a fixed
              // fixture text is logged instead. adapterId throws when the rule has no known
              // adapter binding.
              private void add(
                  TransformationLog.Kind kind,
                  String before,
                  String after,
                  MappingRule rule) {
                log.add(
                    kind,
                    location,
                    before,
                    after,
                    MappingResolver.readable(rule.legacy()),
                    rule.confidence(),
                    String.join("; ", rule.evidence()).isBlank()
                        ? "Explicit verified fixture recipe"
                        : String.join("; ", rule.evidence()),
                    resolver.adapterId(rule));
              }
            }) {
          @Override
          protected MethodVisitor createMethodRemapper(MethodVisitor visitor) {
            return new MethodRemapper(visitor, remapper) {
              @Override
              public void visitMethodInsn(
                  int opcode,
                  String owner,
                  String name,
                  String descriptor,
                  boolean itf) {
                // structural is what plain type remapping gives. target is the rule's own
                // descriptor when a member rule exists. memberRule only lets the two differ under
                // one of three adapter recipes, and that difference is logged as DESCRIPTOR_REMAP.
                String structural = remapper.mapMethodDesc(descriptor);
                String target = resolver.callDescriptor(owner, name, descriptor);
                if (!target.equals(structural)) {
                  MappingRule rule =
                      resolver.memberRule(owner, name, descriptor, true).orElseThrow();
                  log.add(
                      TransformationLog.Kind.DESCRIPTOR_REMAP,
                      location,
                      owner + "." + name + descriptor,
                      rule.target().owner()
                          + "."
                          + rule.target().name()
                          + target,
                      MappingResolver.readable(rule.legacy()),
                      rule.confidence(),
                      String.join("; ", rule.evidence()),
                      resolver.adapterId(rule));
                }
                // The call is emitted with the mapped owner and name but with target, not the
                // structural descriptor, so an adapter recipe's changed signature reaches the
                // bytecode.
                mv.visitMethodInsn(
                    opcode,
                    remapper.mapType(owner),
                    remapper.mapMethodName(owner, name, descriptor),
                    target,
                    itf);
              }
            };
          }
        });
    // The check is repeated on the produced declaration name, after all remapping, so no output
    // class can land in a protected namespace.
    if (MappingResolver.isProtectedClass(output.name)) {
      throw new TransformationException("Protected output class declaration: " + output.name);
    }
    return output;
  }
}
