/*
 * Holds the database rules keyed by legacy symbol, the adapter bindings and the mod's class names,
 * and answers each rename question the class remapper asks. A rule is usable only when it is
 * RESOLVED and VERIFIED, has a target, uses one of four structural categories and is bound to an
 * adapter known to AdapterCatalog. requireResolved enforces this, and findRule routes through it.
 * Member, call-descriptor, annotation-attribute and invokedynamic queries build on mapClassName
 * and the structural descriptor remap. They throw TransformationException whenever a change would
 * need a recipe the code lacks. The constructor checks bindings and class rules up front.
 */
package dev.raltelor.converter.transformation;

import dev.raltelor.converter.mapping.LegacySymbol;
import dev.raltelor.converter.mapping.MappingCategory;
import dev.raltelor.converter.mapping.MappingConfidence;
import dev.raltelor.converter.mapping.MappingDatabase;
import dev.raltelor.converter.mapping.MappingRule;
import dev.raltelor.converter.mapping.MappingStatus;
import dev.raltelor.converter.mapping.SymbolKind;
import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.logic.LifecycleContractAdapter;
import dev.raltelor.runtime.compat.logic.LifecycleSuiteAdapter;
import dev.raltelor.runtime.compat.logic.PlainBlockArtifactAdapter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.objectweb.asm.Type;

/** Resolves verified mapping rules and their adapter bindings for class transformation. */
public final class MappingResolver {
  /**
   * These are plain startsWith prefixes on internal names, e.g. "java/lang/String" matches
   * "java/". A matching class can never be transformed or produced as output.
   */
  private static final Set<String> PROTECTED_PREFIXES =
      Set.of(
          "net/minecraft/",
          "net/minecraftforge/",
          "cpw/mods/",
          "com/mojang/",
          "java/",
          "javax/",
          "jdk/",
          "sun/",
          "dev/raltelor/runtime/");

  /**
   * The map keeps insertion order and cannot be changed. When two database rules share a legacy
   * symbol, the later one replaces the earlier at put time.
   */
  private final Map<LegacySymbol, MappingRule> explicitRules;
  /**
   * Every key here must have an entry in explicitRules, and every value must be an id that
   * AdapterCatalog finds. The constructor checks both.
   */
  private final Map<LegacySymbol, String> adapterBindings;
  /**
   * These are the internal names of the classes the converted mod declares. Only these may be
   * transformed.
   */
  private final Set<String> modClasses;

  /**
   * The rules map must be built before the bindings are checked, because that check reads
   * explicitRules. Class-rule chains and collisions are rejected last, over the finished map.
   */
  public MappingResolver(
      MappingDatabase database,
      Map<LegacySymbol, String> adapterBindings,
      Set<String> modClasses) {
    Objects.requireNonNull(database, "database");
    this.adapterBindings = Map.copyOf(adapterBindings);
    this.modClasses = Set.copyOf(modClasses);
    LinkedHashMap<LegacySymbol, MappingRule> rules = new LinkedHashMap<>();
    database.rules().forEach(rule -> rules.put(rule.legacy(), rule));
    this.explicitRules = Collections.unmodifiableMap(rules);
    // LegacySymbol.classSymbol is built only for its validation, so a malformed name fails here.
    this.modClasses.forEach(MappingResolver::validateInternalName);
    this.adapterBindings.forEach(
        (symbol, adapter) -> {
          if (!explicitRules.containsKey(symbol)) {
            throw failure("Adapter binding has no exact mapping rule: " + readable(symbol));
          }
          requireExistingAdapter(adapter);
        });
    rejectChainedAndCollidingClassRules();
  }

  /**
   * The prefix set is small and unordered, so anyMatch simply tries each prefix.
   */
  public static boolean isProtectedClass(String internalName) {
    return PROTECTED_PREFIXES.stream().anyMatch(internalName::startsWith);
  }

