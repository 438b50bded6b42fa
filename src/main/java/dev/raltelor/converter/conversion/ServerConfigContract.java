/*
 * Decides whether four ASM class nodes make up one fixed mod shape: an entry class, a plain item,
 * a class holding a server config spec, and a hooks class that records server start and stop.
 * inspectGraph first bounds every class and method and forbids branches, handlers and annotations.
 * It then assigns the four roles and matches the entry constructor, the hooks install method and
 * both lifecycle callbacks instruction by instruction. The field names and config defaults it
 * finds go into a Proof record, and toTree renders that record as a nested map. validate strips
 * the install call from a copy of the entry class and hands only entry and item on to
 * LogicProfileShape.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;

/**
 * Static-only checker: the private constructor blocks instances, and every failure is raised
 * through require as a TransformationException.
 */
public final class ServerConfigContract {
  public static final String START = "net/minecraftforge/fml/event/server/FMLServerStartedEvent";
  public static final String STOP = "net/minecraftforge/fml/event/server/FMLServerStoppedEvent";
  public static final String TARGET_START = "net/minecraftforge/event/server/ServerStartedEvent";
  public static final String TARGET_STOP = "net/minecraftforge/event/server/ServerStoppedEvent";
  /**
   * Maps each older FML server event name to its newer event-package name; a legacy item
   * superclass selects the keys and a newer one the values.
   */
  public static final Map<String, String> EVENT_TYPES =
      Map.of(
          START, TARGET_START,
          STOP, TARGET_STOP);
  /**
   * Internal names, used both for owners and inside descriptors built with "L" + name + ";".
   */
  private static final String SPEC = "net/minecraftforge/common/ForgeConfigSpec";
  private static final String CONFIG = "net/minecraftforge/fml/config/ModConfig$Type";
  private static final String LOADING = "net/minecraftforge/fml/ModLoadingContext";
  private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
  private static final String FORGE = "net/minecraftforge/common/MinecraftForge";
  private static final String PRIORITY = "net/minecraftforge/eventbus/api/EventPriority";
  /**
   * Unlike the names above, this is a full type descriptor, because annotation desc strings are
   * compared with it directly.
   */
  private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";

  private ServerConfigContract() {}

  /**
   * Result of a successful inspection: the four role class names, the install and callback method
   * names, the five hooks state field names, and the two config entries with their defaults and
   * integer range.
   */
  public record Proof(
      String entry,
      String item,
      String config,
      String hooks,
      String install,
      String started,
      String stopped,
      String active,
      String enabled,
      String factor,
      String starts,
      String stops,
      String booleanKey,
      boolean booleanDefault,
      String integerKey,
      int integerDefault,
      int minimum,
      int maximum) {

    /**
     * The values fixed by the checks in inspectGraph (SERVER scope, NORMAL priority,
     * receiveCancelled false) appear here as literals. The oracle states mirror the begin and end
     * bytecode: after one start, active is true, enabled and factor hold the config defaults,
     * starts is 1 and stops is 0; after a stop, all three are cleared and both counters are 1.
     * Map.of rejects null values, so every string component must be non-null.
     */
    public Map<String, Object> toTree() {
      return Map.of("schemaVersion", 1, "contract", "server-config-scope-v1",
          "roles", Map.of("entry", entry, "item", item, "config", config, "hooks", hooks),
          "registration", Map.of("method", install, "scope", "SERVER", "physicalSides", "BOTH",
              "path", "<world>/serverconfig/<modId>-server.toml", "sync",
              "NATIVE_CONNECTION_CONFIG_ONLY_NOT_VALIDATED"),
          "lifecycle", Map.of("bus", "FORGE", "priority", "NORMAL", "receiveCancelled", false,
              "readPhase", "SERVER_STARTED_AFTER_CONFIG_LOAD", "clearPhase",
              "SERVER_STOPPED_BEFORE_CONFIG_UNLOAD", "thread",
              "NATIVE_SERVER_THREAD_NO_RESCHEDULING", "started", started, "stopped", stopped),
          "state", Map.of("active", active, "enabled", enabled, "factor", factor, "starts", starts,
              "stops", stops),
          "schema", Map.of("boolean", Map.of("key", booleanKey, "default", booleanDefault),
              "integer", Map.of("key", integerKey, "default", integerDefault, "min", minimum,
                  "max", maximum)),
          "isolatedOracle", Map.of(
              "freshServerStarted", Map.of("active", true, "enabled", booleanDefault,
                  "factor", integerDefault, "starts", 1, "stops", 0),
              "afterNormalStop", Map.of("active", false, "enabled", false, "factor", 0,
                  "starts", 1, "stops", 1),
              "nextWorld", "READ_NEW_LOADED_VALUES_NO_REUSE_OF_SNAPSHOT",
              "qualification", "EXPECTED_NOT_EXECUTED"),
          "excluded", List.of("CONFIG_LOADING_RELOADING_UNLOADING_CALLBACKS", "CLIENT_READS",
              "CUSTOM_SYNC", "GAMEPLAY", "FAILED_START_EQUIVALENCE"), "validation",
          Map.of("runtime", "NOT_RUN", "classesExecuted", false));
    }
  }

