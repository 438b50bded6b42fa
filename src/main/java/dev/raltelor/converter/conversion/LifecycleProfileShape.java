/*
 * Checks that four ASM ClassNodes match one fixed Forge mod layout, down to single instructions:
 * an @Mod entrypoint, a plain Item subclass, a ForgeConfigSpec holder and a command event
 * subscriber. validate drives the checks. It limits each class, assigns the four roles, passes a
 * trimmed copy of the entrypoint plus the item class to LogicProfileShape.validate and returns
 * that ContentPlan, then pins the entrypoint constructor, setup and work callbacks, the config
 * class and the command class. The helpers each match one instruction at an index of code(), so
 * indices count executable instructions only. The first mismatch throws a TransformationException
 * prefixed LIFECYCLE_PROFILE_SHAPE.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

/** Exact reviewed registration/common-setup/config/command lifecycle language. */
final class LifecycleProfileShape {
    private static final String FORGE_PACKAGE = "net/minecraftforge/";
    private static final String SETUP = "net/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent";
    private static final String COMMANDS = "net/minecraftforge/event/RegisterCommandsEvent";
    /**
     * The annotation constants are field descriptors in L...; form because they are compared with
     * AnnotationNode.desc, while most other constants are internal names compared with owners,
     * superclasses and type operands.
     */
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String SUBSCRIBE = "Lnet/minecraftforge/eventbus/api/SubscribeEvent;";
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String ITEM = "net/minecraft/world/item/Item";
    private static final String SPEC = "net/minecraftforge/common/ForgeConfigSpec";
    private static final String REGISTRY_OBJECT = "net/minecraftforge/registries/RegistryObject";
    private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
    private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    private static final String BRIGADIER_PACKAGE = "com/mojang/brigadier/";
    /**
     * Used as both the erased and the instantiated type of Command.run lambdas, and, with its
     * trailing ")I" cut off, as the start of the allowed IntegerArgumentType.getInteger
     * descriptor.
     */
    private static final String COMMAND_RUN_DESCRIPTOR =
            "(Lcom/mojang/brigadier/context/CommandContext;)I";
    /**
     * Instantiated type every permission Predicate lambda must have: a CommandSourceStack in, a
     * boolean out, while the erased test type stays (Object)Z.
     */
    private static final String PERMISSION =
            "(Lnet/minecraft/commands/CommandSourceStack;)Z";
    /**
     * Exact descriptor of LambdaMetafactory.metafactory; callback() rejects a bootstrap method
     * with any other signature.
     */
    private static final String METAFACTORY =
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;"
                    + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;"
                    + "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
                    + "Ljava/lang/invoke/CallSite;";

    /**
     * The config spec field and its boolean and int getters as found by validateConfig; validate
     * uses them to match the entrypoint's registerConfig and work-callback reads, and
     * validateCommands uses them to tell which config calls are allowed.
     */
    record ConfigShape(FieldNode spec, MethodNode enabled, MethodNode factor) {}

    private LifecycleProfileShape() {}

