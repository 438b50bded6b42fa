/*
 * Checks, without loading or running any class, that a small set of ASM class nodes has one fixed
 * shape. That shape is one flat public interface with one public int-to-int default method and one
 * abstract no-argument int hook, plus exactly one public final direct implementation that
 * overrides both. inspect enforces size bounds and then the structural shape. It then walks every
 * real instruction, in class-name order, and records each call into the interface as a Site,
 * rejecting other opcodes, unknown slots and bootstrap handles on the interface or helper. It ends
 * by demanding three witness sites and returns a Proof that can be remapped through a
 * MappingResolver and turned into a map tree; any failure throws TransformationException with a
 * reason code.
 */
package dev.raltelor.converter.transformation.linkage;

import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.MappingResolver;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Closed, non-executing interface contract for one owned default method. The single public final helper
 * overrides both the default and the primitive hook publicly, may invoke the known default with a super
 * call, and is otherwise reached through virtual interface edges. The supplied graph must hold exactly one
 * interface and one direct implementation.
 */
public final class OwnedInterfaceDefaults {
    private OwnedInterfaceDefaults() {}

    /**
     * One call into the contract: the calling method, the call's position among the caller's real
     * opcodes, the opcode, the member the call names, and the member chosen at run time. For
     * INVOKESPECIAL the chosen member is the named default itself; for INVOKEINTERFACE it is the
     * helper's method with the same name and descriptor.
     */
    public record Site(
            OwnedItemHierarchy.Member caller,
            int instruction,
            int opcode,
            OwnedItemHierarchy.Member symbolic,
            OwnedItemHierarchy.Member selected
    ) {
        /**
         * Only members go through the resolver; the instruction index and opcode describe
         * positions and kinds of code, not names, so they carry over unchanged.
         */
        Site remap(MappingResolver resolver) {
            return new Site(
                    caller.remap(resolver),
                    instruction,
                    opcode,
                    symbolic.remap(resolver),
                    selected.remap(resolver)
            );
        }

        /**
         * Map.of rejects null values, so every member here must be non-null for the tree to be
         * built.
         */
        Map<String, Object> toTree() {
            return Map.of(
                    "caller", caller.toTree(),
                    "instruction", instruction,
                    "opcode", opcode,
                    "symbolic", symbolic.toTree(),
                    "selectedForHelper", selected.toTree()
            );
        }
    }

    public record Proof(
            String contract,
            String helper,
            OwnedItemHierarchy.Member defaultMethod,
            OwnedItemHierarchy.Member abstractMethod,
            List<Site> sites
    ) {
        /**
         * List.copyOf makes the stored list immutable and rejects null elements, so later changes
         * to the ArrayList built in inspect cannot reach the proof.
         */
        public Proof {
            sites = List.copyOf(sites);
        }

        /**
         * Class names go through mapClassName and members through Member.remap, so the two paths
         * must agree for the remapped proof to stay consistent.
         */
        public Proof remap(MappingResolver resolver) {
            return new Proof(
                    resolver.mapClassName(contract),
                    resolver.mapClassName(helper),
                    defaultMethod.remap(resolver),
                    abstractMethod.remap(resolver),
                    sites.stream().map(site -> site.remap(resolver)).toList()
            );
        }

        /**
         * The schema version, contract name, receiver assumption and both boolean flags are
         * constants; only the names and sites vary between proofs.
         */
        public Map<String, Object> toTree() {
            return Map.of(
                    "schemaVersion", 1,
                    "contract", "owned-interface-defaults-v1",
                    "interface", contract,
                    "helper", helper,
                    "defaultMethod", defaultMethod.toTree(),
                    "abstractMethod", abstractMethod.toTree(),
                    "sites", sites.stream().map(Site::toTree).toList(),
                    "receiverAssumption", "NON_NULL_OWNED_HELPER",
                    "classesExecuted", false,
                    "publicationAllowed", false
            );
        }

        /**
         * Relies on record equality, so owner, name and descriptor must all match the recorded
         * default exactly.
         */
        boolean permitsDefault(String owner, String name, String descriptor) {
            return defaultMethod.equals(new OwnedItemHierarchy.Member(owner, name, descriptor));
        }

        /**
         * Here caller is a class name, not a method; a special call passes only when it comes from
         * the helper class, has the interface flag set and names the recorded default.
         */
        boolean permitsSpecial(String caller, MethodInsnNode call) {
            return caller.equals(helper)
                    && call.itf
                    && permitsDefault(call.owner, call.name, call.desc);
        }
    }

