/*
 * Verifies, instruction by instruction, that four compiled classes match one fixed Forge event
 * pattern and records what it found. inspect applies per-class limits, then assigns the mod entry,
 * Item subclass, Event subclass and helper roles by unique predicates. It then walks the entry
 * constructor, the setup callback, the helper's installer, handlers, work method and getters,
 * comparing each real instruction with a token string built by the formatting helpers. Every
 * failed check throws TransformationException through require, so a returned Proof means every
 * check passed. validate reruns inspect and passes a trimmed copy of the entry, plus the item, to
 * LogicProfileShape.validate.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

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

/** Checks that exactly four owned classes follow the fixed event priority/cancellation shape. */
public final class EventPriorityContract {
    public static final String EVENT = "net/minecraftforge/eventbus/api/Event";
    public static final String CANCELABLE = "net/minecraftforge/eventbus/api/Cancelable";
    public static final String PRIORITY = "net/minecraftforge/eventbus/api/EventPriority";
    public static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
    public static final String FORGE = "net/minecraftforge/common/MinecraftForge";
    public static final String SETUP = "net/minecraftforge/fml/event/lifecycle/FMLCommonSetupEvent";
    private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    /**
     * Descriptor of IEventBus.addListener taking a priority, a receiveCancelled boolean, the event
     * class and a Consumer, which is the argument order the listener blocks push.
     */
    private static final String ADD = "(Lnet/minecraftforge/eventbus/api/EventPriority;ZLjava/lang/Class;Ljava/util/function/Consumer;)V";
    /**
     * Descriptor of LambdaMetafactory.metafactory, used to recognise the bootstrap method of each
     * lambda call site.
     */
    private static final String BSM = "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;"
            + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;"
            + "Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

    private EventPriorityContract() {
    }

    /** Names of the classes, callbacks and state fields found for each role, plus the low listener's flag. */
    public record Proof(String entry, String item, String event, String flow, String setup, String install,
                        String run, String high, String low, String trace, String cancelled, boolean receiveCancelled) {
        /**
         * Builds a key-sorted report; Map.of and List.of reject null values, so every name in the
         * record must be non-null, which inspect guarantees when it builds the record.
         */
        public Map<String, Object> toTree() {
            var t = new TreeMap<String, Object>();
            t.put("schemaVersion", 1);
            t.put("contract", "event-priority-cancellation-v1");
            t.put("roles", Map.of("entry", entry, "item", item, "event", event, "flow", flow));
            t.put("setup", Map.of("bus", "MOD", "phase", "FMLCommonSetupEvent", "priority", "NORMAL",
                    "receiveCancelled", false, "callback", setup, "work", run, "dispatch", "enqueueWork"));
            t.put("listeners", List.of(
                    Map.of("bus", "FORGE", "priority", "HIGH", "receiveCancelled", false, "method", high),
                    Map.of("bus", "FORGE", "priority", "LOW", "receiveCancelled", receiveCancelled, "method", low)));
            t.put("installation", install);
            t.put("state", Map.of("trace", trace, "cancelled", cancelled));
            // Expected trace after the posted event: the high handler turns 0 into 0*10+1 = 1 and
            // cancels, and the low handler runs only when it receives cancelled events, giving
            // 1*10+2 = 12.
            t.put("isolatedOracle", Map.of("beforeWorkTrace", 0, "afterWorkTrace",
                    receiveCancelled ? 12 : 1, "postReturnsCancelled", true, "qualification", "EXPECTED_NOT_EXECUTED"));
            t.put("runtimeValidation", "NOT_RUN");
            t.put("classesExecuted", false);
            return Collections.unmodifiableMap(t);
        }
    }

