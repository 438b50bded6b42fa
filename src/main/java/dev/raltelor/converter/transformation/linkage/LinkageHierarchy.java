/*
 * Builds a declaration-level view of the class hierarchy from the owned class nodes, an external
 * API index and JDK class files, then answers the linkage questions a bytecode check asks of it.
 * Declarations are resolved lazily through type(), which validates and caches each one. graph()
 * checks each superclass and interface edge once and remembers the result; the subtype,
 * assignability, method, field and access checks call graph() or type() before they inspect
 * declarations. Sealed JDK parents are known only after platformType has loaded them, and each
 * edge check runs after its parent has been resolved. Every violation throws a
 * TransformationException whose message starts with a code.
 */
package dev.raltelor.converter.transformation.linkage;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.mapping.source.ApiIndex.ApiClass;
import dev.raltelor.converter.mapping.source.ApiIndex.ApiMember;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.TransformationException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

final class LinkageHierarchy {
  /**
   * Caps the resolved cache, the declarationBytes map and each class's method and field lists at
   * 65,536 entries.
   */
  static final int MAX_TYPES = 65_536;
  /**
   * Caps the path stack in walkGraph and the seen sets of the ancestor and field walks.
   */
  static final int MAX_WALK = 8_192;
  /** Sentinel type standing for the null reference. */
  static final Type NULL = Type.getObjectType("null");
  private final ApiIndex external;
  private final Map<String, ApiClass> owned;
  /**
   * Filled by type(); only declarations that passed the name and duplicate-member checks are
   * stored.
   */
  private final Map<String, ApiClass> resolved = new HashMap<>();
  /**
   * Types whose whole ancestry already passed walkGraph, so later graph() calls return at once.
   */
  private final Set<String> graphChecked = new HashSet<>();
  /**
   * Permitted subclasses of sealed JDK types, filled only as platformType loads them.
   */
  private final Map<String, List<String>> platformPermits = new HashMap<>();

  LinkageHierarchy(Map<String, ClassNode> nodes, ApiIndex external) {
    if (external == null) {
      fail("MISSING_API_INDEX", "External declarations are required");
    }
    this.external = external;
    // Keyed by internal name; each method and field is reduced to an ApiMember with just its name,
    // descriptor and access flags.
    owned = new TreeMap<>();
    for (ClassNode node : nodes.values()) {
      owned.put(node.name, new ApiClass(node.name, node.access, node.superName, node.interfaces,
          node.methods.stream().map(m -> new ApiMember(m.name, m.desc, m.access)).toList(),
          node.fields.stream().map(f -> new ApiMember(f.name, f.desc, f.access)).toList()));
    }
  }

  boolean owned(String type) {
    return owned.containsKey(type);
  }

  int resolvedCount() {
    return resolved.size();
  }

  boolean isInterface(String type) {
    return (type(type).access() & Opcodes.ACC_INTERFACE) != 0;
  }

  ApiClass type(String type) {
    OperationControl.checkpoint();
    // Only internal object names pass: array descriptors, dotted binary names, blank strings and
    // null fail before any lookup.
    if (type == null || type.startsWith("[") || type.indexOf('.') >= 0 || type.isBlank()) {
      fail("INVALID_CLASS_NAME", String.valueOf(type));
    }
    ApiClass cached = resolved.get(type);
    if (cached != null) {
      return cached;
    }
    // The limit is checked only on a cache miss, so names already resolved stay readable after the
    // cap is reached.
    if (resolved.size() >= MAX_TYPES) {
      fail("LINKAGE_LIMIT", "Resolved declaration limit");
    }
    // Names with JDK prefixes are read from the running platform; other names prefer an owned
    // declaration over the external index.
    ApiClass value = platform(type) ? platformType(type)
        : owned.getOrDefault(type, external.getClass(type));
    if (value == null) {
      fail("MISSING_CLASS", type);
    }
    // Rejects an index entry stored under a different name than the one it declares.
    if (!type.equals(value.name())) {
      fail("INVALID_API_DECLARATION", type);
    }
    unique(value.methods(), type, "method");
    unique(value.fields(), type, "field");
    resolved.put(type, value);
    return value;
  }

  void graph(String type) {
    walkGraph(type, new HashSet<>(), 0);
  }

