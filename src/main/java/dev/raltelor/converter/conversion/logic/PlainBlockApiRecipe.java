/*
 * Describes one fixed bytecode rewrite for a plain block: a source GETSTATIC of the STONE material
 * followed directly by an INVOKESTATIC of the properties factory, which gets replaced by exactly
 * five target operations. `resolve` translates canonical names through the source and target
 * namespaces and checks every operation against an `ApiIndex`. The index check requires a public,
 * non-interface owner, exactly one matching member, the right static and final bits, and public
 * descriptor types. `consumesInstruction` and `consumesReference` decide whether a bytecode
 * instruction or a scanner reference lies in that two-instruction context. `review` reports the
 * contract as a map.
 */
package dev.raltelor.converter.conversion.logic;

import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.runtime.compat.AdapterCatalog;
import dev.raltelor.runtime.compat.logic.PlainBlockArtifactAdapter;
import dev.raltelor.runtime.compat.logic.StaticShapeBlockArtifactAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Versioned, operation-level product contract for one plain block. Instances
 * are runtime products of a closed API recipe, not reusable mapping rules.
 */
public record PlainBlockApiRecipe(String sourceMaterial, PlainBlockApiRecipe.Op sourceStone,
        PlainBlockApiRecipe.Op sourceFactory, List<PlainBlockApiRecipe.Op> loweringOperations, String adapterId) {

    /**
     * `List.copyOf` decouples the record from the caller's list, so later edits to that list do
     * not change the recipe. Only the two adapter ids that `resolve` can pick are accepted; any
     * other id fails with a `TransformationException`.
     */
    public PlainBlockApiRecipe {
        Objects.requireNonNull(sourceMaterial);
        Objects.requireNonNull(sourceStone);
        Objects.requireNonNull(sourceFactory);
        loweringOperations = List.copyOf(loweringOperations);
        Objects.requireNonNull(adapterId);
        if (!adapterId.equals("block.stone-properties-recipe.v1")
                && !adapterId.equals("block.static-half-stone-properties.v1")) {
            throw failure("Unreviewed STONE context adapter: " + adapterId);
        }
    }

    /** One recipe operation: opcode plus exact owner, name and descriptor. */
    public record Op(int opcode, String owner, String name, String descriptor) {
        /**
         * Only the three opcodes that `resolve` produces are allowed, and `matches` relies on
         * this: a field node can only match through GETSTATIC, and every other opcode goes through
         * the method-call branch.
         */
        public Op {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(name);
            Objects.requireNonNull(descriptor);
            if (opcode != Opcodes.GETSTATIC
                    && opcode != Opcodes.INVOKESTATIC
                    && opcode != Opcodes.INVOKEVIRTUAL) {
                throw new IllegalArgumentException("Unsupported plain-block recipe opcode");
            }
        }

        /**
         * A null instruction gives false, so callers can pass `nextCode` or `previousCode` results
         * at either end of the list. Opcode, owner, name and descriptor must all be equal, and
         * method calls must have `itf` false, so an INVOKESTATIC on an interface method never
         * matches.
         */
        public boolean matches(AbstractInsnNode instruction) {
            if (instruction == null || instruction.getOpcode() != opcode) {
                return false;
            }
            if (instruction instanceof FieldInsnNode field) {
                return opcode == Opcodes.GETSTATIC
                        && owner.equals(field.owner) && name.equals(field.name) && descriptor.equals(field.desc);
            }
            return instruction instanceof MethodInsnNode call
                    && !call.itf
                    && owner.equals(call.owner) && name.equals(call.name) && descriptor.equals(call.desc);
        }

        public Map<String, Object> toTree() {
            return Map.of("opcode", opcode, "owner", owner, "name", name, "descriptor", descriptor);
        }
    }

    /**
     * These are canonical internal names; `resolve` maps them through a namespace before any
     * lookup. `PROPERTIES` is the nested class, joined with `$`.
     */
    static final String BLOCK = "net/minecraft/world/level/block/Block";
    static final String BLOCK_ITEM = "net/minecraft/world/item/BlockItem";
    static final String BEHAVIOUR = "net/minecraft/world/level/block/state/BlockBehaviour";
    static final String PROPERTIES = BEHAVIOUR + "$Properties";
    static final String MATERIAL = "net/minecraft/world/level/material/Material";
    static final String COLOR = "net/minecraft/world/level/material/MapColor";
    static final String INSTRUMENT = "net/minecraft/world/level/block/state/properties/NoteBlockInstrument";

    /**
     * Defaults to the plain-block adapter id, the same one `resolve` picks when `staticHalfShape`
     * is false.
     */
    public PlainBlockApiRecipe(String sourceMaterial, Op sourceStone, Op sourceFactory,
            List<Op> loweringOperations) {
        this(sourceMaterial, sourceStone, sourceFactory, loweringOperations,
                "block.stone-properties-recipe.v1");
    }

    /**
     * Same as the five-argument `resolve` with `staticHalfShape` false.
     */
    static PlainBlockApiRecipe resolve(
            LogicApiNamespace sourceNamespace,
            LogicApiNamespace targetNamespace,
            ApiIndex sourceIndex,
            ApiIndex targetIndex) {
        return resolve(sourceNamespace, targetNamespace, sourceIndex, targetIndex, false);
    }

    static PlainBlockApiRecipe resolve(
            LogicApiNamespace sourceNamespace,
            LogicApiNamespace targetNamespace,
            ApiIndex sourceIndex,
            ApiIndex targetIndex,
            boolean staticHalfShape) {
        // The shape flag picks both the adapter id and, further down, which adapter supplies the
        // canonical lowering calls.
        String adapter = staticHalfShape
                ? "block.static-half-stone-properties.v1"
                : "block.stone-properties-recipe.v1";
        AdapterCatalog.require(adapter);
        String material = sourceNamespace.productionClass(MATERIAL);
        // The field owner, name and descriptor are all source production names. The descriptor is
        // the Material type, so `checkDeclaration` also checks that type.
        Op stone = new Op(Opcodes.GETSTATIC, material,
                sourceNamespace.productionField(MATERIAL, "STONE", "L" + MATERIAL + ";"),
                sourceNamespace.productionDescriptor("L" + MATERIAL + ";"));
        // Canonical descriptor `(LMaterial;)LProperties;` with full internal names; it is
        // translated separately for the method name lookup and for the stored descriptor.
        String descriptor = "(L" + MATERIAL + ";)L" + PROPERTIES + ";";
        Op factory = new Op(Opcodes.INVOKESTATIC, sourceNamespace.productionClass(PROPERTIES),
                sourceNamespace.productionMethod(PROPERTIES, "of", descriptor),
                sourceNamespace.productionDescriptor(descriptor));
        checkDeclaration(sourceIndex, stone);
        checkDeclaration(sourceIndex, factory);
        // `checkDeclaration(sourceIndex, stone)` has already confirmed that the Material class
        // exists in the index, so `getClass` is non-null here.
        if ((sourceIndex.getClass(material).access() & Opcodes.ACC_FINAL) == 0) {
            throw failure("Source Material is no longer the reviewed final class");
        }

        List<Op> lowering = new ArrayList<>();
        List<Map<String, String>> canonical = staticHalfShape
                ? StaticShapeBlockArtifactAdapter.stonePropertiesCalls()
                : PlainBlockArtifactAdapter.stonePropertiesCalls();
        for (Map<String, String> opSpec : canonical) {
            // Maps each canonical spec's kind to an opcode. Any kind other than STATIC, VIRTUAL or
            // FIELD stops the whole resolve.
            int opcode = switch (opSpec.get("kind")) {
                case "STATIC" -> Opcodes.INVOKESTATIC;
                case "VIRTUAL" -> Opcodes.INVOKEVIRTUAL;
                case "FIELD" -> Opcodes.GETSTATIC;
                default -> throw failure("Unimplemented canonical recipe operation");
            };
            String owner = opSpec.get("owner");
            String canonicalName = opSpec.get("name");
            String opDescriptor = opSpec.get("descriptor");
            // Field names and method names go through different namespace lookups, chosen by
            // whether the operation is a GETSTATIC.
            String target = opcode == Opcodes.GETSTATIC
                    ? targetNamespace.productionField(owner, canonicalName, opDescriptor)
                    : targetNamespace.productionMethod(owner, canonicalName, opDescriptor);
            Op entry = new Op(opcode, targetNamespace.productionClass(owner), target,
                    targetNamespace.productionDescriptor(opDescriptor));
            // Each target operation must be declared exactly in the target index before it joins
            // the lowering list.
            checkDeclaration(targetIndex, entry);
            lowering.add(entry);
        }
        // The adapter's canonical list must give exactly five operations; a list with four or six
        // fails here even if every declaration checks out.
        if (lowering.size() != 5) {
            throw failure("STONE recipe must remain the reviewed five-operation contract");
        }
        return new PlainBlockApiRecipe(material, stone, factory, lowering, adapter);
    }

    /**
     * Throws on the first broken rule. The owner must be present, public and not an interface.
     * Exactly one field (for GETSTATIC) or method must have the same name and descriptor, so zero
     * or duplicate matches fail. The member must be public and neither abstract nor native. Static
     * fields must also be final. Finally, every object type in the descriptor must pass
     * `checkType`.
     */
    private static void checkDeclaration(ApiIndex index, Op operation) {
        ApiIndex.ApiClass owner = index.getClass(operation.owner());
        if (owner == null || (owner.access() & Opcodes.ACC_PUBLIC) == 0
                || (owner.access() & Opcodes.ACC_INTERFACE) != 0) {
            throw failure("Absent/nonpublic/interface operation owner: " + operation.owner());
        }
        List<ApiIndex.ApiMember> values = operation.opcode() == Opcodes.GETSTATIC
                ? owner.fields() : owner.methods();
        List<ApiIndex.ApiMember> matches = values.stream()
                .filter(value -> value.name().equals(operation.name())
                        && value.descriptor().equals(operation.descriptor()))
                .toList();
        if (matches.size() != 1) {
            throw failure("Exact operation declaration missing/ambiguous: " + operation);
        }
        int access = matches.get(0).access();
        // INVOKESTATIC and GETSTATIC require the static bit; INVOKEVIRTUAL requires it absent. For
        // example, an INVOKEVIRTUAL member with `ACC_STATIC` gives `ACC_STATIC != 0` and fails.
        boolean staticRequired = operation.opcode() != Opcodes.INVOKEVIRTUAL;
        int requiredStaticBit = staticRequired ? Opcodes.ACC_STATIC : 0;
        if ((access & Opcodes.ACC_PUBLIC) == 0
                || (access & Opcodes.ACC_STATIC) != requiredStaticBit
                || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                || (operation.opcode() == Opcodes.GETSTATIC
                && (access & Opcodes.ACC_FINAL) == 0)) {
            throw failure("Operation access/static/final contract changed: " + operation);
        }
        // A method descriptor such as `(LA;)LB;` has sort METHOD, and both B and A are checked. A
        // field descriptor is checked as a single type.
        Type signature = Type.getType(operation.descriptor());
        if (signature.getSort() == Type.METHOD) {
            checkType(index, signature.getReturnType());
            for (Type argument : signature.getArgumentTypes()) {
                checkType(index, argument);
            }
        } else {
            checkType(index, signature);
        }
    }

    /**
     * Arrays are unwrapped to their element type, so `[[LA;` checks A. Primitive and void types
     * need no index entry. Object types must be present and public in the index.
     */
    private static void checkType(ApiIndex index, Type type) {
        if (type.getSort() == Type.ARRAY) {
            checkType(index, type.getElementType());
            return;
        }
        if (type.getSort() != Type.OBJECT) {
            return;
        }
        ApiIndex.ApiClass owner = index.getClass(type.getInternalName());
        if (owner == null || (owner.access() & Opcodes.ACC_PUBLIC) == 0) {
            throw failure("Absent/nonpublic operation descriptor type: " + type.getInternalName());
        }
    }

    /** Consume a contiguous source context instead of candidate-scanning. */
    public boolean consumesInstruction(AbstractInsnNode instruction) {
        // Consumes either half of the pair only when the other half is the nearest real
        // instruction next to it. Labels, line numbers and frames between the two are skipped. A
        // lone STONE read or a lone factory call is not consumed.
        return (sourceStone.matches(instruction) && sourceFactory.matches(nextCode(instruction)))
                || (sourceFactory.matches(instruction) && sourceStone.matches(previousCode(instruction)));
    }

    /** True only for a source operation in the exact authorizing product context. */
    boolean consumesReference(
            LegacyReferenceScanner.ExternalReference reference,
            Map<String, ClassNode> originalClasses) {
        // A negative index means the reference has no instruction position, so it cannot be
        // checked against a context.
        if (reference.instructionIndex() < 0) {
            return false;
        }
        ClassNode owner = originalClasses.get(reference.sourceClass());
        if (owner == null) {
            return false;
        }
        // The enclosing method is found by name and descriptor joined with no separator, compared
        // against `enclosingMethod`.
        MethodNode enclosing = owner.methods.stream()
                .filter(method -> (method.name + method.desc).equals(reference.enclosingMethod()))
                .findFirst().orElse(null);
        if (enclosing == null || reference.instructionIndex() >= enclosing.instructions.size()) {
            return false;
        }
        AbstractInsnNode instruction = enclosing.instructions.get(reference.instructionIndex());
        if (!consumesInstruction(instruction)) {
            return false;
        }
        // Since `consumesInstruction` passed, the instruction is one of the two source operations;
        // this picks which one.
        Op operation = sourceStone.matches(instruction) ? sourceStone : sourceFactory;
        // A descriptor reference counts when it carries that operation's descriptor and its owner
        // is either the Material class or the factory's owner.
        if (reference.kind() == LegacyReferenceScanner.ReferenceKind.DESCRIPTOR) {
            return reference.descriptor().equals(operation.descriptor())
                    && (reference.owner().equals(sourceMaterial)
                    || reference.owner().equals(sourceFactory.owner()));
        }
        // Field and method references must have the kind that fits the opcode (FIELD for
        // GETSTATIC, METHOD otherwise) and exactly the operation's owner, name and descriptor.
        return reference.kind() == (operation.opcode() == Opcodes.GETSTATIC
                ? LegacyReferenceScanner.ReferenceKind.FIELD : LegacyReferenceScanner.ReferenceKind.METHOD)
                && reference.owner().equals(operation.owner())
                && reference.name().equals(operation.name())
                && reference.descriptor().equals(operation.descriptor());
    }

    /**
     * Skips nodes with a negative opcode (labels, line numbers, frames) and returns null at the
     * end of the list.
     */
    private static AbstractInsnNode nextCode(AbstractInsnNode instruction) {
        do {
            instruction = instruction.getNext();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    private static AbstractInsnNode previousCode(AbstractInsnNode instruction) {
        do {
            instruction = instruction.getPrevious();
        } while (instruction != null && instruction.getOpcode() < 0);
        return instruction;
    }

    /**
     * The shape is read back from the adapter id, which picks both the contract label and the
     * reason text; the source and target lists come from `Op.toTree`.
     */
    public Map<String, Object> review() {
        boolean staticHalfShape = adapterId.equals("block.static-half-stone-properties.v1");
        return Map.of(
                "contract", staticHalfShape
                        ? "static-shape.contextual-stone-properties.v1"
                        : "plain-block.contextual-stone-properties.v1",
                "adapter", adapterId,
                "confidence", "VERIFIED",
                "source", List.of(sourceStone.toTree(), sourceFactory.toTree()),
                "target", loweringOperations.stream().map(Op::toTree).toList(),
                "kind", "CONTRACT_REWRITE",
                "materialClassMapping", "NONE",
                "reason", staticHalfShape
                        ? "Closed literal bottom-half outline/collision graph and audited geometry/default/cache context plus exact source/target declarations; not full-cube or general-shape approval"
                        : "Closed plain-block graph plus independent exact source/target declarations; no generic mapping promotion");
    }

    /**
     * Every recipe failure carries the same prefix, so the message shows which check threw it.
     */
    private static TransformationException failure(String message) {
        return new TransformationException("PLAIN_BLOCK_API_RECIPE: " + message);
    }
}
