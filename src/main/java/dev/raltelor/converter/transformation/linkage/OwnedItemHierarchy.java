/*
 * Checks statically that class nodes form a two-level hierarchy under one of two accepted native
 * item class names. The shape is one public abstract base extending it and one public final leaf
 * extending the base, each with only a no-argument constructor and no static initializer. After
 * bounds and shape checks it requires that the leaf constructor open with a call to the base
 * constructor and builds a LinkageHierarchy over owned and external classes. It records every
 * non-constructor call from base or leaf methods to the base, leaf or native class as a Site with
 * symbolic, resolved and selected targets. It then requires two witness sites and returns a Proof
 * that can be remapped and serialized.
 */
package dev.raltelor.converter.transformation.linkage;

import dev.raltelor.converter.mapping.LegacySymbol;
import dev.raltelor.converter.mapping.TargetSymbol;
import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.MappingResolver;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Static, non-executing contract for one owned Item hierarchy: a public abstract base directly extending the
 * native item class and one public final leaf. The leaf constructor must begin with a direct call to the base
 * constructor, and the sites must include a virtual call dispatched to the leaf and a super call into the base.
 */
public final class OwnedItemHierarchy {
    private OwnedItemHierarchy() {}

    /**
     * A plain owner, name and descriptor triple with value equality; the interface-default and
     * receiver-handle contracts reuse it for their members.
     */
    public record Member(String owner, String name, String descriptor) {
        Member remap(MappingResolver resolver) {
            // Constructors and methods are looked up as different legacy symbol kinds, and owner,
            // name and descriptor are all taken from the resolved target, so a mapping may change
            // any of the three.
            LegacySymbol legacy = name.equals("<init>")
                    ? LegacySymbol.constructor(owner, descriptor)
                    : LegacySymbol.method(owner, name, descriptor);
            TargetSymbol target = resolver.requireResolved(legacy).target();
            return new Member(target.owner(), target.name(), target.descriptor());
        }

        Map<String, Object> toTree() {
            return Map.of("owner", owner, "name", name, "descriptor", descriptor);
        }
    }

    /**
     * symbolic is what the call instruction names, resolved is the declaration found by lookup
     * from that owner, and selected is what executes when the receiver is the leaf.
     */
    public record Site(
            Member caller,
            int instruction,
            int opcode,
            Member symbolic,
            Member resolved,
            Member selected
    ) {
        /**
         * Index and opcode refer to code positions and kinds, so only the four members are
         * remapped.
         */
        Site remap(MappingResolver resolver) {
            return new Site(
                    caller.remap(resolver),
                    instruction,
                    opcode,
                    symbolic.remap(resolver),
                    resolved.remap(resolver),
                    selected.remap(resolver)
            );
        }

        Map<String, Object> toTree() {
            return Map.of(
                    "caller", caller.toTree(),
                    "instruction", instruction,
                    "opcode", opcode,
                    "symbolic", symbolic.toTree(),
                    "resolved", resolved.toTree(),
                    "selectedForRegisteredLeaf", selected.toTree()
            );
        }
    }

    public record Proof(String base, String leaf, String nativeItem, List<Site> sites) {
        /**
         * The immutable copy keeps the proof independent of the list built during inspection and
         * rejects null sites.
         */
        public Proof {
            sites = List.copyOf(sites);
        }

        public Proof remap(MappingResolver resolver) {
            return new Proof(
                    resolver.mapClassName(base),
                    resolver.mapClassName(leaf),
                    resolver.mapClassName(nativeItem),
                    sites.stream().map(site -> site.remap(resolver)).toList()
            );
        }

        public Map<String, Object> toTree() {
            return Map.of(
                    "schemaVersion", 1,
                    "contract", "owned-item-hierarchy-v1",
                    "base", base,
                    "leaf", leaf,
                    "nativeItem", nativeItem,
                    "sites", sites.stream().map(Site::toTree).toList(),
                    "receiverAssumption", "NON_NULL_REGISTERED_LEAF",
                    "classesExecuted", false,
                    "publicationAllowed", false
            );
        }
    }