  private void walkGraph(String type, Set<String> stack, int depth) {
    OperationControl.checkpoint();
    if (graphChecked.contains(type)) {
      return;
    }
    // Depth counts edges from the first type, so a chain more than 256 supertypes deep fails even
    // when it has no cycle.
    if (depth > 256 || stack.size() >= MAX_WALK) {
      fail("LINKAGE_LIMIT", "Hierarchy depth");
    }
    // The stack holds only the current path and entries are removed on return, so a type reached
    // through two branches, as in an interface diamond, is not reported as a cycle.
    if (!stack.add(type)) {
      fail("HIERARCHY_CYCLE", type);
    }
    ApiClass value = type(type);
    // Only java/lang/Object may lack a superclass.
    if (value.superName() == null) {
      if (!type.equals("java/lang/Object")) {
        fail("INVALID_HIERARCHY", "Missing superclass: " + type);
      }
    } else {
      ApiClass parent = type(value.superName());
      if ((parent.access() & Opcodes.ACC_INTERFACE) != 0) {
        fail("INVALID_HIERARCHY", "Superclass is an interface: " + type);
      }
      if ((parent.access() & Opcodes.ACC_FINAL) != 0) {
        fail("FINAL_SUPERCLASS", type + " extends " + parent.name());
      }
      // Runs after type() has loaded the parent, so platformPermits already holds its permitted
      // list if the parent is sealed.
      checkPlatformSealedEdge(type, parent.name());
      // An interface must name Object as its superclass.
      if ((value.access() & Opcodes.ACC_INTERFACE) != 0
          && !parent.name().equals("java/lang/Object")) {
        fail("INVALID_HIERARCHY", "Interface superclass is not Object: " + type);
      }
      walkGraph(parent.name(), stack, depth + 1);
    }
    Set<String> interfaces = new HashSet<>();
    for (String item : value.interfaces()) {
      // isInterface resolves the item, which also records any sealed permits before the edge check
      // below.
      if (!interfaces.add(item) || !isInterface(item)) {
        fail("INVALID_HIERARCHY", "Invalid/duplicate interface on " + type);
      }
      checkPlatformSealedEdge(type, item);
      walkGraph(item, stack, depth + 1);
    }
    stack.remove(type);
    // A type is marked only after all its supertypes passed; a failure leaves it unmarked.
    graphChecked.add(type);
  }

  private void checkPlatformSealedEdge(String child, String parent) {
    List<String> permits = platformPermits.get(parent);
    if (owned(child) && permits != null && !permits.contains(child)) {
      fail("SEALED_PLATFORM_PARENT", child + " -> " + parent);
    }
  }

