/*
 * Checks, by reading instruction lists and never running anything, that seven compiled classes
 * form one fixed Forge mod layout: a mod entry, an item, an event, a config holder, config reload
 * hooks, a command subscriber and an event-posting flow. It then describes that layout as a sorted
 * tree. graph first checks general limits on every class and gives each class a role. It then
 * verifies the entry constructor and the queued late registry read, and passes a projected copy of
 * the entry to EventPriorityContract. reload and handler prove the config listeners, and commands
 * proves the Brigadier tree; each walks instructions at fixed indices. require throws on the first
 * failed check, so a Proof is returned only when every check here has held.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;

/** Proves the config/reload/command lifecycle suite. */
public final class LifecycleSuiteContract {
    public static final String CONFIG = "net/minecraftforge/fml/config/ModConfig";
    /**
     * The event types nested in ModConfig are the older naming, used in legacy mode; NEW_EVENT is
     * the top-level naming used when the item extends the newer Item class.
     */
    public static final String OLD_EVENT = CONFIG + "$ModConfigEvent";
    public static final String NEW_EVENT = "net/minecraftforge/fml/event/config/ModConfigEvent";
    /**
     * Maps each older nested event name to its top-level counterpart, for example
     * ModConfig$Reloading to ModConfigEvent$Reloading; the three entries cover the base event and
     * its Loading and Reloading subtypes.
     */
    public static final Map<String, String> EVENT_TYPES = Map.of(
            OLD_EVENT, NEW_EVENT,
            CONFIG + "$Loading", NEW_EVENT + "$Loading",
            CONFIG + "$Reloading", NEW_EVENT + "$Reloading");

    private static final String SPEC = "net/minecraftforge/common/ForgeConfigSpec";
    private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    private static final String LOADING = "net/minecraftforge/fml/ModLoadingContext";
    private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
    private static final String PRIORITY = "net/minecraftforge/eventbus/api/EventPriority";
    /**
     * These two are annotation descriptors rather than internal names, because they are compared
     * against AnnotationNode.desc.
     */
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String SUBSCRIBE = "Lnet/minecraftforge/eventbus/api/SubscribeEvent;";
    /**
     * The Brigadier builder and context names are built from this prefix, so owners and
     * descriptors in the command checks can be compared as plain strings.
     */
    private static final String BRIGADIER_PACKAGE = "com/mojang/brigadier/";
    private static final String LIT = BRIGADIER_PACKAGE + "builder/LiteralArgumentBuilder";
    private static final String ARG = BRIGADIER_PACKAGE + "builder/ArgumentBuilder";
    private static final String REQ = BRIGADIER_PACKAGE + "builder/RequiredArgumentBuilder";
    private static final String CTX = BRIGADIER_PACKAGE + "context/CommandContext";

    /**
     * Result of a passing inspection: the event-priority proof for the projected entry, plus the
     * lifecycle contract tree; entry and item delegate to that proof.
     */
    public record Proof(EventPriorityContract.Proof events, Map<String, Object> contract) {
        /**
         * Copies the map into a TreeMap so its keys iterate in sorted order, then wraps it
         * read-only, so later changes to the caller's map do not show through.
         */
        public Proof { contract = Collections.unmodifiableMap(new TreeMap<>(contract)); }
        public String entry() { return events.entry(); }
        public String item() { return events.item(); }
        public Map<String, Object> toTree() { return contract; }
    }

