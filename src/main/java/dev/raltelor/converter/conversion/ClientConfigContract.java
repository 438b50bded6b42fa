/*
 * Checks that exactly four compiled Java 8 classes match one fixed shape of a Forge client-config
 * mod, instruction by instruction, and records the names and values it finds. inspect first bounds
 * every class, then assigns the roles entry, item, config and hooks by what each class contains.
 * It then walks the entry constructor, the registration static initializer, the item constructor
 * and the hooks install, setup and read methods against expected instruction tokens. Comparison
 * goes through code, which drops pseudo-instructions, and through same or exact, which render each
 * instruction with token so it can be compared with strings from the m, f, v, op, type and ldc
 * builders. Any mismatch ends in require throwing TransformationException; on success inspect
 * returns a Proof, and validate uses that proof to send a trimmed entry class and the item to
 * LogicProfileShape.validate.
 */
package dev.raltelor.converter.conversion;

import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Finite client Forge config observation profile. */
public final class ClientConfigContract {
  /**
   * SETUP is the event type the hooks listener must subscribe to and the type accepts passes on;
   * ENV and DIST form the physical-side guard in the entry constructor.
   */
  public static final String SETUP = "net/minecraftforge/fml/event/lifecycle/FMLClientSetupEvent";
  public static final String ENV = "net/minecraftforge/fml/loading/FMLEnvironment";
  public static final String DIST = "net/minecraftforge/api/distmarker/Dist";

  private static final String SPEC = "net/minecraftforge/common/ForgeConfigSpec";
  private static final String CONFIG = "net/minecraftforge/fml/config/ModConfig$Type";
  private static final String LOADING = "net/minecraftforge/fml/ModLoadingContext";
  private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
  private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
  private static final String PRIORITY = "net/minecraftforge/eventbus/api/EventPriority";
  /**
   * A type descriptor compared against AnnotationNode.desc, unlike the internal names above.
   */
  private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
  /**
   * Descriptor of LambdaMetafactory.metafactory; the item supplier and every callback must
   * bootstrap through exactly this method.
   */
  private static final String BSM =
      "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
          + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;"
          + "Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

  private ClientConfigContract() {}

  /**
   * Holds the four role class names, the hooks methods install, setup and read, the three hooks
   * state fields, and the config keys with the boolean default and the integer default, minimum
   * and maximum.
   */
  public record Proof(
      String entry,
      String item,
      String config,
      String hooks,
      String install,
      String setup,
      String read,
      String enabled,
      String factor,
      String loads,
      String booleanKey,
      boolean booleanDefault,
      String integerKey,
      int integerDefault,
      int minimum,
      int maximum) {

    /**
     * Mixes proven names with fixed strings describing the expected startup behaviour; freshClient
     * expects loads to be 1, since read adds one to a field that starts at zero. Map.of throws
     * NullPointerException on any null value.
     */
    public Map<String, Object> toTree() {
      return Map.of(
          "schemaVersion", 1,
          "contract", "client-config-scope-v1",
          "roles", Map.of("entry", entry, "item", item, "config", config, "hooks", hooks),
          "guard", Map.of("physicalDist", "CLIENT", "nonClient", "SKIP_CONFIG_AND_HOOKS"),
          "registration", Map.of(
              "method", install,
              "scope", "CLIENT",
              "sync", false,
              "path", "config/<modId>-client.toml"),
          "read", Map.of(
              "setup", setup,
              "work", read,
              "bus", "MOD",
              "priority", "NORMAL",
              "receiveCancelled", false,
              "phase", "FMLClientSetupEvent",
              "thread", "enqueueWork",
              "reload", "NOT_HANDLED_STARTUP_SNAPSHOT"),
          "schema", Map.of(
              "boolean", Map.of("key", booleanKey, "default", booleanDefault),
              "integer", Map.of(
                  "key", integerKey,
                  "default", integerDefault,
                  "min", minimum,
                  "max", maximum)),
          "isolatedOracle", Map.of(
              "enabledField", enabled,
              "factorField", factor,
              "loadsField", loads,
              "freshClient", Map.of(
                  "enabled", booleanDefault,
                  "factor", integerDefault,
                  "loads", 1),
              "dedicatedServer", "NO_CLIENT_REGISTRATION_OR_READ",
              "qualification", "EXPECTED_NOT_EXECUTED"),
          "runtimeValidation", "NOT_RUN",
          "classesExecuted", false);
    }
  }