    /**
     * Returns a Proof only if every check passes; otherwise the first failing require aborts with
     * its message.
     */
    public static Proof inspect(Map<String, ClassNode> nodes) {
        // Map keys must equal each node's internal name, and the four role predicates below depend
        // on exactly four entries.
        require(nodes != null && nodes.size() == 4, "Exactly four owned classes");
        for (var owned : nodes.entrySet()) {
            OperationControl.checkpoint();
            var node = owned.getValue();
            require(node != null && owned.getKey().equals(node.name)
                    && !LegacyReferenceScanner.isProtectedDefinition(node.name), "Owned class identity");
            // Access must equal exactly public|final|super, so any extra flag, such as abstract or
            // synthetic, is rejected.
            require(node.version == Opcodes.V1_8
                    && node.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                    && node.interfaces.isEmpty(), "Only final public Java 8 concrete classes");
            // These are the loosest bounds over all roles; each role gets tighter exact counts
            // later.
            require(node.methods.size() <= 8 && node.fields.size() <= 3, "Member bound");
            var members = new HashSet<String>();
            for (var method : node.methods) {
                // instructions.size() counts labels, line numbers and frames too, so the 128 cap
                // applies to all nodes, not only real opcodes.
                require(members.add(method.name + method.desc) && method.instructions.size() <= 128,
                        "Method/instruction bound");
                require(method.tryCatchBlocks.isEmpty() && method.exceptions.isEmpty(),
                        "No event exceptions/handlers");
                require(empty(method.visibleAnnotations) && empty(method.invisibleAnnotations),
                        "No implicit subscribers");
                // With jumps and switches banned, every method runs straight through, so the
                // positional instruction checks below describe its whole behaviour.
                for (var iterator = method.instructions.iterator(); iterator.hasNext();) {
                    var next = iterator.next();
                    require(!(next instanceof JumpInsnNode) && !(next instanceof TableSwitchInsnNode)
                            && !(next instanceof LookupSwitchInsnNode), "No hidden event control flow");
                }
            }
            members.clear();
            for (var field : node.fields) {
                require(members.add(field.name + field.desc), "Duplicate field");
            }
        }
        // Roles are picked by predicates that must each match exactly one class; the Mod
        // annotation may be visible or invisible here, and visibility is checked afterwards.
        var entry = one(nodes, value -> annotations(value).stream().anyMatch(note -> MOD.equals(note.desc)), "entry");
        var event = one(nodes, value -> EVENT.equals(value.superName), "event");
        var item = one(nodes, value -> Set.of("net/minecraft/item/Item", "net/minecraft/world/item/Item")
                .contains(value.superName), "item");
        // Identity comparison leaves the fourth class; if one class satisfied two earlier
        // predicates, two candidates would remain and this lookup would fail.
        var flow = one(nodes, value -> value != entry && value != event && value != item, "flow");
        require("java/lang/Object".equals(entry.superName) && "java/lang/Object".equals(flow.superName),
                "Owned Object roles");
        // Requiring one annotation in total and one visible one forces the Mod annotation to be
        // runtime-visible.
        require(annotations(entry).size() == 1 && entry.visibleAnnotations != null
                && entry.visibleAnnotations.size() == 1
                && empty(entry.invisibleAnnotations) && annotations(item).isEmpty() && annotations(flow).isEmpty(),
                "Runtime-visible Mod and empty helper annotations");
        require(annotations(event).size() == 1 && event.visibleAnnotations != null
                && event.visibleAnnotations.size() == 1
                && empty(event.invisibleAnnotations)
                && annotations(event).get(0).desc.equals("L" + CANCELABLE + ";")
                && empty(annotations(event).get(0).values), "Owned event must have only @Cancelable");
        // The single method must be the constructor, which is then matched exactly against a bare
        // super() call.
        require(event.fields.isEmpty() && event.methods.size() == 1, "Event payload/override/initializer unsupported");
        var eventCtor = method(event, "<init>", "()V", Opcodes.ACC_PUBLIC);
        exact(eventCtor, v(Opcodes.ALOAD, 0), m(Opcodes.INVOKESPECIAL, EVENT, "<init>", "()V"), op(Opcodes.RETURN));
        // Only the count of eight real instructions is checked for the item constructor.
        require(item.fields.isEmpty() && item.methods.size() == 1
                && code(method(item, "<init>", "()V", Opcodes.ACC_PUBLIC)).size() == 8,
                "Plain native item constructor only");
        // Seven methods: constructor, installer, two handlers, the work method and two getters,
        // all pinned down below.
        require(flow.fields.size() == 2 && flow.methods.size() == 7, "Finite event helper only");
        var trace = fieldOf(flow, "I");
        var cancelled = fieldOf(flow, "Z");
        // A null value means no ConstantValue attribute, so both fields start at 0 and false.
        flow.fields.forEach(field -> require(field.access == (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)
                && field.value == null, "Zero-initialized private primitive state"));
        exact(method(flow, "<init>", "()V", Opcodes.ACC_PRIVATE), v(Opcodes.ALOAD, 0),
                m(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V"), op(Opcodes.RETURN));
        // Only the constructor and the setup callback are examined among the three methods.
        require(entry.fields.size() == 3 && entry.methods.size() == 3, "Registration, constructor and one setup callback only");
        var ctor = method(entry, "<init>", "()V", Opcodes.ACC_PUBLIC);
        var ctorCode = code(ctor);
        // Indexes 0 to 5 are not checked here; validate forwards exactly those six instructions to
        // LogicProfileShape.
        require(ctorCode.size() == 15, "Constructor registration/listener/install envelope");
        // Indexes 6 to 12 register the setup callback on the mod bus with NORMAL priority and
        // receiveCancelled false.
        same(ctorCode.get(6), m(Opcodes.INVOKESTATIC, CONTEXT, "get", "()L" + CONTEXT + ";"));
        same(ctorCode.get(7), m(Opcodes.INVOKEVIRTUAL, CONTEXT, "getModEventBus",
                "()L" + BUS + ";"));
        same(ctorCode.get(8), f(Opcodes.GETSTATIC, PRIORITY, "NORMAL", "L" + PRIORITY + ";"));
        same(ctorCode.get(9), op(Opcodes.ICONST_0));
        same(ctorCode.get(10), ldc(Type.getObjectType(SETUP)));
        // The lambda must target a static method of the entry that takes FMLCommonSetupEvent.
        var setup = callback(ctorCode.get(11), "java/util/function/Consumer", "accept",
                "(Ljava/lang/Object;)V", "(L" + SETUP + ";)V", entry.name);
        same(ctorCode.get(12), m(Opcodes.INVOKEINTERFACE, BUS, "addListener", ADD));
        // The cast below needs this instanceof check so that a non-method node fails with a
        // message instead of a ClassCastException.
        require(ctorCode.get(13) instanceof MethodInsnNode, "Explicit helper installation required");
        var installCall = (MethodInsnNode) ctorCode.get(13);
        // The call's own name is accepted, but owner, opcode and ()V descriptor are pinned, and
        // the name later selects the installer.
        same(installCall, m(Opcodes.INVOKESTATIC, flow.name, installCall.name, "()V"));
        same(ctorCode.get(14), op(Opcodes.RETURN));
        // Access must equal private|static exactly, so the lambda target may carry no other flags.
        var setupMethod = method(entry, setup.getName(), setup.getDesc(), Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        var setupCode = code(setupMethod);
        // The setup event is loaded, wrapped with a Runnable pointing to the helper, and enqueued,
        // and the returned CompletableFuture is popped.
        require(setupCode.size() == 5, "Only enqueued work in common setup");
        same(setupCode.get(0), v(Opcodes.ALOAD, 0));
        var run = callback(setupCode.get(1), "java/lang/Runnable", "run", "()V", "()V", flow.name);
        same(setupCode.get(2), m(Opcodes.INVOKEVIRTUAL, SETUP, "enqueueWork",
                "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;"));
        same(setupCode.get(3), op(Opcodes.POP));
        same(setupCode.get(4), op(Opcodes.RETURN));
        var install = method(flow, installCall.name, "()V", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);
        // Thirteen real instructions: two six-instruction listener blocks at offsets 0 and 6, then
        // RETURN at 12.
        var registrations = code(install);
        require(registrations.size() == 13, "Exactly two listener registrations");
        var high = listener(registrations, 0, event.name, flow.name, "HIGH", false);
        // Index 8 is offset 6 plus 2, the receiveCancelled constant of the second block, read
        // first so that either literal is accepted.
        int flag = registrations.get(8).getOpcode();
        require(flag == Opcodes.ICONST_0 || flag == Opcodes.ICONST_1, "Literal receiveCancelled");
        boolean receive = flag == Opcodes.ICONST_1;
        var low = listener(registrations, 6, event.name, flow.name, "LOW", receive);
        same(registrations.get(12), op(Opcodes.RETURN));
        // Both handlers share the (event)V descriptor and run and install share ()V, so equal
        // names would point two roles at one method.
        require(!high.getName().equals(low.getName()) && !run.getName().equals(install.name),
                "Distinct callback roles");
        var highHandler = method(flow, high.getName(), high.getDesc(), Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        var lowHandler = method(flow, low.getName(), low.getDesc(), Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC);
        // The high handler sets trace to trace*10+1 and then cancels the event through the base
        // Event class owner.
        exact(highHandler, f(Opcodes.GETSTATIC, flow.name, trace.name, "I"), integer(10), op(Opcodes.IMUL),
                op(Opcodes.ICONST_1), op(Opcodes.IADD), f(Opcodes.PUTSTATIC, flow.name, trace.name, "I"),
                v(Opcodes.ALOAD, 0), op(Opcodes.ICONST_1),
                m(Opcodes.INVOKEVIRTUAL, EVENT, "setCanceled", "(Z)V"), op(Opcodes.RETURN));
        // The low handler appends digit 2 to the trace without touching the event.
        exact(lowHandler, f(Opcodes.GETSTATIC, flow.name, trace.name, "I"), integer(10), op(Opcodes.IMUL),
                op(Opcodes.ICONST_2), op(Opcodes.IADD), f(Opcodes.PUTSTATIC, flow.name, trace.name, "I"),
                op(Opcodes.RETURN));
        // Posts a fresh owned event on the Forge bus and stores post's boolean result in the
        // cancelled field.
        var work = method(flow, run.getName(), "()V", Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC);
        exact(work, f(Opcodes.GETSTATIC, FORGE, "EVENT_BUS", "L" + BUS + ";"),
                type(Opcodes.NEW, event.name), op(Opcodes.DUP),
                m(Opcodes.INVOKESPECIAL, event.name, "<init>", "()V"),
                m(Opcodes.INVOKEINTERFACE, BUS, "post", "(L" + EVENT + ";)Z"),
                f(Opcodes.PUTSTATIC, flow.name, cancelled.name, "Z"), op(Opcodes.RETURN));
        // Only methods with these two descriptors count as getters; the set comparison rejects two
        // getters of the same type.
        var getters = flow.methods.stream()
                .filter(value -> value.desc.equals("()I") || value.desc.equals("()Z")).toList();
        require(getters.size() == 2 && getters.stream().map(value -> value.desc).collect(Collectors.toSet())
                .equals(Set.of("()I", "()Z")), "Exactly two read-only observations");
        for (var getter : getters) {
            require(getter.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC), "Public static getter");
            var stateField = getter.desc.equals("()I") ? trace : cancelled;
            exact(getter, f(Opcodes.GETSTATIC, flow.name, stateField.name, stateField.desc),
                    op(Opcodes.IRETURN));
        }
        return new Proof(entry.name, item.name, event.name, flow.name, setup.getName(), install.name,
                run.getName(), high.getName(), low.getName(), trace.name, cancelled.name, receive);
    }

    /** Validates the entry's constructor, cut down to its first six instructions, together with the item. */
    static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        // Throws before any projection if the full contract does not hold.
        var proof = inspect(nodes);
        // accept copies the entry into a fresh node, so the trimming below leaves the caller's
        // node untouched.
        var projected = new ClassNode();
        nodes.get(proof.entry()).accept(projected);
        // Only initialisers survive, so the setup callback and other methods are absent from the
        // copy.
        projected.methods.removeIf(method ->
                !method.name.equals("<init>") && !method.name.equals("<clinit>"));
        var ctor = method(projected, "<init>", "()V", Opcodes.ACC_PUBLIC);
        // Removes trailing nodes of any kind until six real instructions remain; labels and frames
        // after them go too.
        while (code(ctor).size() > 6) {
            ctor.instructions.remove(ctor.instructions.getLast());
        }
        // Appends RETURN to end the cut constructor after its first six instructions.
        ctor.instructions.add(new InsnNode(Opcodes.RETURN));
        // The copy keeps the entry's name, so it sits under the entry's key next to the original
        // item node.
        return LogicProfileShape.validate(Map.of(projected.name, projected, proof.item(),
                nodes.get(proof.item())), modId, version);
    }

    /**
     * Same lambda-shape rule as callback but on already decoded values: a Consumer accepting the
     * event, with no captured arguments because the factory type takes none.
     */
    public static boolean accepts(String event, String contract, String name, Type sam,
                                  Type instantiated, Type factory) {
        return contract.equals("java/util/function/Consumer") && name.equals("accept")
                && factory.getArgumentTypes().length == 0
                && sam.getDescriptor().equals("(Ljava/lang/Object;)V")
                && instantiated.getDescriptor().equals("(L" + event + ";)V");
    }

    /**
     * Checks one six-instruction addListener block starting at offset and returns the listener's
     * implementation handle.
     */
    private static Handle listener(List<AbstractInsnNode> codes, int offset, String event,
                                   String flow, String priority, boolean receive) {
        same(codes.get(offset), f(Opcodes.GETSTATIC, FORGE, "EVENT_BUS", "L" + BUS + ";"));
        same(codes.get(offset + 1), f(Opcodes.GETSTATIC, PRIORITY, priority, "L" + PRIORITY + ";"));
        // The expected constant follows the receive argument, so the high block always demands
        // ICONST_0.
        same(codes.get(offset + 2), op(receive ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        same(codes.get(offset + 3), ldc(Type.getObjectType(event)));
        var handle = callback(codes.get(offset + 4), "java/util/function/Consumer", "accept",
                "(Ljava/lang/Object;)V", "(L" + event + ";)V", flow);
        same(codes.get(offset + 5), m(Opcodes.INVOKEINTERFACE, BUS, "addListener", ADD));
        return handle;
    }

    /**
     * Instead of token matching, decodes an invokedynamic and requires the standard metafactory
     * with erased type, handle and instantiated type in that order.
     */
    private static Handle callback(AbstractInsnNode node, String contract, String name,
                                   String sam, String instantiated, String owner) {
        require(node instanceof InvokeDynamicInsnNode, "Explicit lambda required");
        var indy = (InvokeDynamicInsnNode) node;
        // A call-site descriptor with no parameters means the lambda captures nothing.
        require(indy.name.equals(name) && indy.desc.equals("()L" + contract + ";")
                && indy.bsm.equals(new Handle(Opcodes.H_INVOKESTATIC,
                "java/lang/invoke/LambdaMetafactory", "metafactory", BSM, false))
                && indy.bsmArgs.length == 3
                && Type.getMethodType(sam).equals(indy.bsmArgs[0])
                && Type.getMethodType(instantiated).equals(indy.bsmArgs[2])
                && indy.bsmArgs[1] instanceof Handle, "Exact zero-capture metafactory");
        var handle = (Handle) indy.bsmArgs[1];
        // A static target whose descriptor equals the instantiated type takes exactly the lambda's
        // own arguments.
        require(handle.getTag() == Opcodes.H_INVOKESTATIC && !handle.isInterface()
                && handle.getOwner().equals(owner)
                && handle.getDesc().equals(instantiated), "Owned static callback");
        return handle;
    }

    /**
     * Returns the single node matching the predicate; zero or several matches fail with the role
     * name.
     */
    private static ClassNode one(Map<String, ClassNode> nodes, Predicate<ClassNode> match, String role) {
        var values = nodes.values().stream().filter(match).toList();
        require(values.size() == 1, "Unique " + role);
        return values.get(0);
    }

    /**
     * Used so each primitive type maps to exactly one state field.
     */
    private static FieldNode fieldOf(ClassNode owner, String desc) {
        var fields = owner.fields.stream().filter(value -> value.desc.equals(desc)).toList();
        require(fields.size() == 1, "Unique state " + desc);
        return fields.get(0);
    }

    /**
     * Besides a unique name and descriptor, access must match the given flags exactly.
     */
    private static MethodNode method(ClassNode owner, String name, String desc, int access) {
        var found = owner.methods.stream().filter(value -> value.name.equals(name) && value.desc.equals(desc))
                .toList();
        require(found.size() == 1 && found.get(0).access == access,
                "Exact method " + owner.name + "." + name + desc);
        return found.get(0);
    }

    /**
     * Returns a new list joining visible and invisible annotations, so null lists count as empty.
     */
    private static List<AnnotationNode> annotations(ClassNode owner) {
        var result = new ArrayList<AnnotationNode>();
        if (owner.visibleAnnotations != null) {
            result.addAll(owner.visibleAnnotations);
        }
        if (owner.invisibleAnnotations != null) {
            result.addAll(owner.invisibleAnnotations);
        }
        return result;
    }

    private static boolean empty(List<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Returns only real instructions, so indexes used by the checks skip labels, line numbers and
     * frames.
     */
    private static List<AbstractInsnNode> code(MethodNode method) {
        var out = new ArrayList<AbstractInsnNode>();
        for (var iterator = method.instructions.iterator(); iterator.hasNext();) {
            var next = iterator.next();
            // ASM gives pseudo-instructions such as labels an opcode of -1, which this filters
            // out.
            if (next.getOpcode() >= 0) {
                out.add(next);
            }
        }
        return out;
    }

    /**
     * Fails if the method has any extra or missing real instruction, then compares each one in
     * order.
     */
    private static void exact(MethodNode method, String... expected) {
        var actual = code(method);
        require(actual.size() == expected.length, "Unexpected effects in " + method.name);
        for (int i = 0; i < expected.length; i++) {
            same(actual.get(i), expected[i]);
        }
    }

    private static void same(AbstractInsnNode node, String effect) {
        require(token(node).equals(effect), "Effect mismatch: " + token(node) + " != " + effect);
    }

    /**
     * Renders an instruction in the same string format the expected tokens use, so a check is a
     * plain string comparison.
     */
    private static String token(AbstractInsnNode node) {
        if (node instanceof MethodInsnNode method) {
            // The suffix makes an interface flag that disagrees with the opcode fail to match any
            // expected token.
            return m(method.getOpcode(), method.owner, method.name, method.desc)
                    + (method.itf != (method.getOpcode() == Opcodes.INVOKEINTERFACE) ? " INVALID_ITF" : "");
        }
        if (node instanceof FieldInsnNode field) {
            return f(field.getOpcode(), field.owner, field.name, field.desc);
        }
        if (node instanceof VarInsnNode value) {
            return v(value.getOpcode(), value.var);
        }
        if (node instanceof LdcInsnNode value) {
            return ldc(value.cst);
        }
        if (node instanceof IntInsnNode value) {
            return value.getOpcode() + ":" + value.operand;
        }
        if (node instanceof TypeInsnNode value) {
            return type(value.getOpcode(), value.desc);
        }
        if (node instanceof InsnNode) {
            return op(node.getOpcode());
        }
        // invokedynamic and other node kinds land here, and such a string never equals an expected
        // token.
        return "UNSUPPORTED:" + node.getClass().getSimpleName();
    }

    private static String op(int opcode) {
        return Integer.toString(opcode);
    }

    private static String m(int opcode, String owner, String name, String desc) {
        return opcode + ":" + owner + "." + name + desc;
    }

    private static String f(int opcode, String owner, String name, String desc) {
        return opcode + ":" + owner + "." + name + ":" + desc;
    }

    private static String v(int opcode, int var) {
        return opcode + ":" + var;
    }

    private static String type(int opcode, String desc) {
        return opcode + ":" + desc;
    }

    /**
     * Only BIPUSH is matched, so loading 10 with SIPUSH or LDC fails.
     */
    private static String integer(int value) {
        return Opcodes.BIPUSH + ":" + value;
    }

    /**
     * A Type constant prints as its descriptor on both sides, so class literals compare equal.
     */
    private static String ldc(Object value) {
        return Opcodes.LDC + ":" + value;
    }

    /**
     * Each check aborts the whole inspection with a prefixed message.
     */
    private static void require(boolean condition, String problem) {
        if (!condition) {
            throw new TransformationException("EVENT_PRIORITY_UNSUPPORTED: " + problem);
        }
    }
}