    /**
     * Runs the whole check. A TransformationException whose message starts with the client-config
     * prefix is rethrown with this contract's prefix and the same reason, keeping the original as
     * its cause.
     */
    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            return graph(nodes);
        } catch (TransformationException e) {
            // Example: "CLIENT_CONFIG_UNSUPPORTED: Exact branch" becomes
            // "LIFECYCLE_SUITE_UNSUPPORTED: Exact branch".
            if (e.getMessage() != null && e.getMessage().startsWith("CLIENT_CONFIG_UNSUPPORTED: "))
                throw new TransformationException("LIFECYCLE_SUITE_UNSUPPORTED: "
                        + e.getMessage().substring("CLIENT_CONFIG_UNSUPPORTED: ".length()), e);
            // Messages with any other prefix, including this contract's own, pass through
            // unchanged.
            throw e;
        }
    }

    /**
     * Applies every structural check in a fixed order and builds the contract tree; the role
     * lookups must come before the role-specific checks, which rely on them.
     */
    private static Proof graph(Map<String, ClassNode> nodes) {
        // A null map, or any size other than seven, fails before the loop.
        require(nodes != null && nodes.size() == 7, "Exactly seven owned classes");
        for (Map.Entry<String, ClassNode> e : nodes.entrySet()) {
            OperationControl.checkpoint();
            ClassNode n = e.getValue();
            // Each map key must equal its class's own internal name, so lookups by name elsewhere
            // reach the right node.
            require(n != null && e.getKey().equals(n.name) && !LegacyReferenceScanner.isProtectedDefinition(n.name),
                    "Owned identity");
            // Implemented interfaces are not allowed.
            require(n.version == Opcodes.V1_8 && n.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER) && n.interfaces.isEmpty(), "Final Java 8 roles");
            // Caps every class at four fields and eight methods; the role checks later demand
            // exact counts within these caps, such as four fields and eight methods for hooks.
            require(n.fields.size() <= 4 && n.methods.size() <= 8, "Bounded graph");
            HashSet<String> seen = new HashSet<>();
            for (MethodNode m : n.methods) {
                // Name plus descriptor identifies a method, so seen.add returning false means a
                // duplicate; each method also stays within 160 instructions and has no exception
                // handlers and no throws clause.
                require(seen.add(m.name + m.desc) && m.instructions.size() <= 160
                        && m.tryCatchBlocks.isEmpty() && m.exceptions.isEmpty(), "Finite methods without handlers");
                // Switch instructions are rejected outright, so the branching that remains is
                // checked later through jump(), which pins each jump to an exact target.
                for (Iterator<AbstractInsnNode> it = m.instructions.iterator(); it.hasNext();) {
                    AbstractInsnNode i = it.next();
                    require(!(i instanceof TableSwitchInsnNode || i instanceof LookupSwitchInsnNode),
                            "No switches");
                }
            }
            // Cleared so that fields are checked for duplicates only among themselves.
            seen.clear();
            // Fields may carry no annotations at all, visible or invisible.
            for (FieldNode f : n.fields)
                require(seen.add(f.name + f.desc) && ClientConfigContract.empty(f.visibleAnnotations)
                        && ClientConfigContract.empty(f.invisibleAnnotations), "Unique plain fields");
        }
        // Each role is found by one trait: the @Mod annotation, an Item superclass in either
        // package layout, an Event superclass, a ForgeConfigSpec field, the EventBusSubscriber
        // annotation, or a call to IEventBus.post.
        ClassNode entry = ClientConfigContract.one(nodes, node -> ClientConfigContract.annotations(node).stream()
                .anyMatch(a -> a.desc.equals("Lnet/minecraftforge/fml/common/Mod;")), "entry");
        ClassNode item = ClientConfigContract.one(nodes, node -> Set.of("net/minecraft/item/Item",
                "net/minecraft/world/item/Item").contains(node.superName), "item");
        ClassNode event = ClientConfigContract.one(nodes, node -> "net/minecraftforge/eventbus/api/Event".equals(
                node.superName), "event");
        ClassNode config = ClientConfigContract.one(nodes, node -> node.fields.stream().anyMatch(f ->
                f.desc.equals("Lnet/minecraftforge/common/ForgeConfigSpec;")), "config");
        ClassNode commands = ClientConfigContract.one(nodes, node -> ClientConfigContract.annotations(node)
                .stream().anyMatch(a -> a.desc.equals(SUBSCRIBER)), "commands");
        ClassNode flow = ClientConfigContract.one(nodes, node -> node.methods.stream()
                .flatMap(m -> ClientConfigContract.code(m).stream())
                .anyMatch(i -> i instanceof MethodInsnNode c
                        && c.owner.equals(BUS) && c.name.equals("post")), "event flow");
        // hooks is a class that matches none of the six roles above, so it has to be chosen after
        // them.
        ClassNode hooks = ClientConfigContract.one(nodes, node -> !List.of(entry, item, event,
                config, commands, flow).contains(node), "config hooks");
        // Seven distinct roles across seven classes means each class holds exactly one role, so a
        // class that matches two traits fails here.
        require(new HashSet<>(List.of(entry, item, event, config, commands, flow, hooks)).size() == 7,
                "Distinct roles");
        for (ClassNode n : List.of(config, commands, hooks))
            require(n.superName.equals("java/lang/Object"), "Object helpers");
        require(ClientConfigContract.annotations(config).isEmpty()
                && ClientConfigContract.annotations(hooks).isEmpty(), "No implicit config hooks");
        // Method annotations are allowed only in commands, where commands() later limits them to a
        // single @SubscribeEvent.
        for (ClassNode n : nodes.values())
            for (MethodNode m : n.methods)
                if (n != commands)
                    require(ClientConfigContract.empty(m.visibleAnnotations)
                            && ClientConfigContract.empty(m.invisibleAnnotations), "Only explicit command subscriber");

        // validateConfig supplies the spec field and the enabled and factor members, whose names
        // every later config check uses.
        LifecycleProfileShape.ConfigShape cfg = LifecycleProfileShape.validateConfig(config);
        // Public static final for the spec, and private static final for every other config field.
        require(cfg.spec().access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL), "Owned immutable spec identity");
        for (FieldNode f : config.fields)
            if (f != cfg.spec()) require(f.access == (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL), "Native private values");
        // The private constructor must be exactly ALOAD 0, the Object super call and RETURN, so
        // constructing config does nothing else.
        ClientConfigContract.exact(ClientConfigContract.method(config, "<init>", "()V", Opcodes.ACC_PRIVATE),
                ClientConfigContract.v(Opcodes.ALOAD, 0), ClientConfigContract.m(Opcodes.INVOKESPECIAL, "java/lang/Object",
                        "<init>", "()V"), ClientConfigContract.op(Opcodes.RETURN));
        // These two calls check only that the accessors exist, with these descriptors and public
        // static access.
        ClientConfigContract.method(config, cfg.enabled().name, "()Z", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);
        ClientConfigContract.method(config, cfg.factor().name, "()I", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);

        // legacy is true only when the item extends net/minecraft/item/Item; it then switches the
        // names for the spec type, RegistryObject, the config events and the command classes.
        boolean legacy = item.superName.equals("net/minecraft/item/Item");
        MethodNode ctor = ClientConfigContract.method(entry, "<init>", "()V", Opcodes.ACC_PUBLIC);
        List<AbstractInsnNode> c = ClientConfigContract.code(ctor);
        // Exact counts of four fields, five methods and twenty constructor instructions make the
        // fixed constructor positions below meaningful.
        require(entry.fields.size() == 4 && entry.methods.size() == 5 && c.size() == 20,
                "Integrated constructor shape");
        // Instructions 6 to 9 must be ModLoadingContext.get().registerConfig(COMMON, spec). The
        // spec parameter is typed as ForgeConfigSpec in legacy mode and as IConfigSpec otherwise.
        ClientConfigContract.same(c.get(6), ClientConfigContract.m(Opcodes.INVOKESTATIC, LOADING, "get",
                "()Lnet/minecraftforge/fml/ModLoadingContext;"));
        ClientConfigContract.same(c.get(7), ClientConfigContract.f(Opcodes.GETSTATIC, CONFIG + "$Type", "COMMON",
                "Lnet/minecraftforge/fml/config/ModConfig$Type;"));
        ClientConfigContract.same(c.get(8), ClientConfigContract.f(Opcodes.GETSTATIC, config.name, cfg.spec().name, cfg.spec().desc));
        ClientConfigContract.same(c.get(9), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, LOADING, "registerConfig",
                "(Lnet/minecraftforge/fml/config/ModConfig$Type;L"
                        + (legacy ? SPEC : "net/minecraftforge/fml/config/IConfigSpec") + ";)V"));
        // The hooks install method's name is taken from the call itself; only the static dispatch,
        // the owner hooks and the ()V descriptor are enforced. The instanceof check comes first so
        // the cast cannot fail.
        require(c.get(18) instanceof MethodInsnNode, "Config installation");
        MethodInsnNode install = (MethodInsnNode) c.get(18);
        ClientConfigContract.same(install, ClientConfigContract.m(Opcodes.INVOKESTATIC, hooks.name, install.name, "()V"));
        // Instruction 15 must build a Consumer lambda for FMLCommonSetupEvent, implemented in
        // entry; its handle gives the name and descriptor of the setup method.
        Handle setupHandle = ClientConfigContract.callback(c.get(15), "java/util/function/Consumer",
                "accept", "(Ljava/lang/Object;)V",
                "(Lnet/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent;)V", entry.name);
        MethodNode setup = ClientConfigContract.method(entry, setupHandle.getName(), setupHandle.getDesc(), Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        List<AbstractInsnNode> setupCode = ClientConfigContract.code(setup);
        // Setup has five instructions, and its second one must build a Runnable whose target,
        // work, is the queued late step.
        require(setupCode.size() == 5, "Queued setup");
        Handle workHandle = ClientConfigContract.callback(setupCode.get(1), "java/lang/Runnable", "run",
                "()V", "()V", entry.name);
        MethodNode work = ClientConfigContract.method(entry, workHandle.getName(), "()V", Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        List<AbstractInsnNode> w = ClientConfigContract.code(work);
        // Checked with instanceof before run is cast from index 4, so a wrong node fails with a
        // reason instead of a ClassCastException.
        require(w.size() == 6 && w.get(3) instanceof FieldInsnNode && w.get(4) instanceof MethodInsnNode,
                "Late registry read then event post");
        // RegistryObject lives in a different package for each layout, and its get descriptor also
        // differs, as the exact check below shows.
        String object = legacy ? "net/minecraftforge/fml/RegistryObject"
                : "net/minecraftforge/registries/RegistryObject";
        FieldNode token = ClientConfigContract.fieldOf(entry, "L" + object + ";");
        FieldNode observed = ClientConfigContract.fieldOf(entry, "L" + item.superName + ";");
        // The field has no constant value, so it is only filled when the queued work runs.
        require(observed.access == (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC) && observed.value == null, "Private late item");
        MethodInsnNode run = (MethodInsnNode) w.get(4);
        // Work must do exactly this: read token, call get, cast to the item superclass, store the
        // result into observed, then call the flow method. So the registry read always comes
        // before the event post.
        ClientConfigContract.exact(work, ClientConfigContract.f(Opcodes.GETSTATIC, entry.name, token.name, token.desc),
                ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, object, "get",
                        legacy ? "()Lnet/minecraftforge/registries/IForgeRegistryEntry;" : "()Ljava/lang/Object;"),
                ClientConfigContract.type(Opcodes.CHECKCAST, item.superName),
                ClientConfigContract.f(Opcodes.PUTSTATIC, entry.name, observed.name, observed.desc),
                ClientConfigContract.m(Opcodes.INVOKESTATIC, flow.name, run.name, "()V"), ClientConfigContract.op(Opcodes.RETURN));
        // Exactly one entry method may return the item superclass type, and it must do nothing but
        // return observed.
        List<MethodNode> getters = entry.methods.stream().filter(x -> x.desc.equals("()L" + item.superName + ";")).toList();
        require(getters.size() == 1, "Single late observation");
        MethodNode getter = ClientConfigContract.method(entry, getters.get(0).name, getters.get(0).desc, Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);
        ClientConfigContract.exact(getter, ClientConfigContract.f(Opcodes.GETSTATIC, entry.name, observed.name, observed.desc),
                ClientConfigContract.op(Opcodes.ARETURN));

        // Builds a copy of entry without the late read. The copy drops the observed field, work
        // and the getter, cuts the config and hook calls from the constructor, and points the
        // setup lambda straight at the flow method.
        ClassNode projected = new ClassNode();
        entry.accept(projected);
        projected.fields.removeIf(field -> field.name.equals(observed.name));
        projected.methods.removeIf(x -> (x.name.equals(work.name) && x.desc.equals(work.desc))
                || (x.name.equals(getter.name) && x.desc.equals(getter.desc)));
        MethodNode pc = ClientConfigContract.method(projected, "<init>", "()V", Opcodes.ACC_PUBLIC);
        List<AbstractInsnNode> original = ClientConfigContract.code(pc);
        // original is captured before any removal, and nodes are removed by reference, so 6, 7, 8,
        // 9 and 18 keep their original positions instead of shifting.
        for (int i : new int[]{6, 7, 8, 9, 18}) pc.instructions.remove(original.get(i));
        MethodNode ps = ClientConfigContract.method(projected, setup.name, setup.desc, setup.access);
        InvokeDynamicInsnNode projectedDynamic = (InvokeDynamicInsnNode) ClientConfigContract.code(ps).get(1);
        // The array is cloned before the swap, so entry's own instruction keeps its original
        // arguments even if the copy received the same array.
        projectedDynamic.bsmArgs = projectedDynamic.bsmArgs.clone();
        // In a lambda call site's bootstrap arguments, index 1 is the implementation method
        // handle; replacing it makes the queued Runnable call the flow method directly, skipping
        // work.
        projectedDynamic.bsmArgs[1] = new Handle(Opcodes.H_INVOKESTATIC, flow.name, run.name, "()V", false);
        ClientConfigContract.registrationEnvelope(projected, item, ClientConfigContract.code(pc));
        // Only four classes go into the event-priority inspection: the projected entry, item,
        // event and flow.
        EventPriorityContract.Proof ep = EventPriorityContract.inspect(Map.of(
                projected.name, projected, item.name, item, event.name, event, flow.name, flow));

        // The config hooks are checked before the command tree, and each check returns its own
        // part of the contract tree.
        Map<String, Object> reload = reload(hooks, install.name, config, cfg, legacy);
        Map<String, Object> cmd = commands(commands, entry, config, cfg, legacy);
        List<AbstractInsnNode> init = ClientConfigContract.code(
                ClientConfigContract.method(config, "<clinit>", "()V", Opcodes.ACC_STATIC));
        // TreeMap keeps keys sorted; Proof copies the map again into its own read-only TreeMap.
        TreeMap<String, Object> t = new TreeMap<>();
        t.put("schemaVersion", 1); t.put("contract", "lifecycle-suite-v1");
        t.put("roles", Map.of("entry", entry.name, "item", item.name, "config", config.name,
                "hooks", hooks.name, "commands", commands.name));
        // Apart from names and the nested proof, these values are fixed labels; the actual owner
        // and work name record what the projection replaced.
        t.put("eventAdmissionView", Map.of("emitted", false, "proof", ep.toTree(),
                "actualQueuedOwner", entry.name, "actualQueuedWork", work.name,
                "actualWorkSequence", List.of("LATE_REGISTRY_READ", "OWNED_EVENT_POST")));
        t.put("lateRegistry", Map.of("work", work.name, "field", observed.name,
                "phase", "COMMON_SETUP_ENQUEUE_WORK"));
        t.put("configuration", reload); t.put("commands", cmd);
        // Reads the config static initializer at fixed indices: the keys at 5 and 10, the boolean
        // default at 6 (any nonzero literal means true), the integer default at 11 and its range
        // at 12 and 13.
        t.put("schema", Map.of("booleanKey", ((LdcInsnNode) init.get(5)).cst,
                "booleanDefault", ClientConfigContract.literal(init.get(6)) != 0,
                "integerKey", ((LdcInsnNode) init.get(10)).cst,
                "integerDefault", ClientConfigContract.literal(init.get(11)),
                "minimum", ClientConfigContract.literal(init.get(12)),
                "maximum", ClientConfigContract.literal(init.get(13))));
        // Fixed values: this inspection reads class nodes only and never loads or runs them.
        t.put("runtimeValidation", "NOT_RUN"); t.put("classesExecuted", false);
        return new Proof(ep, t);
    }

    /**
     * Proves that hooks installs exactly two listeners, Loading and then Reloading. Their
     * callbacks share the enabled and factor fields but count their phases in separate counters.
     * Returns the configuration part of the tree.
     */
    private static Map<String, Object> reload(ClassNode hooks, String install, ClassNode config,
            LifecycleProfileShape.ConfigShape cfg, boolean legacy) {
        // The eight methods must be the constructor, install, two callbacks and four getters, and
        // the four fields must be enabled, factor and the two phase counters; the checks below
        // enforce both splits.
        require(hooks.fields.size() == 4 && hooks.methods.size() == 8,
                "Four volatile observations and two callbacks");
        // Each field must be private static volatile, with no constant value.
        for (FieldNode f : hooks.fields)
            require(f.access == (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE) && f.value == null, "Volatile primitive observations");
        ClientConfigContract.exact(ClientConfigContract.method(hooks, "<init>", "()V", Opcodes.ACC_PRIVATE),
                ClientConfigContract.v(Opcodes.ALOAD, 0), ClientConfigContract.m(Opcodes.INVOKESPECIAL, "java/lang/Object",
                        "<init>", "()V"), ClientConfigContract.op(Opcodes.RETURN));
        List<AbstractInsnNode> ins = ClientConfigContract.code(
                ClientConfigContract.method(hooks, install, "()V", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC));
        // Fifteen instructions: two seven-instruction listener registrations starting at 0 and at
        // 7, then RETURN at 14.
        require(ins.size() == 15, "Only Loading and Reloading on MOD bus");
        String loading = legacy ? CONFIG + "$Loading" : NEW_EVENT + "$Loading";
        String reloading = legacy ? CONFIG + "$Reloading" : NEW_EVENT + "$Reloading";
        Handle load = listener(ins, 0, loading, hooks.name);
        Handle reload = listener(ins, 7, reloading, hooks.name);
        ClientConfigContract.same(ins.get(14), ClientConfigContract.op(Opcodes.RETURN));
        // Two listeners that share one callback method fail here.
        require(!load.getName().equals(reload.getName()), "Distinct callbacks");
        List<String> loadingFields = handler(hooks, load, config, cfg, legacy);
        List<String> reloadingFields = handler(hooks, reload, config, cfg, legacy);
        // Each list holds enabled, factor and counter in that order; the first two must match
        // between callbacks and the counters must differ. For example, load might write enabled,
        // factor and loads, while reload writes enabled, factor and reloads.
        require(loadingFields.get(0).equals(reloadingFields.get(0)) && loadingFields.get(1).equals(reloadingFields.get(1)) && !loadingFields.get(2).equals(reloadingFields.get(2)),
                "Same observations, separate phase counters");
        Set<String> names = Set.of(loadingFields.get(0), loadingFields.get(1), loadingFields.get(2), reloadingFields.get(2));
        require(names.size() == 4, "Distinct config state");
        // Every hooks field must be one of the four names; the enabled field has type Z and the
        // other three have type I.
        for (FieldNode f : hooks.fields)
            require(names.contains(f.name) && f.desc.equals(f.name.equals(loadingFields.get(0)) ? "Z" : "I"),
                    "Exact primitive state");
        // Requires one public static getter for each state field, four in total.
        observations(hooks, names);
        return Map.of("scope", "COMMON", "install", install, "loading", load.getName(),
                "reloading", reload.getName(), "filter", "OWNED_SPEC_IDENTITY_AND_COMMON_TYPE",
                "thread", "NATIVE_CALLER_OR_FILE_WATCHER_NO_RESCHEDULING",
                "state", Map.of("enabled", loadingFields.get(0), "factor", loadingFields.get(1), "loads", loadingFields.get(2),
                        "reloads", reloadingFields.get(2)),
                "sync", "NONE", "reload", "NATIVE_AFTER_RELOAD_CACHE_INVALIDATION_NOT_REINITIALIZATION",
                "atomicSnapshot", false);
    }

    /**
     * Checks seven instructions starting at offset o: getting the mod event bus, NORMAL priority,
     * false for the boolean argument, the event class literal, the Consumer lambda, then
     * addListener. Returns the lambda's implementation handle.
     */
    private static Handle listener(List<AbstractInsnNode> c, int o, String event, String owner) {
        ClientConfigContract.same(c.get(o), ClientConfigContract.m(Opcodes.INVOKESTATIC, CONTEXT, "get",
                "()Lnet/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext;"));
        ClientConfigContract.same(c.get(o + 1), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, CONTEXT,
                "getModEventBus", "()Lnet/minecraftforge/eventbus/api/IEventBus;"));
        ClientConfigContract.same(c.get(o + 2), ClientConfigContract.f(Opcodes.GETSTATIC, PRIORITY, "NORMAL",
                "L" + PRIORITY + ";"));
        ClientConfigContract.same(c.get(o + 3), ClientConfigContract.op(Opcodes.ICONST_0));
        ClientConfigContract.same(c.get(o + 4), ClientConfigContract.ldc(Type.getObjectType(event)));
        // The lambda must take exactly the given event type, and hooks' name is passed as its
        // owner.
        Handle h = ClientConfigContract.callback(c.get(o + 5), "java/util/function/Consumer", "accept",
                "(Ljava/lang/Object;)V", "(L" + event + ";)V", owner);
        ClientConfigContract.same(c.get(o + 6), ClientConfigContract.m(Opcodes.INVOKEINTERFACE, BUS, "addListener",
                "(Lnet/minecraftforge/eventbus/api/EventPriority;ZLjava/lang/Class;"
                        + "Ljava/util/function/Consumer;)V"));
        return h;
    }

    /**
     * Expected layout of the twenty instructions: 0-4 compare the event's spec with this mod's
     * spec, 5-9 compare its type with COMMON, 10 returns early, 11-14 copy enabled and factor,
     * 15-18 add one to the counter, 19 returns. Returns the names of the enabled, factor and
     * counter fields.
     */
    private static List<String> handler(ClassNode hooks, Handle h, ClassNode config,
            LifecycleProfileShape.ConfigShape cfg, boolean legacy) {
        MethodNode m = ClientConfigContract.method(hooks, h.getName(), h.getDesc(), Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        List<AbstractInsnNode> c = ClientConfigContract.code(m);
        require(c.size() == 20, "Filter, reads and one phase counter only");
        // The event type comes from the handle's single parameter, so getConfig is checked against
        // the same type the listener registered.
        String event = Type.getArgumentTypes(h.getDesc())[0].getInternalName();
        for (int o : new int[]{0, 5}) {
            ClientConfigContract.same(c.get(o), ClientConfigContract.v(Opcodes.ALOAD, 0));
            ClientConfigContract.same(c.get(o + 1), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, event, "getConfig",
                    "()Lnet/minecraftforge/fml/config/ModConfig;"));
        }
        ClientConfigContract.same(c.get(2), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, CONFIG, "getSpec",
                "()L" + (legacy ? SPEC : "net/minecraftforge/fml/config/IConfigSpec") + ";"));
        ClientConfigContract.same(c.get(3), ClientConfigContract.f(Opcodes.GETSTATIC, config.name,
                cfg.spec().name, cfg.spec().desc));
        // A config whose spec is not this mod's spec jumps to RETURN at 10. A config whose type is
        // not COMMON also reaches it, because IF_ACMPEQ jumps past that RETURN only for COMMON.
        jump(c, 4, Opcodes.IF_ACMPNE, 10);
        ClientConfigContract.same(c.get(7), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, CONFIG, "getType",
                "()Lnet/minecraftforge/fml/config/ModConfig$Type;"));
        ClientConfigContract.same(c.get(8), ClientConfigContract.f(Opcodes.GETSTATIC, CONFIG + "$Type",
                "COMMON", "Lnet/minecraftforge/fml/config/ModConfig$Type;"));
        jump(c, 9, Opcodes.IF_ACMPEQ, 11);
        ClientConfigContract.same(c.get(10), ClientConfigContract.op(Opcodes.RETURN));
        // These field names are read from indices 12, 14 and 15 first, then pinned down by the
        // full tail comparison.
        String enabled = state(c.get(12)), factor = state(c.get(14)), count = state(c.get(15));
        // The tail stores both config values into hooks' fields and adds one to the phase counter;
        // for example, a counter at 2 becomes 3.
        String[] tail = {ClientConfigContract.m(Opcodes.INVOKESTATIC, config.name, cfg.enabled().name, "()Z"),
                ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, enabled, "Z"),
                ClientConfigContract.m(Opcodes.INVOKESTATIC, config.name, cfg.factor().name, "()I"),
                ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, factor, "I"),
                ClientConfigContract.f(Opcodes.GETSTATIC, hooks.name, count, "I"),
                ClientConfigContract.op(Opcodes.ICONST_1), ClientConfigContract.op(Opcodes.IADD),
                ClientConfigContract.f(Opcodes.PUTSTATIC, hooks.name, count, "I"), ClientConfigContract.op(Opcodes.RETURN)};
        for (int i = 0; i < tail.length; ++i) ClientConfigContract.same(c.get(11 + i), tail[i]);
        return List.of(enabled, factor, count);
    }

    /**
     * Proves that commands is a FORGE-bus subscriber which builds a fresh Brigadier tree on each
     * RegisterCommandsEvent: a root literal with a permission check, one integer branch and one
     * boolean branch. The handlers update owned counters.
     */
    private static Map<String, Object> commands(ClassNode n, ClassNode entry, ClassNode config,
            LifecycleProfileShape.ConfigShape cfg, boolean legacy) {
        require(n.fields.size() == 3 && n.methods.size() == 8, "Bounded fresh dispatcher command tree");
        List<AnnotationNode> anns = ClientConfigContract.annotations(n);
        // Exactly one class annotation is allowed, and it must be visible at runtime.
        require(anns.size() == 1 && n.visibleAnnotations != null && n.visibleAnnotations.size() == 1
                        && ClientConfigContract.empty(n.invisibleAnnotations),
                "Runtime subscriber only");
        List<Object> values = anns.get(0).values;
        // ASM stores annotation values as alternating names and values, so four entries mean
        // exactly two attributes.
        require(values != null && values.size() == 4,
                "Explicit modId and FORGE bus, both physical sides");

        HashMap<String, Object> attributes = new HashMap<>();
        for (int i = 0; i < values.size(); i += 2) {
            // put returns the previous value, so a repeated attribute name fails.
            require(attributes.put((String) values.get(i), values.get(i + 1)) == null,
                    "Unique subscriber attributes");
        }
        // modid must equal the constant of entry's String field. bus is an enum value, which ASM
        // stores as a descriptor and constant-name pair, here FORGE. No other attribute is
        // allowed.
        require(attributes.keySet().equals(Set.of("modid", "bus"))
                        && Objects.equals(attributes.get("modid"),
                        ClientConfigContract.fieldOf(entry, "Ljava/lang/String;").value)
                        && attributes.get("bus") instanceof String[] bus
                        && Arrays.equals(bus, new String[]{"Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber$Bus;", "FORGE"}),
                "Own FORGE subscriber");
        // Three private static int counters with no constant value; no field may hold a dispatcher
        // or an object.
        for (FieldNode f : n.fields)
            require(f.access == (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC) && f.desc.equals("I") && f.value == null,
                    "No cached dispatcher or object state");
        ClientConfigContract.exact(ClientConfigContract.method(n, "<init>", "()V", Opcodes.ACC_PRIVATE),
                ClientConfigContract.v(Opcodes.ALOAD, 0), ClientConfigContract.m(Opcodes.INVOKESPECIAL, "java/lang/Object",
                        "<init>", "()V"), ClientConfigContract.op(Opcodes.RETURN));

        // The subscriber is found by its RegisterCommandsEvent parameter, and exactly one such
        // method must exist.
        List<MethodNode> registrations = n.methods.stream()
                .filter(m -> m.desc.equals("(Lnet/minecraftforge/event/RegisterCommandsEvent;)V")).toList();
        require(registrations.size() == 1, "One command event subscriber");
        MethodNode reg = registrations.get(0);
        ClientConfigContract.method(n, reg.name, reg.desc, Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);
        // Only the subscriber carries an annotation: one visible @SubscribeEvent with no values,
        // so priority and cancellation stay at their defaults. Every other method has none.
        for (MethodNode x : n.methods)
            require(ClientConfigContract.empty(x.invisibleAnnotations)
                            && (x == reg ? x.visibleAnnotations != null && x.visibleAnnotations.size() == 1
                            && x.visibleAnnotations.get(0).desc.equals(SUBSCRIBE)
                            && ClientConfigContract.empty(x.visibleAnnotations.get(0).values)
                            : ClientConfigContract.empty(x.visibleAnnotations)),
                    "Default NORMAL noncancelled subscriber only");
        List<AbstractInsnNode> c = ClientConfigContract.code(reg);
        // Layout: 0-3 count calls, 4-10 take a new dispatcher and build the guarded root, 11-22
        // build the integer branch, 23-32 the boolean branch, 33-35 register, pop and return.
        require(c.size() == 36, "Two fresh typed command branches");
        // Names are read from fixed positions first and pinned by the comparisons below; word also
        // limits each command word to one lowercase letter followed by up to 31 lowercase letters,
        // digits or underscores.
        String calls = state(c.get(0));
        String root = word(c.get(6));
        String scaleName = word(c.get(11));
        String integerName = word(c.get(13));
        String flagName = word(c.get(23));
        String booleanName = word(c.get(25));
        require(!scaleName.equals(flagName), "Distinct command branches");
        String commands = legacy ? "net/minecraft/command/Commands" : "net/minecraft/commands/Commands";
        String source = legacy ? "net/minecraft/command/CommandSource"
                : "net/minecraft/commands/CommandSourceStack";
        // The method names for literal and argument on Commands are read from instructions 7 and
        // 17; every later literal and argument call must use the same names.
        String literal = nativeName(c.get(7));
        String argument = nativeName(c.get(17));

        // The prefix adds one to calls, gets the dispatcher from the event, and starts the root
        // literal.
        String[] prefix = {ClientConfigContract.f(Opcodes.GETSTATIC, n.name, calls, "I"),
                ClientConfigContract.op(Opcodes.ICONST_1), ClientConfigContract.op(Opcodes.IADD),
                ClientConfigContract.f(Opcodes.PUTSTATIC, n.name, calls, "I"),
                ClientConfigContract.v(Opcodes.ALOAD, 0),
                ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, "net/minecraftforge/event/RegisterCommandsEvent",
                        "getDispatcher", "()Lcom/mojang/brigadier/CommandDispatcher;"),
                ClientConfigContract.ldc(root),
                ClientConfigContract.m(Opcodes.INVOKESTATIC, commands, literal,
                        "(Ljava/lang/String;)L" + LIT + ";")};
        for (int i = 0; i < prefix.length; ++i) ClientConfigContract.same(c.get(i), prefix[i]);
        // requires takes the permission predicate, which is checked below to allow only levels 1
        // to 4.
        Handle permission = ClientConfigContract.callback(c.get(8), "java/util/function/Predicate",
                "test", "(Ljava/lang/Object;)Z", "(L" + source + ";)Z", n.name);
        ClientConfigContract.same(c.get(9), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, LIT, "requires",
                "(Ljava/util/function/Predicate;)L" + ARG + ";"));
        ClientConfigContract.same(c.get(10), ClientConfigContract.type(Opcodes.CHECKCAST, LIT));
        ClientConfigContract.same(c.get(11), ClientConfigContract.ldc(scaleName));
        ClientConfigContract.same(c.get(12), ClientConfigContract.m(Opcodes.INVOKESTATIC, commands, literal,
                "(Ljava/lang/String;)L" + LIT + ";"));
        ClientConfigContract.same(c.get(13), ClientConfigContract.ldc(integerName));
        // Bounds must satisfy 0 <= minimum <= maximum <= 1,000,000; for example, 1 to 64 passes
        // and 5 to 3 fails.
        int minimum = ClientConfigContract.literal(c.get(14)), maximum = ClientConfigContract.literal(c.get(15));
        require(minimum >= 0 && maximum >= minimum && maximum <= 1_000_000, "Finite bounded integer");
        ClientConfigContract.same(c.get(16), ClientConfigContract.m(Opcodes.INVOKESTATIC,
                BRIGADIER_PACKAGE + "arguments/IntegerArgumentType", "integer",
                "(II)L" + BRIGADIER_PACKAGE + "arguments/IntegerArgumentType;"));
        ClientConfigContract.same(c.get(17), ClientConfigContract.m(Opcodes.INVOKESTATIC, commands, argument,
                "(Ljava/lang/String;Lcom/mojang/brigadier/arguments/ArgumentType;)L" + REQ + ";"));
        Handle scale = ClientConfigContract.callback(c.get(18), BRIGADIER_PACKAGE + "Command", "run",
                "(L" + CTX + ";)I", "(L" + CTX + ";)I", n.name);
        ClientConfigContract.same(c.get(23), ClientConfigContract.ldc(flagName));
        ClientConfigContract.same(c.get(24), ClientConfigContract.m(Opcodes.INVOKESTATIC, commands, literal,
                "(Ljava/lang/String;)L" + LIT + ";"));
        ClientConfigContract.same(c.get(25), ClientConfigContract.ldc(booleanName));
        ClientConfigContract.same(c.get(26), ClientConfigContract.m(Opcodes.INVOKESTATIC,
                BRIGADIER_PACKAGE + "arguments/BoolArgumentType", "bool",
                "()L" + BRIGADIER_PACKAGE + "arguments/BoolArgumentType;"));
        ClientConfigContract.same(c.get(27), ClientConfigContract.m(Opcodes.INVOKESTATIC, commands, argument,
                "(Ljava/lang/String;Lcom/mojang/brigadier/arguments/ArgumentType;)L" + REQ + ";"));
        Handle flag = ClientConfigContract.callback(c.get(28), BRIGADIER_PACKAGE + "Command", "run",
                "(L" + CTX + ";)I", "(L" + CTX + ";)I", n.name);
        require(!flag.getName().equals(scale.getName()), "Distinct handlers");
        // Both branches close the same way at 19 and 29. executes is set on the argument, then the
        // argument is attached to its literal and that literal to the root, then the result is
        // cast back to LiteralArgumentBuilder.
        for (int o : new int[]{19, 29}) {
            ClientConfigContract.same(c.get(o), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, REQ, "executes",
                    "(Lcom/mojang/brigadier/Command;)L" + ARG + ";"));
            for (int j = 1; j <= 2; ++j)
                ClientConfigContract.same(c.get(o + j), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, LIT,
                        "then", "(L" + ARG + ";)L" + ARG + ";"));
            ClientConfigContract.same(c.get(o + 3), ClientConfigContract.type(Opcodes.CHECKCAST, LIT));
        }
        // The finished root is registered, and the returned node is discarded by POP.
        ClientConfigContract.same(c.get(33), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, BRIGADIER_PACKAGE + "CommandDispatcher",
                "register", "(L" + LIT + ";)L" + BRIGADIER_PACKAGE + "tree/LiteralCommandNode;"));
        ClientConfigContract.same(c.get(34), ClientConfigContract.op(Opcodes.POP));
        ClientConfigContract.same(c.get(35), ClientConfigContract.op(Opcodes.RETURN));

        // The predicate loads the source, pushes a permission level and calls one int-to-boolean
        // method on it. That method's name is read from the call itself, so only its owner, opcode
        // and descriptor are enforced.
        MethodNode pm = ClientConfigContract.method(n, permission.getName(), permission.getDesc(), Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        List<AbstractInsnNode> p = ClientConfigContract.code(pm);
        require(p.size() == 4, "Native permission predicate");
        int level = ClientConfigContract.literal(p.get(1));
        // Level 0 is rejected; levels 1 to 4 pass.
        require(level >= 1 && level <= 4, "Non-public permission level");
        ClientConfigContract.same(p.get(0), ClientConfigContract.v(Opcodes.ALOAD, 0));
        ClientConfigContract.same(p.get(2), ClientConfigContract.m(Opcodes.INVOKEVIRTUAL, source,
                nativeName(p.get(2)), "(I)Z"));
        ClientConfigContract.same(p.get(3), ClientConfigContract.op(Opcodes.IRETURN));

        // Both handlers must be private static methods of commands, with their sizes fixed at 18
        // for scale and 16 for flag.
        MethodNode sm = ClientConfigContract.method(n, scale.getName(), scale.getDesc(), Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        List<AbstractInsnNode> s = ClientConfigContract.code(sm);
        require(s.size() == 18, "Config-sensitive integer execution");
        MethodNode fm = ClientConfigContract.method(n, flag.getName(), flag.getDesc(), Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        List<AbstractInsnNode> f = ClientConfigContract.code(fm);
        require(f.size() == 16, "Boolean execution");
        // executions and result are named in the scale handler, and the flag handler must use the
        // same two fields.
        String executions = state(s.get(4)), result = state(s.get(15));
        require(Set.of(calls, executions, result).size() == 3, "Distinct command observations");
        // Both handlers read their argument into local 1, then add one to executions.
        for (List<AbstractInsnNode> code : List.of(s, f)) {
            ClientConfigContract.same(code.get(0), ClientConfigContract.v(Opcodes.ALOAD, 0));
            ClientConfigContract.same(code.get(3), ClientConfigContract.v(Opcodes.ISTORE, 1));
            ClientConfigContract.same(code.get(4), ClientConfigContract.f(Opcodes.GETSTATIC, n.name, executions, "I"));
            ClientConfigContract.same(code.get(5), ClientConfigContract.op(Opcodes.ICONST_1));
            ClientConfigContract.same(code.get(6), ClientConfigContract.op(Opcodes.IADD));
            ClientConfigContract.same(code.get(7), ClientConfigContract.f(Opcodes.PUTSTATIC, n.name, executions, "I"));
        }
        ClientConfigContract.same(s.get(1), ClientConfigContract.ldc(integerName));
        ClientConfigContract.same(s.get(2), ClientConfigContract.m(Opcodes.INVOKESTATIC,
                BRIGADIER_PACKAGE + "arguments/IntegerArgumentType", "getInteger",
                "(L" + CTX + ";Ljava/lang/String;)I"));
        ClientConfigContract.same(s.get(8), ClientConfigContract.m(Opcodes.INVOKESTATIC, config.name,
                cfg.enabled().name, "()Z"));
        // If enabled() is false, control jumps to ICONST_0; otherwise factor times the argument is
        // computed. For example, factor 3 and argument 7 store 21, while a disabled config stores
        // 0.
        jump(s, 9, Opcodes.IFEQ, 14);
        ClientConfigContract.same(s.get(10), ClientConfigContract.m(Opcodes.INVOKESTATIC, config.name,
                cfg.factor().name, "()I"));
        ClientConfigContract.same(s.get(11), ClientConfigContract.v(Opcodes.ILOAD, 1));
        ClientConfigContract.same(s.get(12), ClientConfigContract.op(Opcodes.IMUL));
        jump(s, 13, Opcodes.GOTO, 15);
        ClientConfigContract.same(s.get(14), ClientConfigContract.op(Opcodes.ICONST_0));
        ClientConfigContract.same(f.get(1), ClientConfigContract.ldc(booleanName));
        ClientConfigContract.same(f.get(2), ClientConfigContract.m(Opcodes.INVOKESTATIC,
                BRIGADIER_PACKAGE + "arguments/BoolArgumentType", "getBool",
                "(L" + CTX + ";Ljava/lang/String;)Z"));
        ClientConfigContract.same(f.get(8), ClientConfigContract.v(Opcodes.ILOAD, 1));
        // The boolean handler stores 1 for true and 0 for false.
        jump(f, 9, Opcodes.IFEQ, 12);
        ClientConfigContract.same(f.get(10), ClientConfigContract.op(Opcodes.ICONST_1));
        jump(f, 11, Opcodes.GOTO, 13);
        ClientConfigContract.same(f.get(12), ClientConfigContract.op(Opcodes.ICONST_0));
        // Both handlers end by storing the result, reading it back and returning it; o is the size
        // minus 3, which gives 15 for scale and 13 for flag.
        for (List<AbstractInsnNode> code : List.of(s, f)) {
            int o = code.size() - 3;
            ClientConfigContract.same(code.get(o), ClientConfigContract.f(Opcodes.PUTSTATIC, n.name, result, "I"));
            ClientConfigContract.same(code.get(o + 1), ClientConfigContract.f(Opcodes.GETSTATIC, n.name, result, "I"));
            ClientConfigContract.same(code.get(o + 2), ClientConfigContract.op(Opcodes.IRETURN));
        }
        // Requires exactly three getters, one each for calls, executions and result.
        observations(n, Set.of(calls, executions, result));
        return Map.of("root", root, "integer", Map.of("literal", scaleName, "argument",
                integerName, "min", minimum, "max", maximum), "boolean",
                Map.of("literal", flagName, "argument", booleanName), "permission", level,
                "bus", "FORGE", "dispatcher", "FRESH_TREE_PER_REGISTER_COMMANDS_EVENT",
                "execution", "NATIVE_SERVER_COMMAND_CALLER", "effects", "OWNED_COUNTER_AND_RESULT_ONLY",
                "config", "READ_CURRENT_NATIVE_VALUES_ON_EACH_INTEGER_EXECUTION");
    }

    private static void observations(ClassNode n, Set<String> names) {
        List<MethodNode> getters = n.methods.stream().filter(x -> x.desc.equals("()I") || x.desc.equals("()Z")).toList();
        require(getters.size() == names.size(), "Complete observation methods");
        HashSet<String> seen = new HashSet<>();
        for (MethodNode g : getters) {
            require(g.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC) && ClientConfigContract.code(g).size() == 2, "Pure getter");
            String field = state(ClientConfigContract.code(g).get(0));
            require(names.contains(field) && seen.add(field), "Distinct owned observations");
            ClientConfigContract.exact(g, ClientConfigContract.f(Opcodes.GETSTATIC, n.name, field, g.desc.substring(2)),
                    ClientConfigContract.op(Opcodes.IRETURN));
        }
    }

    /**
     * Requires the node at index to be a jump with the given opcode that lands exactly on the node
     * at destination.
     */
    private static void jump(List<AbstractInsnNode> c, int index, int opcode, int destination) {
        require(c.get(index) instanceof JumpInsnNode && c.get(index).getOpcode() == opcode,
                "Exact branch");
        AbstractInsnNode i = ((JumpInsnNode) c.get(index)).label;
        while (i != null && i.getOpcode() < 0) i = i.getNext();
        require(i == c.get(destination), "Exact branch destination, no bypassed effects");
    }

    /**
     * Returns the field name of a field instruction; the callers then compare the full instruction
     * to pin its owner and type.
     */
    private static String state(AbstractInsnNode i) {
        require(i instanceof FieldInsnNode, "Explicit state field");
        return ((FieldInsnNode) i).name;
    }

    /**
     * Returns the called method's name, so later checks can require the same name elsewhere.
     */
    private static String nativeName(AbstractInsnNode i) {
        require(i instanceof MethodInsnNode, "Explicit native call");
        return ((MethodInsnNode) i).name;
    }

    /**
     * Accepts only String constants of 1 to 32 characters that start with a lowercase letter.
     */
    private static String word(AbstractInsnNode i) {
        require(i instanceof LdcInsnNode l && l.cst instanceof String s
                && s.matches("[a-z][a-z0-9_]{0,31}"), "Bounded command word");
        return (String) ((LdcInsnNode) i).cst;
    }

    /**
     * Runs the full inspection, then passes LogicProfileShape a reduced copy of entry together
     * with the item.
     */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        Proof proof = inspect(nodes);
        ClassNode n = new ClassNode();
        nodes.get(proof.entry()).accept(n);
        // Keeps only public static final fields, and only constructors and static initializers.
        n.fields.removeIf(f -> f.access != (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL));
        n.methods.removeIf(m -> !m.name.equals("<init>") && !m.name.equals("<clinit>"));
        MethodNode ctor = ClientConfigContract.method(n, "<init>", "()V", Opcodes.ACC_PUBLIC);
        // Removes trailing nodes until the code list has six entries, which is the part before
        // config registration at index 6, then appends RETURN; for example, twenty instructions
        // shrink to six and end as seven.
        while (ClientConfigContract.code(ctor).size() > 6) ctor.instructions.remove(
                ctor.instructions.getLast());
        ctor.instructions.add(new InsnNode(Opcodes.RETURN));
        return LogicProfileShape.validate(Map.of(n.name, n, proof.item(), nodes.get(proof.item())), modId, version);
    }

    /**
     * True when EventPriorityContract.accepts holds for any of the four Loading or Reloading event
     * types, in either naming; the arguments are passed through unchanged.
     */
    public static boolean accepts(String contract, String name, Type sam, Type instantiated, Type factory) {
        return Stream.of(CONFIG + "$Loading", CONFIG + "$Reloading",
                        NEW_EVENT + "$Loading", NEW_EVENT + "$Reloading")
                .anyMatch(e -> EventPriorityContract.accepts(e, contract, name, sam, instantiated, factory));
    }

    /**
     * Each failure carries this contract's prefix followed by the reason, for example
     * "LIFECYCLE_SUITE_UNSUPPORTED: Bounded graph".
     */
    private static void require(boolean value, String why) {
        if (!value) throw new TransformationException("LIFECYCLE_SUITE_UNSUPPORTED: " + why);
    }

    private LifecycleSuiteContract() {}
}