  /**
   * Public entry point; helpers shared with ClientConfigContract report failures under their own
   * prefix, so those messages are relabelled here.
   */
  public static Proof inspect(Map<String, ClassNode> nodes) {
    try {
      return inspectGraph(nodes);
    } catch (TransformationException failure) {
      String prefix = "CLIENT_CONFIG_UNSUPPORTED: ";
      // For example, "CLIENT_CONFIG_UNSUPPORTED: Exact code" becomes "SERVER_CONFIG_UNSUPPORTED:
      // Exact code", with the original kept as the cause; any other message is rethrown unchanged.
      if (failure.getMessage() != null && failure.getMessage().startsWith(prefix)) {
        throw new TransformationException(
            "SERVER_CONFIG_UNSUPPORTED: " + failure.getMessage().substring(prefix.length()),
            failure);
      }
      throw failure;
    }
  }

  /**
   * The checks run in a fixed order: bounds on each class, role selection, the entry and item, the
   * config fields, then the hooks bytecode. Each later check relies on names discovered by an
   * earlier one, such as the install method name taken from the constructor call.
   */
  private static Proof inspectGraph(Map<String, ClassNode> nodes) {
    require(nodes != null && nodes.size() == 4, "Exactly four owned classes");
    for (Map.Entry<String, ClassNode> e : nodes.entrySet()) {
      // Lets a running operation be interrupted between classes.
      OperationControl.checkpoint();
      ClassNode n = e.getValue();
      // A map key must equal the class's own internal name, and the name may not be one
      // LegacyReferenceScanner treats as protected.
      require(n != null && e.getKey().equals(n.name) && !LegacyReferenceScanner.isProtectedDefinition(n.name),
          "Owned identity");
      require(n.version == Opcodes.V1_8
              && n.access == Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL + Opcodes.ACC_SUPER
              && n.interfaces.isEmpty(), "Final public Java 8 classes");
      require(n.fields.size() <= 5 && n.methods.size() <= 9, "Member bound");
      HashSet<String> seen = new HashSet<>();
      for (MethodNode m : n.methods) {
        // The name plus descriptor must be unique, so overloads are allowed but duplicates are
        // not. The 128 cap counts the whole InsnList, including labels and line numbers.
        require(seen.add(m.name + m.desc) && m.instructions.size() <= 128, "Method bound");
        require(m.tryCatchBlocks.isEmpty() && m.exceptions.isEmpty()
                && ClientConfigContract.empty(m.visibleAnnotations)
                && ClientConfigContract.empty(m.invisibleAnnotations),
            "No handlers/subscribers");
        for (var iterator = m.instructions.iterator(); iterator.hasNext();) {
          AbstractInsnNode insn = iterator.next();
          // Without jumps or switches every method is straight-line code, so a fixed instruction
          // index always identifies the same effect.
          require(!(insn instanceof JumpInsnNode) && !(insn instanceof TableSwitchInsnNode)
              && !(insn instanceof LookupSwitchInsnNode), "No physical-side guard or hidden flow");
        }
      }
      // The set is reused for field name plus descriptor pairs; clearing it keeps method keys from
      // colliding with field keys.
      seen.clear();
      for (FieldNode f : n.fields) {
        require(seen.add(f.name + f.desc) && ClientConfigContract.empty(f.visibleAnnotations)
                && ClientConfigContract.empty(f.invisibleAnnotations), "Unique plain fields");
      }
    }
    ClassNode entry = ClientConfigContract.one(nodes,
        n -> ClientConfigContract.annotations(n).stream().anyMatch(a -> MOD.equals(a.desc)),
        "entry");
    ClassNode item = ClientConfigContract.one(nodes,
        n -> Set.of("net/minecraft/item/Item", "net/minecraft/world/item/Item")
            .contains(n.superName), "item");
    ClassNode config = ClientConfigContract.one(nodes,
        n -> n.fields.stream().anyMatch(f -> f.desc.equals("L" + SPEC + ";")), "config");
    // The hooks role is whichever class is left once the other three have been picked.
    ClassNode hooks = ClientConfigContract.one(nodes,
        n -> n != entry && n != item && n != config, "hooks");
    require(new HashSet<>(List.of(entry.name, item.name, config.name, hooks.name)).size() == 4,
        "Distinct roles");
    for (ClassNode n : List.of(entry, config, hooks)) {
      require("java/lang/Object".equals(n.superName), "Object helpers only");
    }
    // Since the entry was chosen for carrying Mod, the single annotation allowed here must be that
    // visible Mod annotation.
    require(ClientConfigContract.annotations(entry).size() == 1 && entry.visibleAnnotations != null
        && entry.visibleAnnotations.size() == 1
        && ClientConfigContract.empty(entry.invisibleAnnotations)
        && ClientConfigContract.annotations(item).isEmpty()
        && ClientConfigContract.annotations(config).isEmpty()
        && ClientConfigContract.annotations(hooks).isEmpty(),
        "Only runtime-visible Mod");
    require(entry.fields.size() == 3 && entry.methods.size() == 2,
        "Only native registration and unconditional install");
    MethodNode ctor = ClientConfigContract.method(entry, "<init>", "()V", Opcodes.ACC_PUBLIC);
    List<AbstractInsnNode> ctorCode = ClientConfigContract.code(ctor);
    // Index 6 must be the install call and index 7 the RETURN, so the first six instructions are
    // left for the registration envelope checked below.
    require(ctorCode.size() == 8 && ctorCode.get(6) instanceof MethodInsnNode,
        "Unconditional both-physical-sides registration");
    MethodInsnNode installCall = (MethodInsnNode) ctorCode.get(6);
    // The callee name is copied from the call itself, so any method name passes as long as it is a
    // static, no-argument, void method on hooks.
    ClientConfigContract.same(installCall,
        ClientConfigContract.m(Opcodes.INVOKESTATIC, hooks.name, installCall.name, "()V"));
    ClientConfigContract.same(ctorCode.get(7), ClientConfigContract.op(Opcodes.RETURN));
    require(item.fields.isEmpty() && item.methods.size() == 1
        && ClientConfigContract.code(ClientConfigContract.method(item, "<init>", "()V",
            Opcodes.ACC_PUBLIC)).size() == 8, "Plain item only");
    ClientConfigContract.registrationEnvelope(entry, item, ctorCode);

    // The returned shape names the spec field and the enabled and factor fields, and those names
    // are used for every config check that follows.
    LifecycleProfileShape.ConfigShape cfg = LifecycleProfileShape.validateConfig(config);
    require(cfg.spec().access == Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC + Opcodes.ACC_FINAL,
        "Public final native spec");
    for (FieldNode f : config.fields) {
      if (f != cfg.spec()) {
        require(f.access == Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC + Opcodes.ACC_FINAL,
            "Private native values");
      }
    }
    ClientConfigContract.method(config, "<init>", "()V", Opcodes.ACC_PRIVATE);
    ClientConfigContract.method(config, "<clinit>", "()V", Opcodes.ACC_STATIC);
    ClientConfigContract.method(config, cfg.enabled().name, "()Z",
        Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC);
    ClientConfigContract.method(config, cfg.factor().name, "()I",
        Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC);

    // Nine methods are exactly the constructor, install, the start and stop callbacks, and five
    // getters.
    require(hooks.fields.size() == 5 && hooks.methods.size() == 9,
        "Finite session snapshot/counters only");
    for (FieldNode f : hooks.fields) {
      // A null value means no ConstantValue attribute, so each counter and flag starts at the JVM
      // default of 0 or false.
      require(f.access == Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC && f.value == null,
          "Private zero-initialized observation state");
    }
    ClientConfigContract.exact(
        ClientConfigContract.method(hooks, "<init>", "()V", Opcodes.ACC_PRIVATE),
        ClientConfigContract.v(Opcodes.ALOAD, 0),
        ClientConfigContract.m(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V"),
        ClientConfigContract.op(Opcodes.RETURN));

    // The item superclass chooses the generation: the legacy package pairs with the FML event
    // names and registerConfig(ForgeConfigSpec); otherwise the newer events and IConfigSpec are
    // expected.
    boolean legacy = item.superName.equals("net/minecraft/item/Item");
    String start = legacy ? START : TARGET_START;
    String stop = legacy ? STOP : TARGET_STOP;
    String parameter = legacy ? SPEC : "net/minecraftforge/fml/config/IConfigSpec";
    MethodNode install = ClientConfigContract.method(hooks, installCall.name, "()V",
        Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC);
    List<AbstractInsnNode> installCode = ClientConfigContract.code(install);
    // 17 is 4 instructions for registerConfig, plus 6 for each of the two listeners, plus the
    // final RETURN, so the sections start at indices 0, 4, 10 and 16.
    require(installCode.size() == 17, "SERVER config and exactly two Forge lifecycle listeners");
    ClientConfigContract.same(installCode.get(0), ClientConfigContract.m(Opcodes.INVOKESTATIC, LOADING,
        "get", "()L" + LOADING + ";"));
    ClientConfigContract.same(installCode.get(1), ClientConfigContract.f(Opcodes.GETSTATIC, CONFIG,
        "SERVER", "L" + CONFIG + ";"));
    ClientConfigContract.same(installCode.get(2),
        ClientConfigContract.f(Opcodes.GETSTATIC, config.name, cfg.spec().name, cfg.spec().desc));
    ClientConfigContract.same(installCode.get(3), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, LOADING,
        "registerConfig", "(L" + CONFIG + ";L" + parameter + ";)V"));
    Handle started = listener(installCode, 4, start, hooks.name);
    Handle stopped = listener(installCode, 10, stop, hooks.name);
    ClientConfigContract.same(installCode.get(16), ClientConfigContract.op(Opcodes.RETURN));
    // The same handler for both events would make the start and stop effects impossible to tell
    // apart.
    require(!started.getName().equals(stopped.getName()), "Distinct lifecycle callbacks");
    MethodNode begin = ClientConfigContract.method(hooks, started.getName(), started.getDesc(),
        Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC);
    MethodNode end = ClientConfigContract.method(hooks, stopped.getName(), stopped.getDesc(),
        Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC);
    List<AbstractInsnNode> beginCode = ClientConfigContract.code(begin);
    List<AbstractInsnNode> endCode = ClientConfigContract.code(end);
    require(beginCode.size() == 11 && endCode.size() == 11,
        "Exact read/start and clear/stop effects");
    // The names are read by position first (index 1 stores enabled, 3 factor, 5 active, 6 loads
    // starts, and index 6 of end loads stops); the exact checks below then confirm the full
    // sequences using those names.
    String enabled = state(beginCode.get(1));
    String factor = state(beginCode.get(3));
    String active = state(beginCode.get(5));
    String starts = state(beginCode.get(6));
    String stops = state(endCode.get(6));
    require(new HashSet<>(List.of(enabled, factor, active, starts, stops)).size() == 5,
        "Distinct session fields");
    // There are five fields and five distinct names, so each field matches exactly one name: flags
    // are boolean and the factor and counters are int.
    for (FieldNode f : hooks.fields) {
      require((Set.of(enabled, active).contains(f.name) && f.desc.equals("Z"))
              || (Set.of(factor, starts, stops).contains(f.name) && f.desc.equals("I")),
          "Exact state types");
    }
    // Start reads both config values into the snapshot, sets active, then increments starts by
    // loading it, adding 1 and storing it back.
    ClientConfigContract.exact(begin,
        ClientConfigContract.m(Opcodes.INVOKESTATIC, config.name, cfg.enabled().name, "()Z"),
        ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, enabled, "Z"),
        ClientConfigContract.m(Opcodes.INVOKESTATIC, config.name, cfg.factor().name, "()I"),
        ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, factor, "I"),
        ClientConfigContract.op(Opcodes.ICONST_1),
        ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, active, "Z"),
        ClientConfigContract.f(Opcodes.GETSTATIC, hooks.name, starts, "I"),
        ClientConfigContract.op(Opcodes.ICONST_1), ClientConfigContract.op(Opcodes.IADD),
        ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, starts, "I"),
        ClientConfigContract.op(Opcodes.RETURN));
    // Stop zeroes active, enabled and factor, and increments stops; starts is left untouched.
    ClientConfigContract.exact(end,
        ClientConfigContract.op(Opcodes.ICONST_0),
        ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, active, "Z"),
        ClientConfigContract.op(Opcodes.ICONST_0),
        ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, enabled, "Z"),
        ClientConfigContract.op(Opcodes.ICONST_0),
        ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, factor, "I"),
        ClientConfigContract.f(Opcodes.GETSTATIC, hooks.name, stops, "I"),
        ClientConfigContract.op(Opcodes.ICONST_1), ClientConfigContract.op(Opcodes.IADD),
        ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, stops, "I"),
        ClientConfigContract.op(Opcodes.RETURN));
    // Only no-argument boolean or int methods count; the two callbacks take an event argument and
    // are therefore excluded.
    List<MethodNode> getters = hooks.methods.stream()
        .filter(m -> m.desc.equals("()Z") || m.desc.equals("()I")).toList();
    require(getters.size() == 5, "Five pure observations");
    HashSet<String> observed = new HashSet<>();
    for (MethodNode getter : getters) {
      require(getter.access == Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC
          && ClientConfigContract.code(getter).size() == 2
          && ClientConfigContract.code(getter).get(0) instanceof FieldInsnNode, "Pure observation");
      FieldInsnNode f = (FieldInsnNode) ClientConfigContract.code(getter).get(0);
      require(observed.add(f.name), "Distinct observations");
      // The expected field type is the return descriptor minus "()": for example,
      // "()I".substring(2) is "I".
      ClientConfigContract.exact(getter,
          ClientConfigContract.f(Opcodes.GETSTATIC, hooks.name, f.name,
              getter.desc.substring(2)), ClientConfigContract.op(
          Opcodes.IRETURN));
    }
    // Together with the distinctness check, this makes the getters cover each state field exactly
    // once.
    require(observed.equals(Set.of(enabled, factor, active, starts, stops)),
        "Complete observation set");
    // Schema values are read at fixed positions of the config static initializer: keys at 5 and
    // 10, the boolean default at 6 (true only for ICONST_1), and the integer default, minimum and
    // maximum at 11 to 13.
    List<AbstractInsnNode> init = ClientConfigContract.code(
        ClientConfigContract.method(config, "<clinit>", "()V", Opcodes.ACC_STATIC));
    return new Proof(entry.name, item.name, config.name, hooks.name, install.name, started.getName(),
        stopped.getName(), active, enabled, factor, starts, stops,
        (String) ((LdcInsnNode) init.get(5)).cst, init.get(6).getOpcode() == Opcodes.ICONST_1,
        (String) ((LdcInsnNode) init.get(10)).cst, ClientConfigContract.literal(init.get(11)),
        ClientConfigContract.literal(init.get(12)), ClientConfigContract.literal(init.get(13)));
  }

  /**
   * Returns the name of the field a field instruction touches, and fails for any other instruction
   * kind.
   */
  private static String state(AbstractInsnNode i) {
    require(i instanceof FieldInsnNode, "Explicit state field");
    return ((FieldInsnNode) i).name;
  }

  /**
   * Checks one six-instruction addListener block starting at offset: the Forge bus, NORMAL
   * priority, receiveCancelled false, the event class literal, a Consumer lambda, then the
   * interface call. Returns the lambda's implementation handle.
   */
  private static Handle listener(List<AbstractInsnNode> installCode, int offset, String event,
      String owner) {
    ClientConfigContract.same(installCode.get(offset),
        ClientConfigContract.f(Opcodes.GETSTATIC, FORGE, "EVENT_BUS", "L" + BUS + ";"));
    ClientConfigContract.same(installCode.get(offset + 1),
        ClientConfigContract.f(Opcodes.GETSTATIC, PRIORITY, "NORMAL", "L" + PRIORITY + ";"));
    ClientConfigContract.same(installCode.get(offset + 2), ClientConfigContract.op(Opcodes.ICONST_0));
    ClientConfigContract.same(installCode.get(offset + 3),
        ClientConfigContract.ldc(Type.getObjectType(event)));
    // The lambda must implement Consumer.accept with the erased (Object)V signature, be
    // instantiated for this event type, and point into owner.
    Handle handle = ClientConfigContract.callback(installCode.get(offset + 4),
        "java/util/function/Consumer", "accept", "(Ljava/lang/Object;)V",
        "(L" + event + ";)V", owner);
    ClientConfigContract.same(installCode.get(offset + 5),
        ClientConfigContract.m(Opcodes.INVOKEINTERFACE, BUS, "addListener",
            "(L" + PRIORITY + ";ZLjava/lang/Class;Ljava/util/function/Consumer;)V"));
    return handle;
  }

  /**
   * After inspection, only the entry and item go on to LogicProfileShape, with the hooks install
   * removed from the entry constructor.
   */
  static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
    Proof proof = inspect(nodes);
    ClassNode projected = new ClassNode();
    // accept copies the entry into a fresh node, so trimming leaves the node in the caller's map
    // unchanged.
    nodes.get(proof.entry()).accept(projected);
    MethodNode ctor = ClientConfigContract.method(projected, "<init>", "()V", Opcodes.ACC_PUBLIC);
    // The eight-instruction constructor loses its trailing RETURN and install call, as counted by
    // ClientConfigContract.code, until six remain. A new RETURN is then appended, giving seven.
    while (ClientConfigContract.code(ctor).size() > 6) {
      ctor.instructions.remove(ctor.instructions.getLast());
    }
    ctor.instructions.add(new InsnNode(Opcodes.RETURN));
    return LogicProfileShape.validate(
        Map.of(projected.name, projected, proof.item(), nodes.get(proof.item())), modId, version);
  }

  /**
   * Returns true when EventPriorityContract accepts the lambda details for any of the four server
   * start or stop event names, legacy or target.
   */
  public static boolean accepts(String contract, String name, Type sam, Type instantiated,
      Type factory) {
    return Stream.of(START, STOP, TARGET_START, TARGET_STOP).anyMatch(
        event -> EventPriorityContract.accepts(
            event, contract, name, sam, instantiated, factory));
  }

  /**
   * Every failure carries the SERVER_CONFIG_UNSUPPORTED prefix, matching the messages that inspect
   * relabels.
   */
  private static void require(boolean valid, String reason) {
    if (!valid) {
      throw new TransformationException("SERVER_CONFIG_UNSUPPORTED: " + reason);
    }
  }
}