  /**
   * Example: if mod class a/Foo maps to a/Bar and a/Bar is also a mod class, the last check
   * throws. An identity mapping passes that check.
   */
  public void requireTransformableClass(String internalName) {
    validateInternalName(internalName);
    if (isProtectedClass(internalName) || !modClasses.contains(internalName)) {
      throw failure("Only classes owned by the converted mod may be transformed: " + internalName);
    }
    String target = mapClassName(internalName);
    if (isProtectedClass(target)) {
      throw failure(
          "A mod class declaration cannot target a Minecraft/Forge/platform namespace: " + target);
    }
    if (!target.equals(internalName) && modClasses.contains(target)) {
      throw failure("Class mapping collides with another mod class declaration: " + target);
    }
  }

  /**
   * This accepts a mod class name, or the verified target of a class rule whose source is a mod
   * class.
   */
  public void requireOwnedDeclaration(String internalName) {
    validateInternalName(internalName);
    boolean owned = isOwnedClassName(internalName);
    if (isProtectedClass(internalName) || !owned) {
      throw failure(
          "Only original or verified-remapped mod declarations may enter a later stage: "
              + internalName);
    }
  }

  /**
   * This returns empty only when no rule exists. A rule that exists but is unusable throws
   * instead, so it is never quietly treated as absent.
   */
  public Optional<MappingRule> findRule(LegacySymbol symbol) {
    Objects.requireNonNull(symbol, "symbol");
    if (!explicitRules.containsKey(symbol)) {
      return Optional.empty();
    }
    return Optional.of(requireResolved(symbol));
  }

  /**
   * The rule must pass every listed check, and then have a category among IDENTITY, PURE_RENAME,
   * PACKAGE_MOVE and DESCRIPTOR_CHANGE. Any other rule throws.
   */
  public MappingRule requireResolved(LegacySymbol symbol) {
    MappingRule rule = explicitRules.get(symbol);
    if (rule == null
        || rule.status() != MappingStatus.RESOLVED
        || rule.confidence() != MappingConfidence.VERIFIED
        || rule.target() == null) {
      throw failure("Exact VERIFIED and RESOLVED mapping required: " + readable(symbol));
    }
    if (rule.category() != MappingCategory.IDENTITY
        && rule.category() != MappingCategory.PURE_RENAME
        && rule.category() != MappingCategory.PACKAGE_MOVE
        && rule.category() != MappingCategory.DESCRIPTOR_CHANGE) {
      throw failure(
          "Mapping category has no structural transformation recipe: " + readable(symbol));
    }
    // The result is discarded. The call is made only so that a missing binding or an unknown
    // adapter throws here.
    adapterId(rule);
    return rule;
  }

  public String adapterId(MappingRule rule) {
    String id = adapterBindings.get(rule.legacy());
    if (id == null) {
      throw failure("Mapping has no implemented adapter binding: " + readable(rule.legacy()));
    }
    requireExistingAdapter(id);
    return id;
  }

  /**
   * A class rule stores its new internal name as the target owner. Names without a rule are
   * returned unchanged.
   */
  public String mapClassName(String internalName) {
    validateInternalName(internalName);
    return findRule(LegacySymbol.classSymbol(internalName))
        .map(rule -> rule.target().owner())
        .orElse(internalName);
  }