  /**
   * The map keys must equal each class's internal name; only a set that passes every check below
   * returns a Proof.
   */
  public static Proof inspect(Map<String, ClassNode> nodes) {
    require(nodes != null && nodes.size() == 4, "Exactly four owned classes");
    for (var nodeEntry : nodes.entrySet()) {
      OperationControl.checkpoint();
      var node = nodeEntry.getValue();
      require(node != null && nodeEntry.getKey().equals(node.name)
          && !LegacyReferenceScanner.isProtectedDefinition(node.name), "Owned identity");
      // Access must equal exactly public, final and super, so any extra flag fails.
      require(node.version == V1_8 && node.access == (ACC_PUBLIC | ACC_FINAL | ACC_SUPER)
          && node.interfaces.isEmpty(), "Final public Java 8 classes");
      require(node.fields.size() <= 3 && node.methods.size() <= 7, "Member bound");
      var seen = new HashSet<String>();
      for (MethodNode methodNode : node.methods) {
        // seen.add is false for a repeated name plus descriptor; instructions.size also counts
        // labels, line numbers and frames toward the 128 limit.
        require(seen.add(methodNode.name + methodNode.desc)
            && methodNode.instructions.size() <= 128, "Method bound");
        // Without handlers, each method runs straight through apart from the single guard jump
        // checked later; with no method annotations, no method can be an annotated subscriber.
        require(methodNode.tryCatchBlocks.isEmpty() && methodNode.exceptions.isEmpty()
            && empty(methodNode.visibleAnnotations)
            && empty(methodNode.invisibleAnnotations), "No handlers or subscriber annotations");
        for (AbstractInsnNode insn : methodNode.instructions) {
          require(!(insn instanceof TableSwitchInsnNode)
              && !(insn instanceof LookupSwitchInsnNode), "No switches");
        }
      }
      seen.clear();
      for (FieldNode field : node.fields) {
        require(seen.add(field.name + field.desc)
            && empty(field.visibleAnnotations)
            && empty(field.invisibleAnnotations), "Plain unique fields");
      }
    }
    // Roles come from content: the Mod annotation in either retention list, an Item superclass
    // under either package, a ForgeConfigSpec field, and whatever class remains. one fails unless
    // exactly one class passes each test.
    var entry = one(nodes, node -> annotations(node).stream().anyMatch(
        annotation -> MOD.equals(annotation.desc)), "entry");
    var item = one(nodes, node -> Set.of("net/minecraft/item/Item",
        "net/minecraft/world/item/Item").contains(node.superName), "item");
    var config = one(nodes, node -> node.fields.stream().anyMatch(
        field -> field.desc.equals("L" + SPEC + ";")), "config");
    // If two earlier roles fell on the same class, two classes remain here and one fails.
    var hooks = one(nodes, node -> node != entry && node != item && node != config, "hooks");
    require(new HashSet<>(List.of(entry.name, item.name, config.name, hooks.name)).size() == 4,
        "Distinct roles");
    for (ClassNode node : List.of(entry, config, hooks)) {
      require("java/lang/Object".equals(node.superName), "Only Object helpers");
    }
    // entry carries exactly one annotation, the runtime-visible Mod; the other three carry none.
    require(annotations(entry).size() == 1 && entry.visibleAnnotations != null
        && entry.visibleAnnotations.size() == 1 && empty(entry.invisibleAnnotations)
        && annotations(item).isEmpty() && annotations(config).isEmpty()
        && annotations(hooks).isEmpty(), "Only runtime-visible Mod");
    require(entry.fields.size() == 3 && entry.methods.size() == 2,
        "Only registration and guarded constructor");
    var ctor = method(entry, "<init>", "()V", ACC_PUBLIC);
    var ctorCode = code(ctor);
    // Real-opcode layout: 0 to 5 are the registration prefix, 6 to 8 compare FMLEnvironment.dist
    // with Dist.CLIENT and jump if they differ, 9 calls the hooks install method, 10 returns.
    require(ctorCode.size() == 11, "Single guarded installation envelope");
    same(ctorCode.get(6), f(GETSTATIC, ENV, "dist", "L" + DIST + ";"));
    same(ctorCode.get(7), f(GETSTATIC, DIST, "CLIENT", "L" + DIST + ";"));
    require(ctorCode.get(8) instanceof JumpInsnNode && ctorCode.get(8).getOpcode() == IF_ACMPNE,
        "Exact physical CLIENT guard");
    var jump = (JumpInsnNode) ctorCode.get(8);
    AbstractInsnNode target = jump.label;
    // The label must lie after the install call, so the jump can only skip forward.
    require(ctor.instructions.indexOf(target) > ctor.instructions.indexOf(ctorCode.get(9)),
        "Forward guard");
    // Pseudo-instructions have negative opcodes; skipping them finds the first instruction run
    // when the guard fails.
    while (target != null && target.getOpcode() < 0) {
      target = target.getNext();
    }
    // On a non-client side the jump lands on the final RETURN, so only the install call is
    // skipped.
    require(target == ctorCode.get(10), "Non-client branch must bypass all config effects");
    require(ctorCode.get(9) instanceof MethodInsnNode, "Owned install call");
    var installCall = (MethodInsnNode) ctorCode.get(9);
    // Only the owner, the static opcode and ()V are fixed; the install name comes from the call
    // and its body is checked later.
    same(installCall, m(INVOKESTATIC, hooks.name, installCall.name, "()V"));
    same(ctorCode.get(10), op(RETURN));
    // Together with the bans on switches and handlers, this leaves the IF_ACMPNE as the only
    // branch in all four classes.
    for (ClassNode node : nodes.values()) {
      for (MethodNode method : node.methods) {
        for (AbstractInsnNode insn : method.instructions) {
          require(!(insn instanceof JumpInsnNode) || (method == ctor && insn == jump),
              "No other hidden control flow");
        }
      }
    }
    require(item.fields.isEmpty() && item.methods.size() == 1
        && code(method(item, "<init>", "()V", ACC_PUBLIC)).size() == 8, "Plain item only");
    registrationEnvelope(entry, item, ctorCode);

    // LifecycleProfileShape.validateConfig supplies the spec, enabled and factor members used
    // below.
    var shape = LifecycleProfileShape.validateConfig(config);
    require(shape.spec().access == (ACC_PUBLIC | ACC_STATIC | ACC_FINAL), "Public final spec");
    for (FieldNode field : config.fields) {
      if (field != shape.spec()) {
        require(field.access == (ACC_PRIVATE | ACC_STATIC | ACC_FINAL), "Private native config values");
      }
    }
    // Return values are ignored; these calls only require each method to exist once with exactly
    // this access.
    method(config, "<init>", "()V", ACC_PRIVATE);
    method(config, "<clinit>", "()V", ACC_STATIC);
    method(config, shape.enabled().name, "()Z", ACC_PUBLIC | ACC_STATIC);
    method(config, shape.factor().name, "()I", ACC_PUBLIC | ACC_STATIC);
    // Seven methods: private constructor, install, setup callback, read callback and three
    // getters.
    require(hooks.fields.size() == 3 && hooks.methods.size() == 7,
        "Finite startup observations");
    for (FieldNode field : hooks.fields) {
      // value == null rules out a ConstantValue attribute, so the fields start at the JVM default
      // of false or zero.
      require(field.access == (ACC_PRIVATE | ACC_STATIC)
          && field.value == null, "Private per-class startup observations");
    }
    exact(method(hooks, "<init>", "()V", ACC_PRIVATE),
        v(ALOAD, 0), m(INVOKESPECIAL, "java/lang/Object", "<init>", "()V"), op(RETURN));
    var install = method(hooks, installCall.name, "()V",
        ACC_PUBLIC | ACC_STATIC);
    var installCode = code(install);
    // Registers the spec as CLIENT, then adds a mod-bus listener with NORMAL priority,
    // receiveCancelled false, the FMLClientSetupEvent class and a Consumer lambda.
    require(installCode.size() == 12,
        "Only CLIENT registration and explicit MOD listener");
    same(installCode.get(0), m(INVOKESTATIC, LOADING, "get", "()L" + LOADING + ";"));
    same(installCode.get(1), f(GETSTATIC, CONFIG, "CLIENT", "L" + CONFIG + ";"));
    same(installCode.get(2), f(GETSTATIC, config.name, shape.spec().name, shape.spec().desc));
    // Under the older Item package registerConfig takes ForgeConfigSpec, otherwise IConfigSpec;
    // the same test picks the RegistryObject package in registrationEnvelope.
    var parameter = item.superName.equals("net/minecraft/item/Item")
        ? SPEC : "net/minecraftforge/fml/config/IConfigSpec";
    same(installCode.get(3), m(INVOKEVIRTUAL, LOADING, "registerConfig",
        "(L" + CONFIG + ";L" + parameter + ";)V"));
    same(installCode.get(4), m(INVOKESTATIC, CONTEXT, "get", "()L" + CONTEXT + ";"));
    same(installCode.get(5), m(INVOKEVIRTUAL, CONTEXT, "getModEventBus", "()L" + BUS + ";"));
    same(installCode.get(6), f(GETSTATIC, PRIORITY, "NORMAL", "L" + PRIORITY + ";"));
    same(installCode.get(7), op(ICONST_0));
    same(installCode.get(8), ldc(Type.getObjectType(SETUP)));
    // The returned handle names the static method the Consumer calls, which is then checked as the
    // setup handler.
    var setup = callback(installCode.get(9), "java/util/function/Consumer", "accept",
        "(Ljava/lang/Object;)V", "(L" + SETUP + ";)V", hooks.name);
    same(installCode.get(10), m(INVOKEINTERFACE, BUS, "addListener",
        "(L" + PRIORITY + ";ZLjava/lang/Class;Ljava/util/function/Consumer;)V"));
    same(installCode.get(11), op(RETURN));
    var setupCode = code(method(hooks, setup.getName(), setup.getDesc(),
        ACC_PRIVATE | ACC_STATIC));
    // The handler loads the event, wraps read in a Runnable lambda, passes it to enqueueWork and
    // pops the returned CompletableFuture.
    require(setupCode.size() == 5, "Enqueued read only");
    same(setupCode.get(0), v(ALOAD, 0));
    var read = callback(setupCode.get(1), "java/lang/Runnable", "run", "()V",
        "()V", hooks.name);
    same(setupCode.get(2), m(INVOKEVIRTUAL, SETUP, "enqueueWork",
        "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;"));
    same(setupCode.get(3), op(POP));
    same(setupCode.get(4), op(RETURN));
    var readCode = code(method(hooks, read.getName(), "()V",
        ACC_PRIVATE | ACC_STATIC));
    require(readCode.size() == 9, "Only config read and count");
    // The field names are read from their positions first because the exact check below needs them
    // as expected values.
    require(readCode.get(1) instanceof FieldInsnNode
        && readCode.get(3) instanceof FieldInsnNode
        && readCode.get(4) instanceof FieldInsnNode, "Owned state");
    var enabled = ((FieldInsnNode) readCode.get(1)).name;
    var factor = ((FieldInsnNode) readCode.get(3)).name;
    var loads = ((FieldInsnNode) readCode.get(4)).name;
    require(new HashSet<>(List.of(enabled, factor, loads)).size() == 3,
        "Distinct observation fields");
    // Fields are unique by name plus descriptor and each name fixes its type, so the three fields
    // map one-to-one onto the three names.
    require(hooks.fields.stream().allMatch(field ->
        field.name.equals(enabled) && field.desc.equals("Z")
            || Set.of(factor, loads).contains(field.name) && field.desc.equals("I")),
        "Exactly typed state");
    // The ()V descriptor matches the Runnable instantiated type that callback required.
    exact(method(hooks, read.getName(), "()V", ACC_PRIVATE | ACC_STATIC),
        m(INVOKESTATIC, config.name, shape.enabled().name, "()Z"),
        f(PUTSTATIC, hooks.name, enabled, "Z"),
        m(INVOKESTATIC, config.name, shape.factor().name, "()I"),
        f(PUTSTATIC, hooks.name, factor, "I"),
        f(GETSTATIC, hooks.name, loads, "I"),
        op(ICONST_1), op(IADD),
        f(PUTSTATIC, hooks.name, loads, "I"),
        op(RETURN));
    // install, setup, read and the constructor all return void, so this descriptor filter can only
    // pick getters.
    var getters = hooks.methods.stream().filter(method ->
        method.desc.equals("()Z") || method.desc.equals("()I")).toList();
    require(getters.size() == 3, "Three read-only observations");
    var observed = new HashSet<String>();
    for (MethodNode getter : getters) {
      require(getter.access == (ACC_PUBLIC | ACC_STATIC) && code(getter).size() == 2
          && code(getter).get(0) instanceof FieldInsnNode,
          "Pure getter");
      var getterField = (FieldInsnNode) code(getter).get(0);
      require(observed.add(getterField.name), "No duplicate observation");
      // substring(2) drops "()" to leave Z or I; IRETURN serves both boolean and int.
      exact(getter, f(GETSTATIC, hooks.name, getterField.name,
          getter.desc.substring(2)), op(IRETURN));
    }
    require(observed.equals(Set.of(enabled, factor, loads)), "Complete observations");

    // Indexes into the real opcodes of the config static initializer: 5 and 10 are cast to
    // LdcInsnNode for the String keys, ICONST_1 at 6 means a true default and anything else false,
    // and 11 to 13 go through literal for default, minimum and maximum.
    var init = code(method(config, "<clinit>", "()V", ACC_STATIC));
    return new Proof(entry.name, item.name, config.name, hooks.name, install.name,
        setup.getName(), read.getName(), enabled, factor, loads,
        (String) ((LdcInsnNode) init.get(5)).cst, init.get(6).getOpcode() == ICONST_1,
        (String) ((LdcInsnNode) init.get(10)).cst, literal(init.get(11)),
        literal(init.get(12)), literal(init.get(13)));
  }