    public static Proof inspect(Map<String, ClassNode> nodes) {
        // Bounds: between 1 and 32 classes; the per-class limit of 128 methods and the running
        // total of 256 are checked inside the loop.
        require(nodes != null && !nodes.isEmpty() && nodes.size() <= 32, "CLASS_BOUND");
        int instructions = 0;
        int methods = 0;
        for (ClassNode node : nodes.values()) {
            OperationControl.checkpoint();
            require(node.methods.size() <= 128, "METHOD_BOUND");
            methods += node.methods.size();
            require(methods <= 256, "METHOD_BOUND");
            for (MethodNode method : node.methods) {
                // InsnList size counts labels, line numbers and frames as well, so these limits of
                // 4096 per method and 32768 overall apply to all nodes, not just opcodes.
                require(method.instructions.size() <= 4096, "CODE_BOUND");
                instructions += method.instructions.size();
                require(instructions <= 32_768, "CODE_BOUND");
            }
        }

        List<ClassNode> interfaces = nodes.values().stream()
                .filter(node -> (node.access & Opcodes.ACC_INTERFACE) != 0)
                .toList();
        require(interfaces.size() == 1, "ONE_OWNED_INTERFACE");
        ClassNode contract = interfaces.get(0);
        // Access must equal exactly public, interface and abstract, so any extra flag rejects;
        // with no fields and exactly two methods, each filter below must match one method for the
        // next check to pass.
        require(contract.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT)
                && contract.superName.equals("java/lang/Object")
                && contract.interfaces.isEmpty()
                && contract.fields.isEmpty()
                && contract.methods.size() == 2, "FLAT_STATELESS_INTERFACE_ONLY");