    public static Proof inspect(Map<String, ClassNode> nodes, ApiIndex external, String nativeItem) {
        // The native class name is checked first, against two exact internal names, before
        // anything else is inspected.
        require(Set.of("net/minecraft/item/Item", "net/minecraft/world/item/Item").contains(nativeItem),
                "NATIVE_BASE");
        // Bounds: 1 to 32 classes, at most 128 methods per class, and at most 4096 instruction
        // nodes per method and 32768 overall, counting pseudo-instructions.
        require(nodes != null && !nodes.isEmpty() && nodes.size() <= 32, "CLASS_BOUND");
        int total = 0;
        for (ClassNode node : nodes.values()) {
            require(node.methods.size() <= 128, "METHOD_BOUND");
            for (MethodNode method : node.methods) {
                total += method.instructions.size();
                require(method.instructions.size() <= 4_096 && total <= 32_768, "CODE_BOUND");
            }
        }
        List<ClassNode> roots = nodes.values().stream().filter(node -> nativeItem.equals(node.superName)).toList();
        require(roots.size() == 1, "ONE_NATIVE_ROOT");
        ClassNode base = roots.get(0);
        // Access must be exactly public, abstract and super with no interfaces, so extra flags
        // such as synthetic are rejected.
        require(base.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SUPER)
                && base.interfaces.isEmpty(), "PUBLIC_ABSTRACT_BASE_ONLY");
        List<ClassNode> leaves = nodes.values().stream().filter(node -> base.name.equals(node.superName)).toList();
        require(leaves.size() == 1, "ONE_OWNED_LEAF");
        ClassNode leaf = leaves.get(0);
        require(leaf.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                && leaf.interfaces.isEmpty(), "PUBLIC_FINAL_LEAF_ONLY");
        // No class may extend the leaf, so the leaf is the only concrete end of the owned chain.
        require(nodes.values().stream().noneMatch(node -> leaf.name.equals(node.superName)), "EXTRA_DESCENDANT");
        for (ClassNode node : List.of(base, leaf)) {
            require(node.methods.stream().noneMatch(method -> method.name.equals("<clinit>")),
                    "ITEM_STATIC_INITIALIZATION_UNSUPPORTED");
            List<MethodNode> constructors = node.methods.stream().filter(method -> method.name.equals("<init>")).toList();
            // The exact access comparison requires a protected no-argument base constructor and a
            // public no-argument leaf constructor; any additional flag fails EXACT_CONSTRUCTOR.
            require(constructors.size() == 1 && constructors.get(0).desc.equals("()V")
                    && constructors.get(0).access
                        == (node == base ? Opcodes.ACC_PROTECTED : Opcodes.ACC_PUBLIC),
                    "EXACT_CONSTRUCTOR");
        }
        // orElseThrow cannot fire here because the loop above already required exactly one leaf
        // constructor.
        MethodNode ctor = leaf.methods.stream().filter(method -> method.name.equals("<init>")).findFirst().orElseThrow();
        List<AbstractInsnNode> code = OwnedConstructorGraph.code(ctor);
        // The list must have at least three entries, beginning with loading local 0 and a direct
        // non-interface call to the base's no-argument constructor.
        require(code.size() >= 3
                && code.get(0) instanceof VarInsnNode receiver
                && receiver.getOpcode() == Opcodes.ALOAD
                && receiver.var == 0
                && code.get(1) instanceof MethodInsnNode call
                && call.getOpcode() == Opcodes.INVOKESPECIAL
                && !call.itf
                && call.owner.equals(base.name)
                && call.name.equals("<init>")
                && call.desc.equals("()V"), "DIRECT_OWNED_SUPER_PREFIX");

