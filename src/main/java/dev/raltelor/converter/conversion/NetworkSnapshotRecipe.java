/*
 * Admits a fixed set of compiled classes only when each class header and each method body matches
 * a pinned table of digests, then returns a fixed descriptive report of one network channel.
 * validateRaw parses raw class bytes into ASM trees keyed by internal name and passes them to
 * validate. validate checks the mod identity, recomputes digests through fingerprints, and
 * requires exact equality with REVIEWED, both in keys and in values. fingerprints bounds each
 * class and reduces it to sorted trees of plain values; method does the same for a body, resolving
 * labels to instruction indices. Those trees are serialized with CanonicalReportWriter and hashed,
 * and every rejection is a TransformationException carrying the NETWORK_RECIPE_UNSUPPORTED prefix.
 */
package dev.raltelor.converter.conversion;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.operation.OperationStoppedException;
import dev.raltelor.converter.report.CanonicalReportWriter;
import dev.raltelor.converter.transformation.TransformationException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class NetworkSnapshotRecipe {
    /**
     * validate requires its modId argument to equal this value exactly.
     */
    public static final String MOD_ID = "raltelor_network";
    /**
     * validate requires its version argument to equal this value exactly.
     */
    public static final String VERSION = "1.0.0";
    /**
     * Internal class name plus '#', matching the key format built in fingerprints: a method key
     * appends name and descriptor, and the header key appends "header".
     */
    private static final String OWNER = "dev/raltelor/fixture/network/NetworkSnapshot#";
    /**
     * Expected digest per member key, for two owner classes. fingerprints must produce exactly
     * this key set, so any added, removed or renamed method or class fails before digests are
     * compared.
     */
    private static final Map<String, String> REVIEWED = Map.ofEntries(
            Map.entry(OWNER + "<clinit>()V", "3b25b7839b42f5ef96831750117ad0290fe2f3864b17ead0906e48188916a55f"),
            Map.entry(OWNER + "<init>()V", "35b34a53099c3d9cf6be3d599184346aca934538014762d524d910a55c133b62"),
            Map.entry(OWNER + "accepted()I", "e37b5c29a65c233a6da208ac6b377e08435eb8b7f3be457adf4497dcc6dfeb1f"),
            Map.entry(OWNER + "accepts(Ljava/lang/String;)Z", "7b0e39bf868cc8b7fca63b83cc8558e31f5b3b87661cf3a99eae4d34c457b614"),
            Map.entry(OWNER + "apply(Ldev/raltelor/fixture/network/SnapshotMessage;Lnet/minecraft/network/NetworkManager;)V", "9d7a2383efda2139d4ae97fc7b163b3deea97cf2a7cf84521a9d09a69196e39e"),
            Map.entry(OWNER + "decode(Lnet/minecraft/network/PacketBuffer;)Ldev/raltelor/fixture/network/SnapshotMessage;", "6ed666733e076f9329290c1ad20bb7d4895fe08cb29130f2aaa2c5de84a55f70"),
            Map.entry(OWNER + "encode(Ldev/raltelor/fixture/network/SnapshotMessage;Lnet/minecraft/network/PacketBuffer;)V", "bd5f0f3865efa3c110b927e7c070c3334b479223fee7eaf7b1682974d9c04bdf"),
            Map.entry(OWNER + "handle(Ldev/raltelor/fixture/network/SnapshotMessage;Ljava/util/function/Supplier;)V", "613b0e527dbc59fc3860d3925eee725d5d82489ccd8318ab0a59219309dd883e"),
            Map.entry(OWNER + "header", "749c3929d3364d87043130f778fab05897fdce122a73d10db0880dad3c4a6b05"),
            Map.entry(OWNER + "lambda$handle$0(Ldev/raltelor/fixture/network/SnapshotMessage;Lnet/minecraftforge/fml/network/NetworkEvent$Context;)V", "e68c81fcf99a5b5f5a554a98e365edd00e5f35539d6add27d7c2359490e20519"),
            Map.entry(OWNER + "lambda$sendTo$1(Lnet/minecraft/entity/player/ServerPlayerEntity;)Lnet/minecraft/entity/player/ServerPlayerEntity;", "4e75d87b0c540e84776accdb2aedc92df80d285cfe217851555d89dab68b2f1a"),
            Map.entry(OWNER + "lastThreadId()J", "fd2ae710a4c7a413583c020c29f26e4d256236420598906ec63b80f42e1f9a76"),
            Map.entry(OWNER + "protocol()Ljava/lang/String;", "227c868085b0afac59f5bb4083c2ecea522d4c65822ccda01c193859bdbf847b"),
            Map.entry(OWNER + "reject(Ljava/lang/String;)V", "190d3e5320052f82dfdc8ea6a0782340fc65cd2e5068796db0bb491bd5b64bee"),
            Map.entry(OWNER + "rejected()I", "d9553f123e1848b0debd46a09d7c78c6f82bfcd2a474b13710a78e30da08c37f"),
            Map.entry(OWNER + "sendTo(Lnet/minecraft/entity/player/ServerPlayerEntity;II)V", "b5838faefce3f0e0c30822d8028771f766037fd589ad997e9120ebf5f5a78ab7"),
            Map.entry(OWNER + "sequence()I", "e06120613cf06f99a00d6f046f92c1c93537b3095c9fcb47b624d4c81c123236"),
            Map.entry(OWNER + "value()I", "d705cfa4080d8933ac23843b8935da809599bb51c676e6ca0ee7fa806b12394a"),
            Map.entry("dev/raltelor/fixture/network/SnapshotMessage#<init>(II)V", "517328857a7fd49397ce9e388b8c4e233f9eaccf5dcf1f48a2e29984342f4b24"),
            Map.entry("dev/raltelor/fixture/network/SnapshotMessage#header", "e3fd388077a6c0daccfa607d99a4c0e0e68ff5c375e3db2ce6ad7cf703e5ae73"));
    /**
     * Holds only static methods and is never instantiated.
     */
    private NetworkSnapshotRecipe() {}
    /**
     * Each entry key is expected to be the class's internal name followed by ".class". The parsed
     * trees are then validated exactly as if validate had been called directly.
     */
    public static Map<String, Object> validateRaw(Map<String, byte[]> entries, String modId, String version) {
        // The count bound is applied before any bytes are parsed, so an oversized or empty input
        // fails without work.
        require(entries != null && !entries.isEmpty() && entries.size() <= 8, "Expected 1..8 reviewed classes");
        Map<String, ClassNode> nodes = new TreeMap<>();
        for (var entry : entries.entrySet()) {
            // Gives a running operation a chance to stop between classes.
            OperationControl.checkpoint();
            // The raw bytes pass through NetworkClassLimits.check before ClassReader ever sees
            // them.
            NetworkClassLimits.check(entry.getValue());
            ClassNode node = new ClassNode();
            try {
                // SKIP_FRAMES leaves stack map frames unread, so frames never reach the digest.
                new ClassReader(entry.getValue()).accept(node, ClassReader.SKIP_FRAMES);
            } catch (OperationStoppedException stopped) {
                // Rethrown as is, ahead of the broader clauses, so a stop is not reported as a
                // malformed class.
                throw stopped;
            } catch (RuntimeException malformed) {
                // Any runtime parse error collapses into one generic failure, and the parser's
                // detail is dropped.
                throw failure("Malformed original class structure");
            } catch (StackOverflowError excessive) {
                // Deeply nested input can exhaust the reader's recursion, and that case is turned
                // into an ordinary failure too.
                throw failure("Excessively nested original class structure");
            }
            // For the node named dev/raltelor/fixture/network/SnapshotMessage, the key must be
            // dev/raltelor/fixture/network/SnapshotMessage.class. Because of short-circuiting,
            // putIfAbsent only runs once the key matches, and it rejects a second class with the
            // same name.
            require(entry.getKey().equals(node.name + ".class") && nodes.putIfAbsent(node.name, node) == null, "Duplicate or misplaced original class");
        }
        return validate(nodes, modId, version);
    }
    /**
     * Mod identity is checked first, so a wrong id or version fails before any hashing.
     */
    public static Map<String, Object> validate(Map<String, ClassNode> nodes, String modId, String version) {
        require(MOD_ID.equals(modId) && VERSION.equals(version), "Unreviewed mod identity/version");
        Map<String, String> actual = fingerprints(nodes);
        // Comparing key sets first means a missing or extra member fails here, rather than as a
        // null lookup in the loop below.
        require(!REVIEWED.isEmpty() && actual.keySet().equals(REVIEWED.keySet()), "Unreviewed class/member set");
        // actual iterates in sorted key order, so the message names the first mismatching key in
        // that order.
        for (var entry : actual.entrySet()) require(entry.getValue().equals(REVIEWED.get(entry.getKey())), "Unreviewed executable recipe: " + entry.getKey());
        // Map.of overloads accept at most ten pairs, which is why the remaining entries are added
        // with put. The TreeMap keeps report keys sorted, and only "recipes" is derived from the
        // input.
        Map<String, Object> result = new TreeMap<>(Map.of(
                "schemaVersion", 1,
                "profile", "network-snapshot-v1",
                "admission", "EXACT_REVIEWED_EXECUTABLE_METHOD_RECIPES_NOT_GENERAL_PATTERN_INFERENCE",
                "recipes", actual,
                "direction", "PLAY_TO_CLIENT",
                "protocol", "1",
                "discriminator", 0,
                "payloadBytes", 8,
                "serverMutation", "UNSUPPORTED",
                "runtimeValidation", "NOT_RUN"
        ));
        // The channel description is constant text; nothing in it is read from the bytecode beyond
        // the digest match above.
        result.put("channels", java.util.List.of(Map.of(
            "id", "raltelor_network:snapshot",
            "protocol", "1",
            "clientPredicate", "EXACT_STRING_EQUALITY",
            "serverPredicate", "EXACT_STRING_EQUALITY",
            "requiredOnBothPeers", true,
            "messages", java.util.List.of(Map.of(
                "id", 0,
                "class", "dev/raltelor/fixture/network/SnapshotMessage",
                "direction", "PLAY_TO_CLIENT",
                "codec", "EXACT_EIGHT_BYTES_BIG_ENDIAN_INT_SEQUENCE_THEN_INT_VALUE",
                "recipient", "ONE_EXPLICIT_PLAYER_VIA_PLAYER_WITH_SUPPLIER"))
        )));
        // Like the channel entry, these context, rejection and unsupported entries are fixed
        // strings, emitted unchanged whenever validation passes.
        result.put("context", Map.of(
            "capture", "IMMUTABLE_MESSAGE_AND_NATIVE_CONTEXT_NO_BUFFER_ESCAPE",
            "thread", "EXPLICIT_ENQUEUE_WORK_TO_NATIVE_RECEPTION_MAIN_THREAD",
            "connection", "LIVE_IDENTITY_BOUND_INSIDE_QUEUED_TASK",
            "sequence", "FIRST_ONE_THEN_EXACT_SUCCESSOR_NO_WRAP",
            "pendingWorkBound", "NATIVE_QUEUE_NOT_APPLICATION_CAPACITY_LIMITED"
        ));
        result.put("rejections", Map.of(
            "malformedBody", "COUNTED_LOGGED_NO_APPLY_NO_DISCONNECT",
            "unknownId", "NATIVE_FORGE_ERROR_NO_HANDLER_NO_PROMISED_DISCONNECT",
            "wrongDirection", "NATIVE_FORGE_VALIDATION_BEFORE_DECODE",
            "duplicateOrGap", "COUNTED_LOGGED_NO_STATE_ADVANCE"
        ));
        result.put("unsupported", java.util.List.of(
            "C2S state mutation",
            "permission/distance/world/chunk access",
            "arbitrary dependencies/codecs/recipients",
            "cross-version connections",
            "flood resistance"
        ));
        // The nested values are built with List.of and Map.of, and the outer map is wrapped, so
        // callers cannot alter any part of the report.
        return Collections.unmodifiableMap(result);
    }
    /**
     * Returns one digest per class header, keyed name#header, and one per method, keyed
     * name#name+descriptor. The result is sorted by key.
     */
    public static Map<String, String> fingerprints(Map<String, ClassNode> nodes) {
        // The bound is repeated here because validate can be reached without validateRaw.
        require(nodes != null && !nodes.isEmpty() && nodes.size() <= 8, "Expected 1..8 reviewed classes");
        Map<String, String> result = new TreeMap<>();
        // Instruction count accumulated across all classes, capped at 16384 below.
        int total = 0;
        // Copying into a TreeMap visits classes in name order whatever map type the caller passed.
        for (var pair : new TreeMap<>(nodes).entrySet()) {
            OperationControl.checkpoint();
            ClassNode n = pair.getValue();
            // The map key must equal the class's own name, and the class file version must be
            // exactly Java 8.
            require(n != null && pair.getKey().equals(n.name) && n.version == Opcodes.V1_8, "Invalid Java 8 class identity");
            // Presence of any of these class-file features rejects the class, so none of them
            // needs to be represented in the digest.
            require(n.module == null && empty(n.attrs) && empty(n.recordComponents) && empty(n.permittedSubclasses)
                    && n.nestHostClass == null && empty(n.nestMembers), "Unsupported class metadata");
            require(n.fields.size() <= 64 && n.methods.size() <= 64, "Member bound exceeded");
            // A TreeMap header serializes its keys in sorted order, so the digest does not depend
            // on the order of the put calls.
            Map<String, Object> header = new TreeMap<>();
            header.put("name", n.name); header.put("version", n.version); header.put("access", n.access);
            header.put("super", n.superName); header.put("interfaces", n.interfaces); header.put("signature", n.signature);
            // The outer triple is recorded even when all three are null, so presence and absence
            // hash differently.
            header.put("outer", Arrays.asList(n.outerClass, n.outerMethod, n.outerMethodDesc));
            header.put("inner", n.innerClasses.stream().map(i -> Arrays.asList(i.name, i.outerName, i.innerName, i.access)).toList());
            // annotations rejects anything other than a literal @Mod.
            header.put("visible", annotations(n.visibleAnnotations)); header.put("invisible", annotations(n.invisibleAnnotations));
            require(empty(n.visibleTypeAnnotations) && empty(n.invisibleTypeAnnotations), "Unsupported class type annotation");
            // fieldKeys catches two fields sharing a name and descriptor.
            List<Object> fields = new ArrayList<>(); Set<String> fieldKeys = new HashSet<>();
            for (FieldNode f : n.fields) {
                require(fieldKeys.add(f.name + f.desc) && empty(f.attrs) && empty(f.visibleTypeAnnotations) && empty(f.invisibleTypeAnnotations), "Duplicate/unreviewed field metadata");
                // Field order is kept as declared, so reordering fields changes the header digest.
                // constant normalizes the initial value.
                fields.add(Arrays.asList(f.access,f.name,f.desc,f.signature,constant(f.value),annotations(f.visibleAnnotations),annotations(f.invisibleAnnotations)));
            }
            // Fields are folded into the header digest rather than given keys of their own.
            header.put("fields", fields); result.put(n.name+"#header", digest(header));
            for (MethodNode m : n.methods) {
                // Frame sizes are capped at 64 in both dimensions.
                require(m.maxStack >= 0 && m.maxStack <= 64 && m.maxLocals >= 0 && m.maxLocals <= 64, "Method frame allocation bound exceeded");
                require((m.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNCHRONIZED)) == 0, "No native/abstract/synchronized method");
                // instructions.size counts label, line number and frame nodes as well as opcodes.
                // total grows only if the per-method check passed, because of short-circuiting.
                require(m.instructions.size() <= 4096 && (total += m.instructions.size()) <= 16384, "Instruction bound exceeded");
                String key = n.name + "#" + m.name + m.desc;
                // A repeated name plus descriptor is rejected instead of being overwritten.
                require(result.putIfAbsent(key, digest(method(m))) == null, "Duplicate method");
            }
        }
        return Collections.unmodifiableMap(result);
    }
    /**
     * Builds a sorted tree of a method's signature data, instructions, handlers, annotations and
     * parameters for hashing.
     */
    private static Map<String, Object> method(MethodNode m) {
        require(empty(m.attrs) && m.annotationDefault == null && empty(m.visibleTypeAnnotations)
                && empty(m.invisibleTypeAnnotations) && empty(m.visibleLocalVariableAnnotations)
                && empty(m.invisibleLocalVariableAnnotations), "Unsupported method metadata");
        // Unlike the other metadata, these arrays must be absent entirely.
        require(m.visibleParameterAnnotations == null && m.invisibleParameterAnnotations == null, "Parameter annotations are not reviewed");
        // Each label maps to the index of the next real (opcode-bearing) instruction.
        Map<LabelNode, Integer> labels = new IdentityHashMap<>(); int index = 0;
        // Example: label A, ILOAD, label B, a line number node, IRETURN gives A mapped to 0 and B
        // mapped to 1. A label at the end of the method maps to the total opcode count.
        for (AbstractInsnNode i : m.instructions) { if (i instanceof LabelNode label) labels.put(label, index); if (i.getOpcode() >= 0) index++; }
        List<Object> code = new ArrayList<>();
        for (AbstractInsnNode i : m.instructions) {
            // The check runs on every node before pseudo-nodes are skipped.
            require(empty(i.visibleTypeAnnotations) && empty(i.invisibleTypeAnnotations), "Instruction type annotations are not reviewed");
            // Dropping these nodes means debug positions do not affect the digest, while branch
            // targets still count through the label indices.
            if (i instanceof LabelNode || i instanceof FrameNode || i instanceof LineNumberNode) continue;
            // Each instruction becomes its opcode followed by the operands its node kind carries.
            List<Object> value = new ArrayList<>(); value.add(i.getOpcode());
            // Zero-operand instructions contribute only their opcode.
            if (i instanceof InsnNode) {}
            else if (i instanceof IntInsnNode n) value.add(n.operand);
            else if (i instanceof VarInsnNode n) value.add(n.var);
            else if (i instanceof TypeInsnNode n) value.add(n.desc);
            else if (i instanceof FieldInsnNode n) value.addAll(List.of(n.owner,n.name,n.desc));
            else if (i instanceof MethodInsnNode n) value.addAll(List.of(n.owner,n.name,n.desc,n.itf));
            else if (i instanceof InvokeDynamicInsnNode n) value.addAll(List.of(n.name,n.desc,constant(n.bsm),Arrays.stream(n.bsmArgs).map(NetworkSnapshotRecipe::constant).toList()));
            else if (i instanceof JumpInsnNode n) value.add(label(labels,n.label));
            else if (i instanceof LdcInsnNode n) value.add(constant(n.cst));
            else if (i instanceof IincInsnNode n) value.addAll(List.of(n.var,n.incr));
            else if (i instanceof TableSwitchInsnNode n) value.addAll(List.of(n.min,n.max,label(labels,n.dflt),n.labels.stream().map(t->label(labels,t)).toList()));
            else if (i instanceof LookupSwitchInsnNode n) value.addAll(List.of(n.keys,label(labels,n.dflt),n.labels.stream().map(t->label(labels,t)).toList()));
            else if (i instanceof MultiANewArrayInsnNode n) value.addAll(List.of(n.desc,n.dims));
            else throw failure("Unknown instruction node");
            // An unrecognized node kind fails above, so no instruction silently drops out of the
            // digest.
            code.add(value);
        }
        // Each handler is recorded as start, end and handler instruction indices plus its
        // exception type. ASM leaves the type null for a catch-all.
        List<Object> handlers = new ArrayList<>(); require(m.tryCatchBlocks.size() <= 64, "Exception-region bound exceeded");
        for (TryCatchBlockNode h : m.tryCatchBlocks) { require(empty(h.visibleTypeAnnotations)&&empty(h.invisibleTypeAnnotations), "Handler annotations unsupported"); handlers.add(Arrays.asList(label(labels,h.start),label(labels,h.end),label(labels,h.handler),h.type)); }
        // The TreeMap fixes key order. parameters stays null when absent so that absence differs
        // from an empty list.
        Map<String,Object> tree = new TreeMap<>(); tree.put("access",m.access); tree.put("name",m.name); tree.put("descriptor",m.desc); tree.put("signature",m.signature); tree.put("exceptions",m.exceptions); tree.put("handlers",handlers); tree.put("instructions",code); tree.put("visible",annotations(m.visibleAnnotations)); tree.put("invisible",annotations(m.invisibleAnnotations)); tree.put("parameters", m.parameters==null?null:m.parameters.stream().map(p->Arrays.asList(p.name,p.access)).toList()); return tree;
    }
    /**
     * Reduces a constant to plain values the JSON writer can serialize and that compare exactly.
     * Anything else is rejected, including ASM's ConstantDynamic.
     */
    private static Object constant(Object value) {
        if (value == null || value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Boolean) return value;
        // Raw bits keep distinct encodings apart: 0.0f gives 0 while -0.0f gives 0x80000000.
        if (value instanceof Float n) return List.of("floatBits", Float.floatToRawIntBits(n));
        if (value instanceof Double n) return List.of("doubleBits", Double.doubleToRawLongBits(n));
        if (value instanceof Type n) return List.of("type", n.getDescriptor());
        if (value instanceof Handle n) return List.of("handle", n.getTag(), n.getOwner(), n.getName(), n.getDesc(), n.isInterface());
        // value is non-null here because null returned in the first check.
        throw failure("Unreviewed constant kind: " + value.getClass().getName());
    }
    /**
     * ASM stores annotation values as alternating name and value, so a size of 2 means exactly one
     * element, and it must be a String named "value". A null list becomes an empty one.
     */
    private static Object annotations(List<AnnotationNode> annotations) {
        if (annotations == null) return List.of(); List<Object> result = new ArrayList<>();
        for (AnnotationNode a : annotations) { require(a.desc.equals("Lnet/minecraftforge/fml/common/Mod;") && a.values!=null && a.values.size()==2 && a.values.get(0).equals("value") && a.values.get(1) instanceof String, "Only literal @Mod is reviewed"); result.add(List.of(a.desc,a.values)); }
        return result;
    }
    /**
     * Fails when the target label does not belong to this method's instruction list.
     */
    private static int label(Map<LabelNode,Integer> labels, LabelNode label) { Integer result = labels.get(label); require(result != null, "Unknown branch/handler label"); return result; }
    /**
     * The tree becomes JSON text through CanonicalReportWriter, then UTF-8 bytes, and
     * SimpleContentConverter.hash turns those into the string compared against REVIEWED.
     */
    private static String digest(Map<String,Object> tree) { return SimpleContentConverter.hash(new CanonicalReportWriter().toJsonTree(tree).getBytes(StandardCharsets.UTF_8)); }
    /**
     * ASM leaves many absent lists null, so null and empty are treated alike.
     */
    private static boolean empty(Collection<?> values) { return values == null || values.isEmpty(); }
    private static void require(boolean condition, String reason) { if (!condition) throw failure(reason); }
    /**
     * Every rejection carries this prefix ahead of its reason.
     */
    private static TransformationException failure(String reason) { return new TransformationException("NETWORK_RECIPE_UNSUPPORTED: " + reason); }
}