    /**
     * The map must hold exactly four classes keyed by their own internal names. Roles are found by
     * shape rather than by key, and every check throws on the first mismatch. The returned
     * ContentPlan is the one LogicProfileShape.validate builds from the registration prefix,
     * returned only after the whole lifecycle shape has also passed.
     */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId,
            String version) {
        // A null map or any count other than four fails before roles are assigned, and the
        // key-equals-name check below keeps one class from standing under two keys.
        require(nodes != null && nodes.size() == 4,
                "Exactly entry, item, config and command classes are required");
        for (var pair : nodes.entrySet()) {
            ClassNode node = pair.getValue();
            require(node != null && pair.getKey().equals(node.name)
                            && !LegacyReferenceScanner.isProtectedDefinition(node.name),
                    "Owned map identity/protected namespace");
            // 0x611 masks public, final, interface and abstract; requiring 0x11 means public and
            // final are set and the other two clear. Example: a public final class gives 0x11 and
            // passes, a public abstract class gives 0x401 and fails.
            require(node.version == Opcodes.V1_8 && node.interfaces.isEmpty()
                            && (node.access & 0x611) == 0x11,
                    "Only four final public Java 8 classes are admitted");
            require(node.methods.size() <= 32 && node.fields.size() <= 32,
                    "Member limit");
            Set<String> members = new HashSet<>();
            for (MethodNode method : node.methods) {
                // instructions.size() also counts labels, line numbers and frames, so the 1024 cap
                // is on all nodes. The duplicate key is name plus descriptor, so overloads with
                // different descriptors pass.
                require(method.instructions.size() <= 1024
                                && members.add(method.name + method.desc),
                        "Instruction or duplicate-method limit");
            }
            // The same set is reused for fields, and clearing it keeps a method key from counting
            // as a field duplicate.
            members.clear();
            for (FieldNode field : node.fields) {
                require(members.add(field.name + field.desc),
                        "Duplicate field");
            }
        }

        // Each role predicate must match exactly one of the four classes; a class that matches two
        // predicates is caught by the distinct-name check below.
        ClassNode entry = one(nodes, n -> annotations(n).stream().anyMatch(
                a -> a.desc.equals(MOD)), "entrypoint");
        ClassNode item = one(nodes, n -> ITEM.equals(n.superName), "item");
        ClassNode config = one(nodes, n -> n.fields.stream().anyMatch(
                f -> f.desc.equals("L" + SPEC + ";")), "config");
        ClassNode commands = one(nodes, n -> annotations(n).stream().anyMatch(
                a -> a.desc.equals(SUBSCRIBER)), "command subscriber");
        // Example: an item class that also declared a ForgeConfigSpec field would fill both the
        // item and config roles, so the set would hold only three names.
        require(new HashSet<>(List.of(entry.name, item.name, config.name, commands.name)).size()
                == 4, "Distinct owned roles required");
        for (ClassNode node : List.of(entry, config, commands)) {
            require("java/lang/Object".equals(node.superName), "Unknown base");
        }
        // The item class must have no fields and only a constructor of eight executable
        // instructions. Later lines add straight-line flow and a final RETURN, and the class
        // itself is also passed to LogicProfileShape.validate.
        require(item.methods.size() == 1 && item.fields.isEmpty()
                        && code(method(item, "<init>", "()V")).size() == 8,
                "LIFECYCLE_CONSTRUCTOR_ESCAPE: only the exact plain Item constructor");
        // The entrypoint's single annotation is necessarily the @Mod that selected it, since
        // visible and invisible annotations are counted together.
        require(annotations(item).isEmpty() && annotations(config).isEmpty()
                && annotations(entry).size() == 1, "Unexpected role annotations");
        validateSubscriber(commands, modId);

        MethodNode ctor = method(entry, "<init>", "()V");
        MethodNode init = method(entry, "<clinit>", "()V");
        List<AbstractInsnNode> c = code(ctor);
        // 18 is six leading instructions plus twelve for config registration and a four-argument
        // addListener; 15 is six plus nine for the one-argument addListener. explicitEvent below
        // is chosen from this count.
        require(c.size() == 18 || c.size() == 15,
                "Entrypoint effects/order differ from attachment/config/listener envelope");
        // The projection keeps only the String, DeferredRegister and RegistryObject fields and the
        // two initializers, so LogicProfileShape sees the registration part of the entrypoint
        // without its lifecycle state or callbacks.
        ClassNode projected = new ClassNode();
        entry.accept(projected);
        projected.fields.removeIf(f -> !Set.of(
                "Ljava/lang/String;", "Lnet/minecraftforge/registries/DeferredRegister;",
                "L" + REGISTRY_OBJECT + ";").contains(f.desc));
        projected.methods.removeIf(m -> !m.name.equals("<init>")
                && !m.name.equals("<clinit>"));
        MethodNode projectedCtor = method(projected, "<init>", "()V");
        // getLast may be a label, which is removed without lowering the count, so the loop runs
        // until six executable instructions remain. Example: for an 18-instruction constructor,
        // instructions 0 to 5 stay and RETURN is appended as the seventh.
        while (code(projectedCtor).size() > 6) {
            projectedCtor.instructions.remove(
                    projectedCtor.instructions.getLast());
        }
        projectedCtor.instructions.add(new InsnNode(Opcodes.RETURN));
        ContentPlan resourcePlan = LogicProfileShape.validate(
                Map.of(entry.name, projected, item.name, item), modId, version);
        // The straight-line checks run on the original methods, not on the trimmed projection.
        noFlow(ctor);
        noFlow(init);
        noFlow(method(item, "<init>", "()V"));
        opcode(code(method(item, "<init>", "()V")).get(7), Opcodes.RETURN);
        // Config is validated here because the GETSTATIC at index 8 must name the spec field that
        // validateConfig found.
        ConfigShape cfg = validateConfig(config);
        // Indices 6 to 11 are the same in both forms: ModLoadingContext.get, the COMMON type, the
        // spec, registerConfig, then the mod event bus from FMLJavaModLoadingContext.
        call(c.get(6), Opcodes.INVOKESTATIC,
                "net/minecraftforge/fml/ModLoadingContext", "get",
                "()Lnet/minecraftforge/fml/ModLoadingContext;");
        field(c.get(7), Opcodes.GETSTATIC,
                "net/minecraftforge/fml/config/ModConfig$Type", "COMMON",
                "Lnet/minecraftforge/fml/config/ModConfig$Type;");
        field(c.get(8), Opcodes.GETSTATIC, config.name, cfg.spec.name,
                cfg.spec.desc);
        call(c.get(9), Opcodes.INVOKEVIRTUAL,
                "net/minecraftforge/fml/ModLoadingContext", "registerConfig",
                "(Lnet/minecraftforge/fml/config/ModConfig$Type;"
                        + "Lnet/minecraftforge/fml/config/IConfigSpec;)V");
        call(c.get(10), Opcodes.INVOKESTATIC, CONTEXT, "get",
                "()Lnet/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext;");
        call(c.get(11), Opcodes.INVOKEVIRTUAL, CONTEXT, "getModEventBus",
                "()Lnet/minecraftforge/eventbus/api/IEventBus;");
        // The explicit form pushes NORMAL priority, false for the boolean argument and the setup
        // event class before the consumer, which moves the last three instructions from 12–14 to
        // 15–17.
        boolean explicitEvent = c.size() == 18;
        if (explicitEvent) {
            field(c.get(12), Opcodes.GETSTATIC,
                    "net/minecraftforge/eventbus/api/EventPriority", "NORMAL",
                    "Lnet/minecraftforge/eventbus/api/EventPriority;");
            opcode(c.get(13), Opcodes.ICONST_0);
            // ASM stores an LDC class constant as a Type, so it is compared with the object type
            // built from SETUP.
            require(c.get(14) instanceof LdcInsnNode type
                            && Type.getObjectType(SETUP).equals(type.cst),
                    "LIFECYCLE_WRONG_SIDE_OR_EVENT: expected common setup class token");
        }
        // The consumer lambda must target a static method of the entrypoint taking
        // FMLCommonSetupEvent; its handle is used below to find that method.
        Handle setup = callback(c.get(explicitEvent ? 15 : 12),
                "java/util/function/Consumer", "accept", "(Ljava/lang/Object;)V",
                "(Lnet/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent;)V",
                entry.name);
        call(c.get(explicitEvent ? 16 : 13), Opcodes.INVOKEINTERFACE, BUS,
                "addListener", explicitEvent
                        ? "(Lnet/minecraftforge/eventbus/api/EventPriority;ZLjava/lang/Class;"
                        + "Ljava/util/function/Consumer;)V"
                        : "(Ljava/util/function/Consumer;)V");
        opcode(c.get(explicitEvent ? 17 : 14), Opcodes.RETURN);

        // method() fails if the entrypoint does not declare the method the handle names.
        MethodNode setupMethod = method(entry, setup.getName(), setup.getDesc());
        staticConcrete(setupMethod);
        List<AbstractInsnNode> s = code(setupMethod);
        noFlow(setupMethod);
        // Nine instructions: counter increment at 0–3, load of the event, the Runnable lambda,
        // enqueueWork, a POP that drops the returned future, and RETURN.
        require(s.size() == 9,
                "LIFECYCLE_QUEUE_ENVELOPE: only increment, enqueue, discard future and return");
        FieldNode setupCounter = increment(s, 0, entry);
        // The setup callback is static, so local 0 is its event parameter.
        variable(s.get(4), Opcodes.ALOAD, 0);
        Handle work = callback(s.get(5), "java/lang/Runnable", "run", "()V",
                "()V", entry.name);
        call(s.get(6), Opcodes.INVOKEVIRTUAL, SETUP, "enqueueWork",
                "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;");
        opcode(s.get(7), Opcodes.POP);
        opcode(s.get(8), Opcodes.RETURN);
        MethodNode workMethod = method(entry, work.getName(), work.getDesc());
        staticConcrete(workMethod);
        require(setupMethod != workMethod && setupMethod != init
                        && workMethod != init,
                "Distinct lifecycle callbacks");
        List<AbstractInsnNode> w = code(workMethod);
        noFlow(workMethod);
        // Thirteen instructions: registry read, get and cast stored as Item state (0–3), enabled
        // getter stored (4–5), factor getter stored (6–7), counter increment (8–11), RETURN.
        require(w.size() == 13,
                "LIFECYCLE_WORK_ENVELOPE: only proven late reads/state writes; "
                        + "no opaque effects or implicit-throw operators");
        // The registry field name is taken from the ninth executable instruction of the static
        // initializer, cast to FieldInsnNode; the work callback must read that same RegistryObject
        // field.
        FieldInsnNode registry = (FieldInsnNode) code(init).get(8);
        field(w.get(0), Opcodes.GETSTATIC, entry.name, registry.name,
                "L" + REGISTRY_OBJECT + ";");
        call(w.get(1), Opcodes.INVOKEVIRTUAL, REGISTRY_OBJECT, "get",
                "()Ljava/lang/Object;");
        cast(w.get(2), ITEM);
        FieldNode itemState = stateField(w.get(3), Opcodes.PUTSTATIC, entry,
                "L" + ITEM + ";");
        call(w.get(4), Opcodes.INVOKESTATIC, config.name, cfg.enabled.name,
                "()Z");
        FieldNode enabledState = stateField(w.get(5), Opcodes.PUTSTATIC, entry,
                "Z");
        call(w.get(6), Opcodes.INVOKESTATIC, config.name, cfg.factor.name,
                "()I");
        FieldNode factorState = stateField(w.get(7), Opcodes.PUTSTATIC, entry,
                "I");
        FieldNode workCounter = increment(w, 8, entry);
        opcode(w.get(12), Opcodes.RETURN);
        // The five state fields come from the setup and work checks; fewer than five names means
        // one field fills two roles, e.g. the same int counter incremented by both callbacks.
        Set<String> lifecycleState = new HashSet<>(List.of(
                setupCounter.name, workCounter.name, itemState.name,
                enabledState.name, factorState.name));
        require(lifecycleState.size() == 5,
                "Lifecycle state roles must be distinct");
        // Eight is the three registration fields kept by the projection plus five state fields.
        // State fields have I, Z or Item descriptors, which the projection never keeps, so each
        // field can match only one side of the test below.
        require(entry.fields.size() == 8,
                "LIFECYCLE_STATE_ESCAPE: only original registration and five "
                        + "primitive/item state fields");
        for (FieldNode f : entry.fields) {
            require(projected.fields.stream().anyMatch(p ->
                            p.name.equals(f.name) && p.desc.equals(f.desc))
                            || lifecycleState.contains(f.name),
                    "Unknown lifecycle state");
        }
        // Every other entry method must be a passive getter of owned lifecycle state.
        for (MethodNode m : entry.methods) {
            // Constructor, static initializer, setup and work were checked above, so every
            // remaining entry method goes through pureGetter.
            if (m != ctor && m != init && m != setupMethod && m != workMethod) {
                pureGetter(m, entry);
            }
        }
        validateCommands(commands, config, cfg);
        // The final pass covers all four classes: every method except constructors, <clinit>
        // included, must be static and concrete, and only the one RegisterCommandsEvent method of
        // the command class may carry a method annotation, a single @SubscribeEvent.
        for (ClassNode node : nodes.values()) {
            for (MethodNode m : node.methods) {
                if (!m.name.equals("<init>")) {
                    staticConcrete(m);
                }
                List<AnnotationNode> methodAnnotations = annotations(m);
                require(methodAnnotations.isEmpty() || (node == commands
                                && m.desc.equals("(L" + COMMANDS + ";)V")
                                && methodAnnotations.size() == 1
                                && methodAnnotations.get(0).desc.equals(SUBSCRIBE)),
                        "Unexpected method subscriber placement");
            }
        }
        return resourcePlan;
    }

    /**
     * Three fields and four methods means one spec, one BooleanValue, one IntValue, the Object
     * constructor, the static initializer and the two getters. The returned ConfigShape links the
     * spec and getters for the entrypoint and command checks.
     */
    static ConfigShape validateConfig(ClassNode config) {
        require(config.fields.size() == 3 && config.methods.size() == 4,
                "One COMMON spec, boolean/int values and two direct getters only");
        FieldNode spec = onlyField(config, "L" + SPEC + ";");
        FieldNode enabled = onlyField(config,
                "Lnet/minecraftforge/common/ForgeConfigSpec$BooleanValue;");
        FieldNode factor = onlyField(config,
                "Lnet/minecraftforge/common/ForgeConfigSpec$IntValue;");
        for (FieldNode f : config.fields) {
            // 0x18 is ACC_STATIC plus ACC_FINAL, and a null value means the field has no
            // ConstantValue attribute.
            require((f.access & 0x18) == 0x18 && f.value == null,
                    "Native schema fields must be final, not fake constant values");
        }
        objectConstructor(config);
        MethodNode initializer = method(config, "<clinit>", "()V");
        noFlow(initializer);
        staticConcrete(initializer);
        List<AbstractInsnNode> c = code(initializer);
        // Twenty instructions: new builder stored in local 0 (0–3), boolean define stored (4–8),
        // int defineInRange stored (9–15), build stored into the spec (16–18), RETURN.
        require(c.size() == 20,
                "LIFECYCLE_CONFIG_INIT: exact single builder and two literal definitions only");
        require(c.get(0) instanceof TypeInsnNode n && n.getOpcode() == Opcodes.NEW
                && n.desc.equals(SPEC + "$Builder"), "Native config builder required");
        opcode(c.get(1), Opcodes.DUP);
        call(c.get(2), Opcodes.INVOKESPECIAL, SPEC + "$Builder", "<init>",
                "()V");
        // The static initializer has no parameters, so local 0 is free to hold the builder.
        variable(c.get(3), Opcodes.ASTORE, 0);
        variable(c.get(4), Opcodes.ALOAD, 0);
        String booleanKey = key(c.get(5));
        require(c.get(6).getOpcode() == Opcodes.ICONST_0
                        || c.get(6).getOpcode() == Opcodes.ICONST_1,
                "Literal boolean default");
        call(c.get(7), Opcodes.INVOKEVIRTUAL, SPEC + "$Builder", "define",
                "(Ljava/lang/String;Z)Lnet/minecraftforge/common/ForgeConfigSpec$BooleanValue;");
        field(c.get(8), Opcodes.PUTSTATIC, config.name, enabled.name,
                enabled.desc);
        variable(c.get(9), Opcodes.ALOAD, 0);
        String integerKey = key(c.get(10));
        require(!booleanKey.equals(integerKey), "Config keys must be distinct");
        // defineInRange takes key, default, min, max, so indices 11 to 13 are read in that order.
        // Example: ICONST_5, ICONST_1, BIPUSH 10 gives def 5, min 1, max 10 and passes; def 0 with
        // min 1 fails.
        int def = integer(c.get(11)), min = integer(c.get(12)),
                max = integer(c.get(13));
        require(min <= def && def <= max, "Config default excludes its range");
        call(c.get(14), Opcodes.INVOKEVIRTUAL, SPEC + "$Builder",
                "defineInRange",
                "(Ljava/lang/String;III)Lnet/minecraftforge/common/ForgeConfigSpec$IntValue;");
        field(c.get(15), Opcodes.PUTSTATIC, config.name, factor.name,
                factor.desc);
        variable(c.get(16), Opcodes.ALOAD, 0);
        call(c.get(17), Opcodes.INVOKEVIRTUAL, SPEC + "$Builder", "build",
                "()Lnet/minecraftforge/common/ForgeConfigSpec;");
        field(c.get(18), Opcodes.PUTSTATIC, config.name, spec.name, spec.desc);
        opcode(c.get(19), Opcodes.RETURN);

        // Both initializers are ()V, so with four methods these descriptors can each match only a
        // getter, and onlyMethod still fails if one is missing.
        MethodNode boolGetter = onlyMethod(config, "()Z");
        MethodNode intGetter = onlyMethod(config, "()I");
        configGetter(config, boolGetter, enabled, "java/lang/Boolean",
                "booleanValue", "()Z");
        configGetter(config, intGetter, factor, "java/lang/Integer",
                "intValue", "()I");
        return new ConfigShape(spec, boolGetter, intGetter);
    }

    /**
     * Five instructions: read the value field, call get() on its own type, cast to the boxed
     * class, unbox, IRETURN. Example: a BooleanValue field gives get() on
     * ForgeConfigSpec$BooleanValue, a cast to Boolean, then booleanValue()Z.
     */
    private static void configGetter(ClassNode owner, MethodNode getter,
            FieldNode value, String boxed, String name, String desc) {
        noFlow(getter);
        staticConcrete(getter);
        List<AbstractInsnNode> c = code(getter);
        require(c.size() == 5, "Direct native config getter required");
        field(c.get(0), Opcodes.GETSTATIC, owner.name, value.name, value.desc);
        call(c.get(1), Opcodes.INVOKEVIRTUAL, Type.getType(value.desc)
                .getInternalName(), "get", "()Ljava/lang/Object;");
        cast(c.get(2), boxed);
        call(c.get(3), Opcodes.INVOKEVIRTUAL, boxed, name, desc);
        // IRETURN serves both getters because the JVM returns a boolean as an int.
        opcode(c.get(4), Opcodes.IRETURN);
    }

    /**
     * The registration method's lambdas decide which methods count as permission and execution
     * callbacks; each kind may then call only its own allowed targets and touch only the class's
     * own int fields.
     */
    private static void validateCommands(ClassNode commands, ClassNode config,
            ConfigShape cfg) {
        objectConstructor(commands);
        for (FieldNode f : commands.fields) {
            // These are the only fields stateField below can accept for the command class: static,
            // non-final ints with no constant value.
            require(f.desc.equals("I") && (f.access & Opcodes.ACC_STATIC) != 0
                            && (f.access & Opcodes.ACC_FINAL) == 0
                            && f.value == null,
                    "Only private command observation counters/state are reviewed");
        }
        List<MethodNode> registrations = commands.methods.stream().filter(m ->
                annotations(m).stream().anyMatch(a -> a.desc.equals(SUBSCRIBE)))
                .toList();
        require(registrations.size() == 1, "Exactly one command subscriber");
        MethodNode registration = registrations.get(0);
        staticConcrete(registration);
        require(registration.desc.equals("(L" + COMMANDS + ";)V")
                        && (registration.access & Opcodes.ACC_PUBLIC) != 0,
                "LIFECYCLE_WRONG_SIDE_OR_EVENT: only native server command registration");
        // With no element values, priority and receiveCanceled keep their annotation defaults.
        require(annotations(registration).size() == 1 && (annotations(registration)
                        .get(0).values == null || annotations(registration).get(0)
                        .values.isEmpty()),
                "Only default NORMAL/receiveCanceled=false annotation");
        Set<MethodNode> permissionCallbacks = new HashSet<>();
        Set<MethodNode> executionCallbacks = new HashSet<>();
        // Only lambdas created in the registration method link callbacks, and each handle is
        // resolved to a method of the command class.
        for (AbstractInsnNode n : registration.instructions) {
            if (n instanceof InvokeDynamicInsnNode d) {
                // getInternalName needs an object type, so a primitive or array result fails here
                // first.
                require(Type.getReturnType(d.desc).getSort() == Type.OBJECT,
                        "Unknown command callback result");
                String result = Type.getReturnType(d.desc).getInternalName();
                if (result.equals("java/util/function/Predicate")) {
                    Handle h = callback(d, result, "test",
                            "(Ljava/lang/Object;)Z", PERMISSION, commands.name);
                    permissionCallbacks.add(method(commands, h.getName(),
                            h.getDesc()));
                } else {
                    require(result.equals(BRIGADIER_PACKAGE + "Command"),
                            "Unknown command callback type");
                    Handle h = callback(d, result, "run", COMMAND_RUN_DESCRIPTOR,
                            COMMAND_RUN_DESCRIPTOR, commands.name);
                    executionCallbacks.add(method(commands, h.getName(),
                            h.getDesc()));
                }
            }
        }
        // Targets are counted as distinct methods, so several lambdas aimed at one method still
        // pass, while two different targets of one kind fail.
        require(permissionCallbacks.size() == 1
                        && executionCallbacks.size() == 1,
                "Exactly one linked permission and execution callback");
        for (MethodNode m : commands.methods) {
            if (m.name.equals("<init>")) {
                continue;
            }
            staticConcrete(m);
            boolean permission = permissionCallbacks.contains(m);
            boolean execute = executionCallbacks.contains(m);
            boolean registering = m == registration;
            // Any method not linked from registration must be a parameterless state getter.
            if (!permission && !execute && !registering) {
                pureGetter(m, commands);
                continue;
            }
            for (AbstractInsnNode n : m.instructions) {
                if (n instanceof MethodInsnNode c) {
                    boolean allowed;
                    // Config getters may be called only from the execution callback, statically
                    // and by the exact enabled or factor name and descriptor; the same call in
                    // registration or permission code sets allowed to false.
                    if (c.owner.equals(config.name)) {
                        allowed = execute && c.getOpcode() == Opcodes.INVOKESTATIC
                                && !c.itf
                                && (c.name.equals(cfg.enabled.name)
                                && c.desc.equals("()Z")
                                || c.name.equals(cfg.factor.name)
                                && c.desc.equals("()I"));
                    } else if (registering) {
                        allowed = registrationCall(c);
                    } else if (permission) {
                        allowed = c.getOpcode() == Opcodes.INVOKEVIRTUAL && !c.itf
                                && c.owner.equals("net/minecraft/commands/CommandSourceStack")
                                && c.desc.equals("(I)Z");
                    } else {
                        // The descriptor is COMMAND_RUN_DESCRIPTOR without ")I" plus
                        // "Ljava/lang/String;)I", i.e. getInteger(CommandContext, String)
                        // returning int.
                        allowed = c.getOpcode() == Opcodes.INVOKESTATIC && !c.itf
                                && c.owner.equals("com/mojang/brigadier/arguments/IntegerArgumentType")
                                && c.name.equals("getInteger")
                                && c.desc.equals(COMMAND_RUN_DESCRIPTOR.substring(0,
                                COMMAND_RUN_DESCRIPTOR.length() - 2)
                                + "Ljava/lang/String;)I");
                    }
                    require(allowed,
                            "LIFECYCLE_PHASE_ESCAPE: command calls must belong to "
                                    + "the actually linked callback and its reviewed phase");
                } else if (n instanceof FieldInsnNode f) {
                    // stateField gets the instruction's own opcode, so GETFIELD or PUTFIELD fails
                    // its first check.
                    stateField(f, f.getOpcode(), commands, "I");
                } else if (n instanceof InvokeDynamicInsnNode) {
                    require(registering,
                            "LIFECYCLE_PHASE_ESCAPE: callbacks cannot manufacture further callbacks");
                } else if (n instanceof TypeInsnNode t) {
                    // requires, then and executes return ArgumentBuilder, so a checkcast back to a
                    // concrete builder is allowed, but only in registration; NEW and other type
                    // instructions fail.
                    require(t.getOpcode() == Opcodes.CHECKCAST && registering
                                    && Set.of(BRIGADIER_PACKAGE + "builder/LiteralArgumentBuilder",
                                    BRIGADIER_PACKAGE + "builder/RequiredArgumentBuilder")
                                    .contains(t.desc),
                            "LIFECYCLE_CONSTRUCTOR_ESCAPE: no allocation/opaque casts in command callbacks");
                } else if (n instanceof LdcInsnNode l) {
                    require(l.cst instanceof String || l.cst instanceof Integer,
                            "Unknown command constant/handle");
                } else {
                    // Negative opcodes are labels, line numbers and frames. Jumps, locals, int
                    // pushes, IINC and switches land here, so command methods may branch, unlike
                    // the lifecycle methods.
                    require(n.getOpcode() < 0 || safeCommandOpcode(n.getOpcode()),
                            "Unsupported command opcode");
                }
            }
        }
    }

    /**
     * Allowed registration calls: getDispatcher, register, requires, then and executes as
     * non-interface virtual calls on the listed owners, or static calls to any Commands method
     * with the literal or argument descriptor and to IntegerArgumentType.integer(II).
     */
    private static boolean registrationCall(MethodInsnNode c) {
        if (c.itf) {
            return false;
        }
        return c.getOpcode() == Opcodes.INVOKEVIRTUAL && (c.owner.equals(COMMANDS)
                && c.name.equals("getDispatcher")
                && c.desc.equals("()Lcom/mojang/brigadier/CommandDispatcher;")
                || c.owner.equals(BRIGADIER_PACKAGE + "CommandDispatcher")
                && c.name.equals("register") && c.desc.equals("(L"
                + BRIGADIER_PACKAGE + "builder/LiteralArgumentBuilder;)"
                + "Lcom/mojang/brigadier/tree/LiteralCommandNode;")
                || c.owner.equals(BRIGADIER_PACKAGE + "builder/LiteralArgumentBuilder")
                && c.name.equals("requires") && c.desc.equals("(Ljava/util/function/Predicate;)"
                + "Lcom/mojang/brigadier/builder/ArgumentBuilder;")
                || c.owner.equals(BRIGADIER_PACKAGE + "builder/LiteralArgumentBuilder")
                && c.name.equals("then") && c.desc.equals("(L"
                + BRIGADIER_PACKAGE + "builder/ArgumentBuilder;)"
                + "Lcom/mojang/brigadier/builder/ArgumentBuilder;")
                || c.owner.equals(BRIGADIER_PACKAGE + "builder/RequiredArgumentBuilder")
                && c.name.equals("executes") && c.desc.equals("(L"
                + BRIGADIER_PACKAGE + "Command;)Lcom/mojang/brigadier/builder/ArgumentBuilder;"))
                || c.getOpcode() == Opcodes.INVOKESTATIC && (c.owner.equals("net/minecraft/commands/Commands")
                && Set.of("(Ljava/lang/String;)Lcom/mojang/brigadier/builder/LiteralArgumentBuilder;",
                "(Ljava/lang/String;Lcom/mojang/brigadier/arguments/ArgumentType;)"
                        + "Lcom/mojang/brigadier/builder/RequiredArgumentBuilder;")
                .contains(c.desc)
                || c.owner.equals("com/mojang/brigadier/arguments/IntegerArgumentType")
                && c.name.equals("integer")
                && c.desc.equals("(II)Lcom/mojang/brigadier/arguments/IntegerArgumentType;"));
    }

    /**
     * The set has no allocation, field, invoke, array, long, float or double opcodes and no
     * ARETURN, so command methods return only void, int or boolean.
     */
    private static boolean safeCommandOpcode(int op) {
        return Set.of(Opcodes.NOP, Opcodes.ICONST_M1, Opcodes.ICONST_0,
                Opcodes.ICONST_1, Opcodes.ICONST_2, Opcodes.ICONST_3,
                Opcodes.ICONST_4, Opcodes.ICONST_5, Opcodes.BIPUSH,
                Opcodes.SIPUSH, Opcodes.ILOAD, Opcodes.ISTORE, Opcodes.ALOAD,
                Opcodes.ASTORE, Opcodes.IADD, Opcodes.ISUB, Opcodes.IMUL,
                Opcodes.IDIV, Opcodes.IREM, Opcodes.INEG, Opcodes.IAND,
                Opcodes.IOR, Opcodes.IXOR, Opcodes.ISHL, Opcodes.ISHR,
                Opcodes.IUSHR, Opcodes.IINC, Opcodes.POP, Opcodes.DUP,
                Opcodes.IFEQ, Opcodes.IFNE, Opcodes.IFLT, Opcodes.IFGE,
                Opcodes.IFGT, Opcodes.IFLE,
                Opcodes.IF_ICMPEQ, Opcodes.IF_ICMPNE, Opcodes.IF_ICMPLT,
                Opcodes.IF_ICMPGE, Opcodes.IF_ICMPGT, Opcodes.IF_ICMPLE,
                Opcodes.GOTO, Opcodes.TABLESWITCH, Opcodes.LOOKUPSWITCH,
                Opcodes.IRETURN, Opcodes.RETURN).contains(op);
    }

    private static void validateSubscriber(ClassNode node, String modId) {
        require(annotations(node).size() == 1, "Unexpected subscriber annotations");
        AnnotationNode a = annotations(node).get(0);
        // ASM stores element values as a flat name/value list, so four entries are two elements;
        // the check below makes them modid and bus, leaving room for no other element.
        require(a.values != null && a.values.size() == 4,
                "Only explicit modid and FORGE bus; no side-specific subscriber");
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < a.values.size(); i += 2) {
            require(a.values.get(i) instanceof String key
                            && values.put(key, a.values.get(i + 1)) == null,
                    "Duplicate annotation value");
        }
        // ASM gives an enum element as a String[2] of enum descriptor and constant name, hence the
        // array comparison.
        require(modId.equals(values.get("modid"))
                        && values.get("bus") instanceof String[] bus
                        && Arrays.equals(bus, new String[]{
                        "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus;", "FORGE"}),
                "LIFECYCLE_WRONG_SIDE_OR_BUS: command events require Forge bus and matching modid");
    }

    /**
     * Two instructions with no parameters: GETSTATIC of an owned mutable field whose type matches
     * the return type, then the matching return. Example: a ()Z getter reads a Z field and ends
     * with IRETURN, an Item getter with ARETURN.
     */
    private static void pureGetter(MethodNode m, ClassNode owner) {
        staticConcrete(m);
        noFlow(m);
        List<AbstractInsnNode> c = code(m);
        require(c.size() == 2 && m.desc.startsWith("()"),
                "Only passive observation getters outside linked callbacks");
        String returned = Type.getReturnType(m.desc).getDescriptor();
        require(Set.of("I", "Z", "L" + ITEM + ";").contains(returned),
                "LIFECYCLE_STATE_ESCAPE: opaque observation value");
        stateField(c.get(0), Opcodes.GETSTATIC, owner, returned);
        opcode(c.get(1), returned.startsWith("L") ? Opcodes.ARETURN
                : Opcodes.IRETURN);
    }

    /**
     * Exactly one constructor, and it must be ()V, since method() fails for any other descriptor,
     * with the three-instruction body that only calls Object's constructor.
     */
    private static void objectConstructor(ClassNode node) {
        require(node.methods.stream().filter(m -> m.name.equals("<init>")).count()
                == 1, "One inert helper constructor only");
        MethodNode ctor = method(node, "<init>", "()V");
        noFlow(ctor);
        List<AbstractInsnNode> c = code(ctor);
        require(c.size() == 3 && (ctor.access & Opcodes.ACC_STATIC) == 0,
                "LIFECYCLE_CONSTRUCTOR_ESCAPE: helper constructors must only initialize Object");
        variable(c.get(0), Opcodes.ALOAD, 0);
        call(c.get(1), Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>",
                "()V");
        opcode(c.get(2), Opcodes.RETURN);
    }

    /**
     * Matches the four-instruction "field = field + 1" on an owned static int starting at index
     * at, and returns that field. Example: at 8 in the work callback covers indices 8 to 11.
     */
    private static FieldNode increment(List<AbstractInsnNode> c, int at,
            ClassNode owner) {
        FieldNode field = stateField(c.get(at), Opcodes.GETSTATIC, owner, "I");
        opcode(c.get(at + 1), Opcodes.ICONST_1);
        opcode(c.get(at + 2), Opcodes.IADD);
        field(c.get(at + 3), Opcodes.PUTSTATIC, owner.name, field.name, field.desc);
        return field;
    }

    /**
     * The field must be declared by owner with the given descriptor and be static, non-final and
     * without a constant value; the returned FieldNode lets callers compare field roles.
     */
    private static FieldNode stateField(AbstractInsnNode n, int op,
            ClassNode owner, String desc) {
        require(op == Opcodes.GETSTATIC || op == Opcodes.PUTSTATIC,
                "Only native owned static state");
        require(n instanceof FieldInsnNode f && f.getOpcode() == op
                        && f.owner.equals(owner.name) && f.desc.equals(desc),
                "LIFECYCLE_STATE_ESCAPE: wrong state owner/type");
        FieldInsnNode fieldInsn = (FieldInsnNode) n;
        FieldNode declared = owner.fields.stream().filter(v ->
                        v.name.equals(fieldInsn.name) && v.desc.equals(desc))
                .findFirst().orElseThrow(() ->
                        failure("Unknown owned state field"));
        require((declared.access & Opcodes.ACC_STATIC) != 0
                        && (declared.access & Opcodes.ACC_FINAL) == 0
                        && declared.value == null,
                "Mutable nonconstant owned state required");
        return declared;
    }

    /**
     * The invokedynamic must create a contract instance with no captured arguments through
     * metafactory. Its three arguments are the erased SAM type, a static non-interface handle into
     * owner, and the instantiated type that the handle's descriptor must equal. Names beginning
     * with "<" are rejected, which rules out constructors and static initializers.
     */
    private static Handle callback(AbstractInsnNode n, String contract,
            String name, String sam, String instantiated, String owner) {
        require(n instanceof InvokeDynamicInsnNode,
                "Exact owned static callback required");
        InvokeDynamicInsnNode d = (InvokeDynamicInsnNode) n;
        require(d.desc.equals("()L" + contract + ";") && d.name.equals(name)
                        && d.bsm.getTag() == Opcodes.H_INVOKESTATIC
                        && !d.bsm.isInterface()
                        && d.bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")
                        && d.bsm.getName().equals("metafactory")
                        && d.bsm.getDesc().equals(METAFACTORY)
                        && d.bsmArgs.length == 3
                        && Type.getMethodType(sam).equals(d.bsmArgs[0])
                        && Type.getMethodType(instantiated)
                        .equals(d.bsmArgs[2])
                        && d.bsmArgs[1] instanceof Handle h
                        && (h.getTag() == Opcodes.H_INVOKESTATIC && !h.isInterface()
                        && h.getOwner().equals(owner)
                        && h.getDesc().equals(instantiated)
                        && !h.getName().startsWith("<")),
                "LIFECYCLE_CALLBACK_ESCAPE: exact zero-capture owned static callback required");
        return (Handle) d.bsmArgs[1];
    }

    /**
     * Only handlers, jumps, switches and explicit ATHROW are rejected; calls made by the method
     * can still throw.
     */
    private static void noFlow(MethodNode m) {
        require(m.tryCatchBlocks.isEmpty(),
                "Lifecycle/config cannot swallow exceptions");
        for (AbstractInsnNode n : m.instructions) {
            require(!(n instanceof JumpInsnNode) && !(n instanceof TableSwitchInsnNode)
                            && !(n instanceof LookupSwitchInsnNode)
                            && n.getOpcode() != Opcodes.ATHROW,
                    "Lifecycle/config cannot branch, loop or throw");
        }
    }

    /**
     * Of static, synchronized, abstract and native, only static may be set; e.g. a static
     * synchronized method fails.
     */
    private static void staticConcrete(MethodNode m) {
        require((m.access & (Opcodes.ACC_STATIC | Opcodes.ACC_SYNCHRONIZED
                | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == Opcodes.ACC_STATIC,
                "Concrete static owned callback/helper required");
    }

    /**
     * ICONST_M1 is opcode 2 and ICONST_0 is 3, so the subtraction yields -1 to 5; e.g. ICONST_4
     * (7) minus 3 gives 4.
     */
    private static int integer(AbstractInsnNode n) {
        if (n.getOpcode() >= Opcodes.ICONST_M1
                && n.getOpcode() <= Opcodes.ICONST_5) {
            return n.getOpcode() - Opcodes.ICONST_0;
        }
        if (n instanceof IntInsnNode i && (i.getOpcode() == Opcodes.BIPUSH
                || i.getOpcode() == Opcodes.SIPUSH)) {
            return i.operand;
        }
        if (n instanceof LdcInsnNode c && c.cst instanceof Integer v) {
            return v;
        }
        throw failure("Expected integer literal");
    }

    /**
     * Keys are 1 to 64 characters starting with a letter; e.g. "enabled" passes, "1x" and "" fail.
     */
    private static String key(AbstractInsnNode n) {
        require(n instanceof LdcInsnNode c && c.cst instanceof String s
                        && s.matches("[A-Za-z][A-Za-z0-9_-]{0,63}"),
                "Simple literal config key required");
        return (String) ((LdcInsnNode) n).cst;
    }

    private static FieldNode onlyField(ClassNode n, String desc) {
        List<FieldNode> fields = n.fields.stream().filter(f -> f.desc.equals(desc))
                .toList();
        require(fields.size() == 1, "Unique schema field " + desc);
        return fields.get(0);
    }

    private static MethodNode onlyMethod(ClassNode n, String desc) {
        List<MethodNode> methods = n.methods.stream().filter(m -> m.desc.equals(desc))
                .toList();
        require(methods.size() == 1, "Unique config getter " + desc);
        return methods.get(0);
    }

    /**
     * Fails on zero or several matches, naming the role in the message.
     */
    private static ClassNode one(Map<String, ClassNode> nodes,
            Predicate<ClassNode> predicate, String role) {
        List<ClassNode> found = nodes.values().stream().filter(predicate).toList();
        require(found.size() == 1, "Expected one " + role);
        return found.get(0);
    }

    /**
     * Returns the first method with that name and descriptor; duplicates were already rejected in
     * validate.
     */
    private static MethodNode method(ClassNode node, String name, String desc) {
        return node.methods.stream().filter(m -> m.name.equals(name)
                        && m.desc.equals(desc)).findFirst()
                .orElseThrow(() -> failure("Missing method " + node.name + "."
                        + name + desc));
    }

    /**
     * Drops pseudo-instructions, which have opcode -1, so every index used by the shape checks
     * counts only executable instructions.
     */
    private static List<AbstractInsnNode> code(MethodNode m) {
        List<AbstractInsnNode> c = new ArrayList<>();
        for (AbstractInsnNode n : m.instructions) {
            if (n.getOpcode() >= 0) {
                c.add(n);
            }
        }
        return c;
    }

    /**
     * Merges runtime-visible and invisible annotations, so role lookups and annotation counts see
     * both retention kinds.
     */
    private static List<AnnotationNode> annotations(ClassNode n) {
        List<AnnotationNode> a = new ArrayList<>();
        if (n.visibleAnnotations != null) a.addAll(n.visibleAnnotations);
        if (n.invisibleAnnotations != null) a.addAll(n.invisibleAnnotations);
        return a;
    }

    private static List<AnnotationNode> annotations(MethodNode n) {
        List<AnnotationNode> a = new ArrayList<>();
        if (n.visibleAnnotations != null) a.addAll(n.visibleAnnotations);
        if (n.invisibleAnnotations != null) a.addAll(n.invisibleAnnotations);
        return a;
    }

    private static void call(AbstractInsnNode n, int opcode, String owner,
            String name, String desc) {
        // The itf flag must be true exactly for INVOKEINTERFACE, as with addListener on IEventBus.
        require(n instanceof MethodInsnNode c && c.getOpcode() == opcode
                        && c.itf == (opcode == Opcodes.INVOKEINTERFACE)
                        && c.owner.equals(owner) && c.name.equals(name)
                        && c.desc.equals(desc),
                "Unexpected lifecycle call/order: " + owner + "." + name + desc);
    }

    private static void field(AbstractInsnNode n, int opcode, String owner,
            String name, String desc) {
        require(n instanceof FieldInsnNode f && f.getOpcode() == opcode
                        && f.owner.equals(owner) && f.name.equals(name)
                        && f.desc.equals(desc),
                "Unexpected lifecycle field/scope/priority");
    }

    private static void variable(AbstractInsnNode n, int op, int var) {
        require(n instanceof VarInsnNode v && v.getOpcode() == op && v.var == var,
                "Unexpected lifecycle local");
    }

    private static void opcode(AbstractInsnNode n, int op) {
        require(n.getOpcode() == op, "Unexpected lifecycle opcode "
                + n.getOpcode() + " expected " + op);
    }

    private static void cast(AbstractInsnNode n, String type) {
        require(n instanceof TypeInsnNode t && t.getOpcode() == Opcodes.CHECKCAST
                        && t.desc.equals(type), "Exact checked cast required");
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw failure(message);
        }
    }

    /**
     * Returns rather than throws, so callers can write "throw failure(...)" and pass it to
     * orElseThrow.
     */
    private static TransformationException failure(String message) {
        return new TransformationException("LIFECYCLE_PROFILE_SHAPE: " + message);
    }
}