        List<MethodNode> defaults = contract.methods.stream()
                .filter(method -> method.access == Opcodes.ACC_PUBLIC
                        && method.desc.equals("(I)I")
                        && !method.name.startsWith("<"))
                .toList();
        List<MethodNode> abstracts = contract.methods.stream()
                .filter(method -> method.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT)
                        && method.desc.equals("()I")
                        && !method.name.startsWith("<"))
                .toList();
        require(defaults.size() == 1 && abstracts.size() == 1, "ONE_INT_DEFAULT_AND_HOOK");
        OwnedItemHierarchy.Member defaultMethod = member(contract.name, defaults.get(0));
        OwnedItemHierarchy.Member abstractMethod = member(contract.name, abstracts.get(0));

        // Only classes listing the contract among their direct interfaces count; the descendant
        // check below also forbids any subclass of the helper inside the set.
        List<ClassNode> implementations = nodes.values().stream()
                .filter(node -> node.interfaces.contains(contract.name))
                .toList();
        require(implementations.size() == 1, "ONE_DIRECT_IMPLEMENTATION");
        ClassNode helper = implementations.get(0);
        require(helper.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                && helper.superName.equals("java/lang/Object")
                && helper.interfaces.equals(List.of(contract.name)), "FINAL_OBJECT_HELPER_ONLY");
        require(nodes.values().stream().noneMatch(node -> helper.name.equals(node.superName)), "EXTRA_DESCENDANT");
        require(helper.methods.stream().noneMatch(method -> method.name.equals("<clinit>")),
                "HELPER_STATIC_INITIALIZATION_UNSUPPORTED");
        // Each slot needs exactly one declaration in the helper with access exactly ACC_PUBLIC, so
        // an override that is also final or synchronized fails EXACT_PUBLIC_OVERRIDE.
        for (OwnedItemHierarchy.Member slot : List.of(defaultMethod, abstractMethod)) {
            List<MethodNode> matches = helper.methods.stream()
                    .filter(method -> method.name.equals(slot.name()) && method.desc.equals(slot.descriptor()))
                    .toList();
            require(matches.size() == 1 && matches.get(0).access == Opcodes.ACC_PUBLIC, "EXACT_PUBLIC_OVERRIDE");
        }
        List<MethodNode> constructors = helper.methods.stream().filter(method -> method.name.equals("<init>")).toList();
        require(constructors.size() == 1
                && constructors.get(0).access == Opcodes.ACC_PUBLIC
                && constructors.get(0).desc.equals("()V"), "HELPER_CONSTRUCTOR");

        ArrayList<Site> sites = new ArrayList<>();
        // A TreeMap orders classes by key, which keeps the site list in the same order whatever
        // the input map's iteration order.
        for (ClassNode node : new TreeMap<>(nodes).values()) {
            for (MethodNode method : node.methods) {
                int index = 0;
                for (AbstractInsnNode instruction : method.instructions) {
                    OperationControl.checkpoint();
                    // Pseudo-instructions have opcode -1 and are skipped before index is
                    // incremented, so index counts real opcodes only.
                    if (instruction.getOpcode() < 0) {
                        continue;
                    }
                    // Only calls whose owner is the contract are recorded; calls naming the helper
                    // class directly pass without a site.
                    if (instruction instanceof MethodInsnNode call && call.owner.equals(contract.name)) {
                        OwnedItemHierarchy.Member slot =
                                new OwnedItemHierarchy.Member(call.owner, call.name, call.desc);
                        require(slot.equals(defaultMethod) || slot.equals(abstractMethod), "UNKNOWN_INTERFACE_SLOT");
                        require(call.itf && (call.getOpcode() == Opcodes.INVOKEINTERFACE
                                || call.getOpcode() == Opcodes.INVOKESPECIAL), "INTERFACE_OPCODE");
                        boolean direct = call.getOpcode() == Opcodes.INVOKESPECIAL;
                        // A special call is accepted only from code inside the helper and only to
                        // the default, as in a helper body that calls the interface's default via
                        // super.
                        require(!direct || (node.name.equals(helper.name) && slot.equals(defaultMethod)),
                                "DIRECT_INTERFACE_SUPER_ONLY");
                        sites.add(new Site(
                                member(node.name, method),
                                index,
                                call.getOpcode(),
                                slot,
                                direct ? slot : new OwnedItemHierarchy.Member(helper.name, call.name, call.desc)
                        ));
                    }
                    if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                        for (Object argument : dynamic.bsmArgs) {
                            if (argument instanceof Handle handle) {
                                // Handles on the owned contract or helper are not covered by this proof.
                                require(!handle.getOwner().equals(contract.name)
                                        && !handle.getOwner().equals(helper.name),
                                        "INTERFACE_HELPER_HANDLE_UNSUPPORTED");
                            }
                        }
                    }
                    // Every real instruction advances the index, including invokedynamic and calls
                    // that produced no site.
                    index++;
                }
            }
        }
        // Together with the direct-call rule above, this means at least one helper method must
        // make a super call to the default.
        require(sites.stream().anyMatch(site -> site.opcode == Opcodes.INVOKESPECIAL),
                "SUPER_WITNESS_REQUIRED");
        require(sites.stream().anyMatch(site ->
                site.opcode == Opcodes.INVOKEINTERFACE && site.symbolic.equals(defaultMethod)),
                "OVERRIDE_WITNESS_REQUIRED");
        // The caller being the default method means the call sits inside the interface's own
        // default body; for a default int apply(int) this could be an interface call to the
        // no-argument hook.
        require(sites.stream().anyMatch(site ->
                        site.caller.equals(defaultMethod)
                                && site.symbolic.equals(abstractMethod)
                                && site.opcode == Opcodes.INVOKEINTERFACE),
                "DEFAULT_HOOK_WITNESS_REQUIRED");
        return new Proof(contract.name, helper.name, defaultMethod, abstractMethod, sites);
    }

    private static OwnedItemHierarchy.Member member(String owner, MethodNode method) {
        return new OwnedItemHierarchy.Member(owner, method.name, method.desc);
    }

    /**
     * Every reason is prefixed, so a failed class count surfaces as "OWNED_INTERFACE:
     * CLASS_BOUND".
     */
    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new TransformationException("OWNED_INTERFACE: " + reason);
        }
    }
}