  boolean subtype(String child, String parent) {
    // The null sentinel's internal name counts as a subtype of every type.
    if (child.equals("null")) {
      return true;
    }
    graph(child);
    graph(parent);
    // ancestors includes the child itself, so every type is its own subtype.
    for (ApiClass value : ancestors(child)) {
      if (value.name().equals(parent)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Breadth-first over superclass and interface edges, returning each reachable declaration once:
   * the type itself first, then its direct supertypes before their own supertypes.
   */
  List<ApiClass> ancestors(String type) {
    ArrayDeque<String> work = new ArrayDeque<>();
    Set<String> seen = new HashSet<>();
    List<ApiClass> result = new ArrayList<>();
    work.add(type);
    while (!work.isEmpty()) {
      OperationControl.checkpoint();
      String current = work.removeFirst();
      // Duplicates from diamond inheritance are dropped when they are dequeued, not when they are
      // queued.
      if (!seen.add(current)) {
        continue;
      }
      if (seen.size() > MAX_WALK) {
        fail("LINKAGE_LIMIT", "Ancestor traversal");
      }
      ApiClass value = type(current);
      result.add(value);
      if (value.superName() != null) {
        work.add(value.superName());
      }
      work.addAll(value.interfaces());
    }
    return result;
  }

  boolean assignable(Type target, Type source) {
    if (target == null || source == null) {
      // Two missing types are equal; a single missing type is never assignable.
      return target == source;
    }
    // The null sentinel fits any object or array target without resolving that target.
    if (source.equals(NULL) && reference(target)) {
      return true;
    }
    available(target);
    available(source);
    if (target.equals(source)) {
      return true;
    }
    // Primitives are assignable only when equal, which was tested above; no widening is applied.
    if (!reference(target) || !reference(source)) {
      return false;
    }
    if (source.getSort() == Type.ARRAY) {
      if (target.getSort() == Type.ARRAY) {
        return assignable(component(target), component(source));
      }
      // An array is assignable to these three types and to no other class or interface.
      return Set.of("java/lang/Object", "java/lang/Cloneable", "java/io/Serializable")
          .contains(target.getInternalName());
    }
    if (target.getSort() == Type.ARRAY) {
      return false;
    }
    return subtype(source.getInternalName(), target.getInternalName());
  }

  /**
   * Forces graph validation for every object type mentioned, including array elements and method
   * parameter and return types; primitives and void need nothing.
   */
  void available(Type type) {
    if (type.equals(NULL)) {
      return;
    }
    if (type.getSort() == Type.OBJECT) {
      graph(type.getInternalName());
    } else if (type.getSort() == Type.ARRAY) {
      available(type.getElementType());
    } else if (type.getSort() == Type.METHOD) {
      for (Type argument : type.getArgumentTypes()) {
        available(argument);
      }
      available(type.getReturnType());
    }
  }

  void accessibleClass(String owner, String target) {
    if (target.startsWith("[")) {
      accessibleType(owner, Type.getType(target));
      return;
    }
    ApiClass type = type(target);
    graph(target);
    // A non-public class passes only if it is owned and in the caller's package; non-public
    // platform or external classes fail.
    if ((type.access() & Opcodes.ACC_PUBLIC) == 0
        && (!owned(target) || !samePackage(owner, target))) {
      fail("INACCESSIBLE_CLASS", owner + " -> " + target);
    }
  }

  void accessibleType(String owner, Type type) {
    if (type.getSort() == Type.OBJECT) {
      accessibleClass(owner, type.getInternalName());
    } else if (type.getSort() == Type.ARRAY) {
      accessibleType(owner, type.getElementType());
    } else if (type.getSort() == Type.METHOD) {
      for (Type argument : type.getArgumentTypes()) {
        accessibleType(owner, argument);
      }
      accessibleType(owner, type.getReturnType());
    }
  }

  /**
   * Requires both classes to be owned; a package with the same name in external or platform code
   * does not count.
   */
  boolean sameRuntimePackage(String caller, String owner) {
    return owned(caller) && owned(owner) && samePackage(caller, owner);
  }

  static boolean samePackage(String left, String right) {
    return packageName(left).equals(packageName(right));
  }

  private static String packageName(String type) {
    // For example, 'a/b/C' yields 'a/b', and a name without a slash belongs to the unnamed
    // package.
    int index = type.lastIndexOf('/');
    return index < 0 ? "" : type.substring(0, index);
  }

  Member method(String owner, String name, String descriptor) {
    ApiClass value = type(owner);
    graph(owner);
    // Constructors and static initializers are not inherited, so only the named class is searched.
    if (name.equals("<init>") || name.equals("<clinit>")) {
      ApiMember member = declared(value.methods(), name, descriptor);
      if (member == null) {
        fail("MISSING_METHOD", owner + "." + name + descriptor);
      }
      return new Member(value, member);
    }
    if (isInterface(owner)) {
      ApiMember direct = declared(value.methods(), name, descriptor);
      if (direct != null) {
        return new Member(value, direct);
      }
      ApiMember object = declared(type("java/lang/Object").methods(), name, descriptor);
      // An interface sees an Object method only if it is public and not static; the mask tests
      // both bits at once.
      if (object != null && (object.access() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) == Opcodes.ACC_PUBLIC) {
        return new Member(type("java/lang/Object"), object);
      }
    } else {
      ApiClass current = value;
      // Walks the superclasses up to Object; the first declaring class wins, whatever the method's
      // access or abstractness.
      while (current != null) {
        ApiMember direct = declared(current.methods(), name, descriptor);
        if (direct != null) {
          return new Member(current, direct);
        }
        current = current.superName() == null ? null : type(current.superName());
      }
    }
    // Fallback: collects the non-static, non-private methods that matching interface ancestors
    // declare; class entries are skipped.
    List<Member> defaults = new ArrayList<>();
    for (ApiClass item : ancestors(owner)) {
      if ((item.access() & Opcodes.ACC_INTERFACE) == 0) {
        continue;
      }
      ApiMember direct = declared(item.methods(), name, descriptor);
      if (direct != null
          && (direct.access() & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) == 0) {
        defaults.add(new Member(item, direct));
      }
    }
    if (defaults.isEmpty()) {
      fail("MISSING_METHOD", owner + "." + name + descriptor);
    }
    // Only abstract candidates are accepted; a default body fails instead of being chosen.
    for (Member candidate : defaults) {
      if ((candidate.member().access() & Opcodes.ACC_ABSTRACT) == 0) {
        fail("DEFAULT_INTERFACE_DISPATCH_UNSUPPORTED", owner + "." + name + descriptor);
      }
    }
    // Sorting by owner name makes the pick deterministic: if a/A and b/B both declare run()V, a/A
    // is returned.
    defaults.sort(Comparator.comparing(member -> member.owner().name()));
    return defaults.get(0);
  }

  Member field(String owner, String name, String descriptor) {
    graph(owner);
    Member result = field(owner, name, descriptor, new HashSet<>());
    if (result == null) {
      fail("MISSING_FIELD", owner + "." + name + descriptor);
    }
    return result;
  }

  private Member field(String owner, String name, String descriptor, Set<String> seen) {
    OperationControl.checkpoint();
    // The shared seen set searches each supertype at most once, so an interface reached twice does
    // not cause a false ambiguity.
    if (!seen.add(owner)) {
      return null;
    }
    if (seen.size() > MAX_WALK) {
      fail("LINKAGE_LIMIT", "Field resolution");
    }
    ApiClass value = type(owner);
    ApiMember direct = declared(value.fields(), name, descriptor);
    if (direct != null) {
      return new Member(value, direct);
    }
    Member result = null;
    // Superinterfaces are searched before the superclass; hits from two different declaring
    // interfaces fail as ambiguous.
    for (String item : value.interfaces()) {
      Member candidate = field(item, name, descriptor, seen);
      if (candidate != null) {
        if (result != null && !result.owner().name().equals(candidate.owner().name())) {
          fail("AMBIGUOUS_INTERFACE_FIELD", owner + "." + name);
        }
        result = candidate;
      }
    }
    if (result != null) {
      return result;
    }
    return value.superName() == null ? null : field(value.superName(), name, descriptor, seen);
  }

  void accessibleMember(String caller, Member member, Type receiver, boolean instruction) {
    int access = member.member().access();
    String owner = member.owner().name();
    if ((access & Opcodes.ACC_PUBLIC) != 0) {
      return;
    }
    if ((access & Opcodes.ACC_PRIVATE) != 0) {
      if (!caller.equals(owner)) {
        fail("PRIVATE_ACCESS", caller + " -> " + owner + "." + member.member().name());
      }
      return;
    }
    // Package-private and protected members are open to callers in the same owned package.
    if (sameRuntimePackage(caller, owner)) {
      return;
    }
    // Outside the package, only a protected member reached from a subclass passes.
    if ((access & Opcodes.ACC_PROTECTED) == 0 || !subtype(caller, owner)) {
      fail("MEMBER_ACCESS", caller + " -> " + owner + "." + member.member().name());
    }
    // When an instruction uses an instance member, the receiver must be the caller's type or a
    // subtype of it; a missing receiver fails.
    if (instruction && (access & Opcodes.ACC_STATIC) == 0) {
      if (receiver == null || !assignable(Type.getObjectType(caller), receiver)) {
        fail("PROTECTED_RECEIVER", caller + " -> " + owner + "." + member.member().name());
      }
    }
  }

  /**
   * Emits stub class files for every non-platform declaration. Each stub holds only a version 17
   * header with access flags, name, superclass and interfaces, and no members.
   */
  Map<String, byte[]> declarationBytes(boolean external) {
    Map<String, byte[]> result = new TreeMap<>();
    Map<String, ApiClass> all = new TreeMap<>();
    if (external) {
      all.putAll(this.external.classes());
    }
    // Later puts override earlier ones: owned declarations replace resolved ones, which replace
    // external entries with the same name.
    all.putAll(resolved);
    all.putAll(owned);
    if (all.size() > MAX_TYPES) {
      fail("LINKAGE_LIMIT", "Declaration-only hierarchy size");
    }
    for (ApiClass value : all.values()) {
      OperationControl.checkpoint();
      if (platform(value.name())) {
        continue;
      }
      // Flag 0 tells ASM to compute neither frames nor max sizes; a stub has no methods that would
      // need them.
      ClassWriter writer = new ClassWriter(0);
      writer.visit(Opcodes.V17, value.access(), value.name(), null, value.superName(),
          value.interfaces().toArray(String[]::new));
      writer.visitEnd();
      result.put(value.name(), writer.toByteArray());
    }
    return result;
  }

  /**
   * Returns the first member with the exact name and descriptor; unique() ensures that a resolved
   * type has at most one.
   */
  static ApiMember declared(List<ApiMember> members, String name, String descriptor) {
    for (ApiMember member : members) {
      if (member.name().equals(name) && member.descriptor().equals(descriptor)) {
        return member;
      }
    }
    return null;
  }

  static boolean platform(String type) {
    return type.startsWith("java/") || type.startsWith("javax/") || type.startsWith("jdk/")
        || type.startsWith("sun/");
  }

  static boolean reference(Type type) {
    return type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
  }

  /**
   * Drops the descriptor's leading '[', so '[[I' becomes '[I'.
   */
  private static Type component(Type array) {
    return Type.getType(array.getDescriptor().substring(1));
  }

  static void fail(String code, String detail) {
    throw new TransformationException(code + ": " + detail);
  }

  record Member(ApiClass owner, ApiMember member) {}

  private ApiClass platformType(String type) {
    if (type.startsWith("jdk/") || type.startsWith("sun/")) {
      fail("JDK_INTERNAL_API_UNSUPPORTED", type);
    }
    // Platform classes come from the runtime image through the platform class loader; any resource
    // not served over the jrt protocol fails.
    var resource = ClassLoader.getPlatformClassLoader().getResource(type + ".class");
    if (resource == null || !resource.getProtocol().equals("jrt")) {
      fail("MISSING_PLATFORM_CLASS", type);
    }
    String path = resource.getPath();
    // A jrt path has the form /module/package/Class.class, so its first segment names the module,
    // for example java.base.
    int end = path.indexOf('/', 1);
    if (end < 0) {
      fail("UNTRUSTED_PLATFORM_RESOURCE", type);
    }
    String module = path.substring(1, end);
    Module bootModule = ModuleLayer.boot().findModule(module).orElseThrow(
        () -> new TransformationException("Missing boot module for " + type));
    // Only packages that the boot module exports unconditionally are accepted.
    if (!bootModule.isExported(packageName(type).replace('/', '.'))) {
      fail("UNEXPORTED_PLATFORM_PACKAGE", type);
    }
    try (var stream = resource.openStream()) {
      // Reads one byte past the 2 MiB cap (2,097,152 bytes), so an oversized file is detected
      // without reading all of it.
      byte[] bytes = stream.readNBytes((1 << 21) + 1);
      if (bytes.length > 1 << 21) {
        fail("LINKAGE_LIMIT", "Platform class bytes");
      }
      var node = new ClassNode(Opcodes.ASM9);
      // Only the header, members and attributes are needed, so code, debug information and frames
      // are skipped.
      new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
          | ClassReader.SKIP_FRAMES);
      if (!node.name.equals(type)) {
        fail("UNTRUSTED_PLATFORM_RESOURCE", type);
      }
      // Recording the permits here is what lets checkPlatformSealedEdge reject owned subclasses of
      // sealed JDK types.
      if (node.permittedSubclasses != null && !node.permittedSubclasses.isEmpty()) {
        platformPermits.put(type, List.copyOf(node.permittedSubclasses));
      }
      return new ApiClass(node.name, node.access, node.superName, node.interfaces,
          node.methods.stream().map(m -> new ApiMember(m.name, m.desc, m.access)).toList(),
          node.fields.stream().map(f -> new ApiMember(f.name, f.desc, f.access)).toList());
    } catch (IOException error) {
      throw new TransformationException("Cannot read trusted platform declaration: " + type, error);
    }
  }

  private static void unique(List<ApiMember> members, String owner, String kind) {
    if (members.size() > MAX_TYPES) {
      fail("LINKAGE_LIMIT", "Member declaration count");
    }
    Set<String> seen = new HashSet<>();
    for (ApiMember member : members) {
      // The NUL separator keeps a name and a descriptor from running together into the key of a
      // different pair.
      if (!seen.add(member.name() + '\0' + member.descriptor())) {
        fail("DUPLICATE_API_MEMBER", owner + " " + kind);
      }
    }
  }
}