  /**
   * Checks the entry fields, the entry static initializer, constructor instructions 0 to 5 and the
   * item constructor.
   */
  static void registrationEnvelope(
      ClassNode entry, ClassNode item, List<AbstractInsnNode> ctorCode) {
    var deferred = "net/minecraftforge/registries/DeferredRegister";
    var registry = "net/minecraftforge/registries/IForgeRegistry";
    // The older Item package pairs with the fml RegistryObject, the newer one with the registries
    // package.
    var object = item.superName.equals("net/minecraft/item/Item")
        ? "net/minecraftforge/fml/RegistryObject"
        : "net/minecraftforge/registries/RegistryObject";
    // Three fields with one unique match per type leaves exactly one field of each type.
    var register = fieldOf(entry, "L" + deferred + ";");
    var token = fieldOf(entry, "L" + object + ";");
    var identity = fieldOf(entry, "Ljava/lang/String;");
    for (FieldNode field : entry.fields) {
      require(field.access == (ACC_PUBLIC | ACC_STATIC | ACC_FINAL), "Final public registration fields");
    }
    // The identity must be a String constant so ldc(identity.value) below can compare it with the
    // exact text the static initializer pushes.
    require(register.value == null && token.value == null
        && identity.value instanceof String, "Literal mod identity, native registry fields");
    var init = code(method(entry, "<clinit>", "()V", ACC_STATIC));
    // Creates the ITEMS DeferredRegister for the mod identity, stores and reloads it, registers a
    // literal name with an item supplier, stores the RegistryObject and returns.
    require(init.size() == 10, "No early initialization effects");
    same(init.get(0), f(GETSTATIC, "net/minecraftforge/registries/ForgeRegistries",
        "ITEMS", "L" + registry + ";"));
    same(init.get(1), ldc(identity.value));
    same(init.get(2), m(INVOKESTATIC, deferred, "create",
        "(L" + registry + ";Ljava/lang/String;)L" + deferred + ";"));
    same(init.get(3), f(PUTSTATIC, entry.name, register.name, register.desc));
    same(init.get(4), f(GETSTATIC, entry.name, register.name, register.desc));
    require(init.get(5) instanceof LdcInsnNode ldcNode
        && ldcNode.cst instanceof String, "Literal registry name");
    require(init.get(6) instanceof InvokeDynamicInsnNode, "Exact item supplier");
    var indy = (InvokeDynamicInsnNode) init.get(6);
    // The supplier must be a non-capturing Supplier.get whose implementation calls the item's
    // no-argument constructor, erased to ()Object and instantiated as returning the Item
    // superclass; Arrays.equals compares the Type and Handle arguments by value.
    require(indy.name.equals("get") && indy.desc.equals("()Ljava/util/function/Supplier;")
        && indy.bsm.equals(new Handle(H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory",
        "metafactory", BSM, false))
        && Arrays.equals(indy.bsmArgs, new Object[]{Type.getMethodType("()Ljava/lang/Object;"),
        new Handle(H_NEWINVOKESPECIAL, item.name, "<init>", "()V", false),
        Type.getMethodType("()L" + item.superName + ";")}), "Native item-only supplier");
    same(init.get(7), m(INVOKEVIRTUAL, deferred, "register",
        "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + object + ";"));
    same(init.get(8), f(PUTSTATIC, entry.name, token.name, token.desc));
    same(init.get(9), op(RETURN));

    // The super call, then registration of the DeferredRegister on the mod event bus, all before
    // the client guard at index 6.
    String[] prefix = {
        v(ALOAD, 0),
        m(INVOKESPECIAL, "java/lang/Object", "<init>", "()V"),
        f(GETSTATIC, entry.name, register.name, register.desc),
        m(INVOKESTATIC, CONTEXT, "get", "()L" + CONTEXT + ";"),
        m(INVOKEVIRTUAL, CONTEXT, "getModEventBus", "()L" + BUS + ";"),
        m(INVOKEVIRTUAL, deferred, "register", "(L" + BUS + ";)V")};
    for (int index = 0; index < prefix.length; index++) {
      same(ctorCode.get(index), prefix[index]);
    }

    var itemCode = code(method(item, "<init>", "()V", ACC_PUBLIC));
    var properties = item.superName + "$Properties";
    same(itemCode.get(0), v(ALOAD, 0));
    same(itemCode.get(1), type(NEW, properties));
    same(itemCode.get(2), op(DUP));
    same(itemCode.get(3), m(INVOKESPECIAL, properties, "<init>", "()V"));
    // The stack size must be one of the forms literal decodes and lie from 1 to 64.
    var stack = literal(itemCode.get(4));
    require(stack >= 1 && stack <= 64, "Finite stack size");
    require(itemCode.get(5) instanceof MethodInsnNode, "Native item property, not owned config effects");
    var property = (MethodInsnNode) itemCode.get(5);
    // The property method name comes from the call; only an int-to-Properties method on Properties
    // is required.
    same(property, m(INVOKEVIRTUAL, properties, property.name,
        "(I)L" + properties + ";"));
    same(itemCode.get(6), m(INVOKESPECIAL, item.superName, "<init>",
        "(L" + properties + ";)V"));
    same(itemCode.get(7), op(RETURN));
  }

  /**
   * Runs inspect, then hands a copy of the entry, trimmed to its registration, plus the original
   * item to LogicProfileShape.validate with modId and version.
   */
  static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
    var proof = inspect(nodes);
    var projected = new ClassNode();
    // accept replays the entry into a fresh node, so the trimming below leaves the caller's class
    // unchanged.
    nodes.get(proof.entry()).accept(projected);
    var ctor = method(projected, "<init>", "()V", ACC_PUBLIC);
    // inspect fixed 11 real instructions, so this removes the two GETSTATICs, the jump, the
    // install call and RETURN, plus any pseudo-nodes among them.
    while (code(ctor).size() > 6) {
      ctor.instructions.remove(ctor.instructions.getLast());
    }
    // The trimmed constructor would otherwise end just after the DeferredRegister registration
    // call, with no return.
    ctor.instructions.add(new InsnNode(RETURN));
    return LogicProfileShape.validate(Map.of(
        projected.name, projected,
        proof.item(), nodes.get(proof.item())), modId, version);
  }

  /**
   * Passes SETUP as the event type and leaves every rule to EventPriorityContract.accepts.
   */
  public static boolean accepts(
      String contract, String name, Type sam, Type instantiated, Type factory) {
    return EventPriorityContract.accepts(SETUP, contract, name, sam, instantiated, factory);
  }

  static int literal(AbstractInsnNode insn) {
    var opcode = insn.getOpcode();
    // ICONST_M1 through ICONST_5 are consecutive opcodes, so ICONST_M1 gives -1 and ICONST_5 gives
    // 5.
    if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5) {
      return opcode - Opcodes.ICONST_0;
    }
    if (insn instanceof IntInsnNode intNode
        && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH)) {
      return intNode.operand;
    }
    if (insn instanceof LdcInsnNode ldcNode && ldcNode.cst instanceof Integer value) {
      return value;
    }
    throw new TransformationException("CLIENT_CONFIG_UNSUPPORTED: integer literal required");
  }

  /**
   * Checks a non-capturing LambdaMetafactory lambda and returns its implementation handle, which
   * the caller uses to find the static method behind it.
   */
  static Handle callback(AbstractInsnNode insn, String contract, String name, String sam,
      String instantiated, String owner) {
    require(insn instanceof InvokeDynamicInsnNode, "Explicit lambda required");
    var indy = (InvokeDynamicInsnNode) insn;
    // A ()L<contract>; call-site descriptor takes no arguments, so nothing is captured; bsmArgs
    // hold the erased SAM type, the implementation handle and the instantiated type, in that
    // order.
    require(indy.name.equals(name) && indy.desc.equals("()L" + contract + ";")
        && indy.bsm.equals(new Handle(H_INVOKESTATIC,
        "java/lang/invoke/LambdaMetafactory", "metafactory", BSM, false))
        && indy.bsmArgs.length == 3 && Type.getMethodType(sam).equals(indy.bsmArgs[0])
        && Type.getMethodType(instantiated).equals(indy.bsmArgs[2])
        && indy.bsmArgs[1] instanceof Handle, "Exact zero-capture metafactory");
    var handle = (Handle) indy.bsmArgs[1];
    // The implementation must be a static method of owner whose descriptor equals the instantiated
    // type.
    require(handle.getTag() == H_INVOKESTATIC && !handle.isInterface()
        && handle.getOwner().equals(owner) && handle.getDesc().equals(instantiated),
        "Owned static callback");
    return handle;
  }

  static ClassNode one(Map<String, ClassNode> nodes, Predicate<ClassNode> match, String role) {
    var values = nodes.values().stream().filter(match).toList();
    require(values.size() == 1, "Unique " + role);
    return values.get(0);
  }

  static FieldNode fieldOf(ClassNode n, String desc) {
    var fields = n.fields.stream().filter(field -> field.desc.equals(desc)).toList();
    require(fields.size() == 1, "Unique state " + desc);
    return fields.get(0);
  }

  /**
   * Access is compared for equality rather than masked, so an extra flag fails just as a missing
   * one does.
   */
  static MethodNode method(ClassNode n, String name, String desc, int access) {
    var found = n.methods.stream()
        .filter(candidate -> candidate.name.equals(name) && candidate.desc.equals(desc))
        .toList();
    require(found.size() == 1 && found.get(0).access == access,
        "Exact method " + n.name + "." + name + desc);
    return found.get(0);
  }

  static List<AnnotationNode> annotations(ClassNode n) {
    var result = new ArrayList<AnnotationNode>();
    if (n.visibleAnnotations != null) {
      result.addAll(n.visibleAnnotations);
    }
    if (n.invisibleAnnotations != null) {
      result.addAll(n.invisibleAnnotations);
    }
    return result;
  }

  static boolean empty(List<?> list) {
    return list == null || list.isEmpty();
  }

  /**
   * Labels, line numbers and frames report opcode -1, so indexes into this list ignore the debug
   * layout.
   */
  static List<AbstractInsnNode> code(MethodNode method) {
    var out = new ArrayList<AbstractInsnNode>();
    for (AbstractInsnNode insn : method.instructions) {
      if (insn.getOpcode() >= 0) {
        out.add(insn);
      }
    }
    return out;
  }

  /**
   * Fails on any extra or missing instruction before comparing them in order.
   */
  static void exact(MethodNode method, String... expected) {
    var codeNodes = code(method);
    require(codeNodes.size() == expected.length, "Unexpected effects in " + method.name);
    for (int index = 0; index < expected.length; index++) {
      same(codeNodes.get(index), expected[index]);
    }
  }

  static void same(AbstractInsnNode node, String expected) {
    require(token(node).equals(expected), "Effect mismatch: " + token(node) + " != " + expected);
  }

  private static String token(AbstractInsnNode i) {
    // A call whose interface flag disagrees with its opcode gets a suffix, so it never matches a
    // token built by m.
    if (i instanceof MethodInsnNode mi) {
      return m(mi.getOpcode(), mi.owner, mi.name, mi.desc)
          + (mi.itf == (mi.getOpcode() == INVOKEINTERFACE) ? "" : " INVALID_ITF");
    }
    if (i instanceof FieldInsnNode fi) {
      return f(fi.getOpcode(), fi.owner, fi.name, fi.desc);
    }
    if (i instanceof VarInsnNode vi) {
      return v(vi.getOpcode(), vi.var);
    }
    if (i instanceof LdcInsnNode li) {
      return ldc(li.cst);
    }
    if (i instanceof IntInsnNode ii) {
      return ii.getOpcode() + ":" + ii.operand;
    }
    if (i instanceof TypeInsnNode ti) {
      return type(ti.getOpcode(), ti.desc);
    }
    if (i instanceof InsnNode) {
      return op(i.getOpcode());
    }
    // Jumps, invokedynamic and other nodes render as this marker, which begins with a letter and
    // so never equals a builder token, since those all begin with an opcode number.
    return "UNSUPPORTED:" + i.getClass().getSimpleName();
  }

  static String op(int opcode) {
    return Integer.toString(opcode);
  }

  static String m(int opcode, String owner, String name, String desc) {
    return opcode + ":" + owner + "." + name + desc;
  }

  static String f(int opcode, String owner, String name, String desc) {
    return opcode + ":" + owner + "." + name + ":" + desc;
  }

  static String v(int opcode, int index) {
    return opcode + ":" + index;
  }

  static String type(int opcode, String name) {
    return opcode + ":" + name;
  }

  private static String integer(int value) {
    return BIPUSH + ":" + value;
  }

  /**
   * Uses the constant's toString, which for an ASM Type is its descriptor; both sides of a
   * comparison go through this method.
   */
  static String ldc(Object value) {
    return Opcodes.LDC + ":" + value;
  }

  /**
   * Every check in this class fails through here with the CLIENT_CONFIG_UNSUPPORTED prefix, except
   * literal, which throws the same exception itself.
   */
  private static void require(boolean ok, String reason) {
    if (!ok) {
      throw new TransformationException("CLIENT_CONFIG_UNSUPPORTED: " + reason);
    }
  }
}