        // The graph is requested for the leaf before any lookups, and the same hierarchy object
        // serves every method lookup below.
        LinkageHierarchy hierarchy = new LinkageHierarchy(nodes, external);
        hierarchy.graph(leaf.name);
        ArrayList<Site> sites = new ArrayList<>();
        // Only base and leaf methods are walked, in that order; other classes in the set are not
        // scanned for sites.
        for (ClassNode node : List.of(base, leaf)) {
            for (MethodNode method : node.methods) {
                int index = 0;
                for (AbstractInsnNode instruction : method.instructions) {
                    OperationControl.checkpoint();
                    if (instruction.getOpcode() < 0) {
                        continue;
                    }
                    // Constructor calls are left out because the leaf's super-constructor prefix
                    // is checked separately; calls to owners outside these three classes are
                    // ignored.
                    if (instruction instanceof MethodInsnNode call
                            && (!call.name.equals("<init>")
                                && Set.of(base.name, leaf.name, nativeItem).contains(call.owner))) {
                        require((call.getOpcode() == Opcodes.INVOKEVIRTUAL
                                || call.getOpcode() == Opcodes.INVOKESPECIAL) && !call.itf,
                                "VIRTUAL_OR_DIRECT_SUPER_ONLY");
                        LinkageHierarchy.Member resolved = hierarchy.method(call.owner, call.name, call.desc);
                        // The declaration found from the symbolic owner must be an instance method
                        // that is public or protected; private, static and package-private slots
                        // fail.
                        require((resolved.member().access() & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) == 0
                                        && (resolved.member().access()
                                            & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0,
                                "PUBLIC_PROTECTED_SLOT_ONLY");
                        LinkageHierarchy.Member selected;
                        if (call.getOpcode() == Opcodes.INVOKESPECIAL) {
                            // A direct call must name the caller's own superclass, for example the
                            // leaf calling into the base or the base calling into the native
                            // class; no dispatch happens, so the resolved member is also the
                            // selected one.
                            require(call.owner.equals(node.superName), "EXACT_DIRECT_SUPER_CALL");
                            selected = resolved;
                        } else {
                            // A virtual call is resolved again from the leaf, because the receiver
                            // is assumed to be the registered leaf; a base call to a base-declared
                            // abstract method implemented by the leaf resolves in the base and
                            // selects the leaf.
                            selected = hierarchy.method(leaf.name, call.name, call.desc);
                        }
                        require((selected.member().access()
                                        & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) == 0,
                                "CONCRETE_SELECTION_REQUIRED");
                        sites.add(new Site(
                                new Member(node.name, method.name, method.desc),
                                index,
                                call.getOpcode(),
                                new Member(call.owner, call.name, call.desc),
                                member(resolved),
                                member(selected)
                        ));
                    }
                    index++;
                }
            }
        }
        // A witness that dispatch really reaches the leaf: some virtual call must resolve to a
        // base declaration while the leaf's own method is selected.
        require(sites.stream().anyMatch(site -> site.opcode == Opcodes.INVOKEVIRTUAL
                        && site.resolved.owner.equals(base.name)
                        && site.selected.owner.equals(leaf.name)),
                "OWNED_DISPATCH_WITNESS_REQUIRED");
        // Since only the leaf's superclass is the base, a special call naming the base must come
        // from leaf code making a super call.
        require(sites.stream().anyMatch(site -> site.opcode == Opcodes.INVOKESPECIAL
                        && site.symbolic.owner.equals(base.name)),
                "OWNED_SUPER_WITNESS_REQUIRED");
        return new Proof(base.name, leaf.name, nativeItem, sites);
    }

    private static Member member(LinkageHierarchy.Member value) {
        return new Member(value.owner().name(), value.member().name(), value.member().descriptor());
    }

    /**
     * Failures carry the "OWNED_HIERARCHY: " prefix followed by the reason code.
     */
    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new TransformationException("OWNED_HIERARCHY: " + reason);
        }
    }
}