  /**
   * Static initialisers are never mapped. The name "<init>" selects a constructor symbol. An
   * unruled member of a foreign class whose owner or descriptor would change structurally throws,
   * because such a call is not verified to resolve. A present rule must keep the structural owner
   * and descriptor, keep "<init>" for constructors, or match one of three method adapter recipes.
   */
  public Optional<MappingRule> memberRule(
      String owner, String name, String descriptor, boolean method) {
    if (name.equals("<clinit>")) {
      return Optional.empty();
    }
    LegacySymbol symbol =
        method
            ? (name.equals("<init>")
                ? LegacySymbol.constructor(owner, descriptor)
                : LegacySymbol.method(owner, name, descriptor))
            : LegacySymbol.field(owner, name, descriptor);
    Optional<MappingRule> selected = findRule(symbol);
    String structuralOwner = mapClassName(owner);
    // This uses a fresh transformer with remap().after(), so computing the structural form here
    // logs nothing.
    String structuralDescriptor = new DescriptorTransformer(this).remap(descriptor).after();
    if (selected.isEmpty()
        && !isOwnedClassName(owner)
        && (!owner.equals(structuralOwner) || !descriptor.equals(structuralDescriptor))) {
      throw failure(
          "Unresolved external member: class/descriptor mappings do not verify"
              + " invocation semantics: "
              + readable(symbol));
    }
    if (selected.isPresent()) {
      MappingRule rule = selected.get();
      if (!rule.target().owner().equals(structuralOwner)) {
        throw failure(
            "Member-owner relocation requires a concrete invocation recipe: " + readable(symbol));
      }
      if (!rule.target().descriptor().equals(structuralDescriptor)) {
        // Each recipe needs its adapter id to match and that adapter's own descriptor computation
        // to equal the rule's target descriptor. Field rules never qualify, so a field descriptor
        // change always throws.
        boolean lifecycleRecipe =
            "logic.lifecycle-contracts.v1".equals(adapterId(rule))
                && rule
                    .target()
                    .descriptor()
                    .equals(
                        LifecycleContractAdapter.methodDescriptor(
                            owner, name, descriptor, structuralDescriptor));
        boolean configIdentityRecipe =
            "logic.config-spec-identity.v1".equals(adapterId(rule))
                && rule
                    .target()
                    .descriptor()
                    .equals(
                        LifecycleSuiteAdapter.methodDescriptor(
                            owner, name, descriptor, structuralDescriptor));
        boolean plainBlockRecipe =
            "block.native-registration.v1".equals(adapterId(rule))
                && rule
                    .target()
                    .descriptor()
                    .equals(
                        PlainBlockArtifactAdapter.registryDescriptor(
                            owner, name, descriptor, structuralDescriptor));
        if (!method || (!lifecycleRecipe && !configIdentityRecipe && !plainBlockRecipe)) {
          throw failure(
              "Argument/return/field ABI change requires a concrete adapter recipe: "
                  + readable(symbol));
        }
      }
      if (symbol.kind() == SymbolKind.CONSTRUCTOR && !rule.target().name().equals("<init>")) {
        throw failure("Constructors must preserve <init>: " + readable(symbol));
      }
    }
    return selected;
  }

  /**
   * Because memberRule accepted the rule, its target descriptor differs from the structural remap
   * only under one of the three adapter recipes.
   */
  String callDescriptor(String owner, String name, String descriptor) {
    return memberRule(owner, name, descriptor, true)
        .map(rule -> rule.target().descriptor())
        .orElseGet(() -> new DescriptorTransformer(this).remap(descriptor).after());
  }

  /**
   * An annotation attribute reference carries no descriptor, so this matches METHOD rules by owner
   * and name alone. No match throws only for a foreign owner that a class rule relocates. Several
   * matches, or one whose descriptor has parameters, count as ambiguous. A single "()…" match is
   * then checked by memberRule.
   */
  Optional<MappingRule> annotationAttributeRule(String owner, String name) {
    List<LegacySymbol> matches =
        explicitRules.keySet().stream()
            .filter(
                symbol ->
                    symbol.kind() == SymbolKind.METHOD
                        && symbol.owner().equals(owner)
                        && symbol.name().equals(name))
            .toList();
    if (matches.isEmpty()) {
      if (!isOwnedClassName(owner) && !owner.equals(mapClassName(owner))) {
        throw failure(
            "Unresolved external annotation attribute after class relocation: "
                + owner
                + "."
                + name);
      }
      return Optional.empty();
    }
    if (matches.size() != 1 || !matches.get(0).descriptor().startsWith("()")) {
      throw failure("Annotation attribute mapping is ambiguous: " + owner + "." + name);
    }
    return memberRule(owner, name, matches.get(0).descriptor(), true);
  }

  void requireUnchangedInvokeDynamicName(String name, String descriptor) {
    // An invokedynamic descriptor returns the functional interface. A primitive or array return is
    // not Type.OBJECT, so it is left unchecked.
    Type result = Type.getReturnType(descriptor);
    if (result.getSort() != Type.OBJECT) {
      return;
    }
    if (!result.getInternalName().equals(mapClassName(result.getInternalName()))) {
      throw failure(
          "Invokedynamic interface relocation requires a concrete bootstrap/SAM recipe: "
              + descriptor);
    }
    // Every METHOD rule on that interface with this name must be usable, since requireResolved
    // throws otherwise, and must keep the name.
    for (LegacySymbol symbol : explicitRules.keySet()) {
      if (symbol.kind() == SymbolKind.METHOD
          && symbol.owner().equals(result.getInternalName())
          && symbol.name().equals(name)) {
        MappingRule rule = requireResolved(symbol);
        if (!rule.target().name().equals(name)) {
          throw failure(
              "Invokedynamic SAM rename requires a concrete bootstrap recipe: "
                  + readable(symbol));
        }
      }
    }
  }

  /**
   * Class rules without a target, and identity class rules, are skipped. For a→b, a rule moving b
   * elsewhere (b→c) throws, while an identity rule on b is allowed. Two different sources mapping
   * to one target also throw.
   */
  private void rejectChainedAndCollidingClassRules() {
    LinkedHashMap<String, String> targets = new LinkedHashMap<>();
    for (MappingRule rule : explicitRules.values()) {
      if (rule.legacy().kind() != SymbolKind.CLASS
          || rule.target() == null
          || rule.legacy().owner().equals(rule.target().owner())) {
        continue;
      }
      String before = rule.legacy().owner();
      String after = rule.target().owner();
      MappingRule next = explicitRules.get(LegacySymbol.classSymbol(after));
      if (next != null
          && next.target() != null
          && !after.equals(next.target().owner())) {
        throw failure(
            "Chained class rules are forbidden across transformation stages: "
                + before
                + " -> "
                + after);
      }
      String previous = targets.putIfAbsent(after, before);
      if (previous != null && !previous.equals(before)) {
        throw failure(
            "Class mapping collision: " + previous + " and " + before + " -> " + after);
      }
    }
  }

  /**
   * anyMatch is lazy, so requireResolved runs only for a mod-class rule whose target already
   * equals the name. If that rule is unusable, it throws instead of answering false.
   */
  private boolean isOwnedClassName(String name) {
    if (modClasses.contains(name)) {
      return true;
    }
    return explicitRules.values().stream()
        .anyMatch(
            rule ->
                rule.legacy().kind() == SymbolKind.CLASS
                    && modClasses.contains(rule.legacy().owner())
                    && rule.target() != null
                    && rule.target().owner().equals(name)
                    && requireResolved(rule.legacy()).target().owner().equals(name));
  }

  /**
   * The result is the kind, then owner, ".name" and descriptor, e.g. "METHOD a/B.foo()V". The
   * ".name" part is left out when the name is empty.
   */
  static String readable(LegacySymbol symbol) {
    return symbol.kind()
        + " "
        + symbol.owner()
        + (symbol.name().isEmpty() ? "" : "." + symbol.name())
        + symbol.descriptor();
  }

  private static void validateInternalName(String name) {
    LegacySymbol.classSymbol(name);
  }

  /**
   * The same check guards construction-time bindings and each adapterId lookup.
   */
  private static void requireExistingAdapter(String id) {
    if (AdapterCatalog.find(id).isEmpty()) {
      throw failure("Unknown or unimplemented adapter: " + id);
    }
  }

  private static TransformationException failure(String message) {
    return new TransformationException(message);
  }
}
