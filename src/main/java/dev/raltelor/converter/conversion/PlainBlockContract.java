/*
 * Statically checks that a single entry class registers one block and its block item. Its static
 * initializer, constructor and both synthetic supplier lambdas are matched instruction by
 * instruction against the older or newer name set. The block factory's descriptor picks that name
 * set, held in Names, and every later match uses it. The helpers register, token, supplier and
 * strength each match one instruction group and return the names or literals found. inspect wraps
 * refusals with the PLAIN_BLOCK_UNSUPPORTED prefix exactly once. validate additionally requires
 * the newer Block type and builds a ContentPlan with one item and one block.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.ClientConfigContract.code;
import static dev.raltelor.converter.conversion.ClientConfigContract.exact;
import static dev.raltelor.converter.conversion.ClientConfigContract.f;
import static dev.raltelor.converter.conversion.ClientConfigContract.ldc;
import static dev.raltelor.converter.conversion.ClientConfigContract.m;
import static dev.raltelor.converter.conversion.ClientConfigContract.method;
import static dev.raltelor.converter.conversion.ClientConfigContract.op;
import static dev.raltelor.converter.conversion.ClientConfigContract.same;
import static dev.raltelor.converter.conversion.ClientConfigContract.type;
import static dev.raltelor.converter.conversion.ClientConfigContract.v;

import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.operation.OperationControl;
import dev.raltelor.converter.transformation.LegacyReferenceScanner;
import dev.raltelor.converter.transformation.TransformationException;

import java.util.List;
import java.util.Map;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * One Java-8 @Mod entry that registers one native STONE cube Block and its BlockItem under one
 * name through two deferred registers and two static supplier lambdas. Older and newer names are
 * both accepted; the proof holds owned names and literals only.
 */
public final class PlainBlockContract {
    /**
     * Internal names are in slash form as they appear in ASM descriptors. Only the Block name
     * differs between the two name sets, while the Forge registry and event-bus names are shared.
     */
    private static final String OLD_BLOCK = "net/minecraft/block/Block";
    private static final String TARGET_BLOCK = "net/minecraft/world/level/block/Block";
    private static final String DEFERRED = "net/minecraftforge/registries/DeferredRegister";
    private static final String REGISTRIES = "net/minecraftforge/registries/ForgeRegistries";
    private static final String REGISTRY = "net/minecraftforge/registries/IForgeRegistry";
    private static final String CONTEXT = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";

    private PlainBlockContract() {}

    /** Static contract evidence; never a runtime proof. */
    public record Proof(String entry, String blockFactory, String itemFactory, String modId,
            String registryName, float hardness, float resistance) {
        public Map<String, Object> toTree() {
            // This map has ten key-value pairs, the most Map.of accepts, so adding another key
            // requires Map.ofEntries.
            return Map.of("schemaVersion", 1, "contract", "plain-block-with-item-v1",
                    "entry", entry, "factories", Map.of("block", blockFactory, "item", itemFactory),
                    "modId", modId, "registryName", registryName,
                    "properties", Map.of("material", "STONE", "mapColor", "STONE", "instrument", "BASEDRUM",
                            "hardness", hardness, "resistance", resistance),
                    "blockItem", Map.of("block", modId + ":" + registryName, "properties", "FRESH_DEFAULT"),
                    "runtimeValidation", "NOT_RUN", "classesExecuted", false);
        }
    }

    /** Every refusal leaves with the PLAIN_BLOCK_UNSUPPORTED prefix exactly once. */
    public static Proof inspect(Map<String, ClassNode> nodes) {
        try {
            return inspectClosed(nodes);
        } catch (TransformationException refusal) {
            if (refusal.getMessage().startsWith("PLAIN_BLOCK_UNSUPPORTED:")) throw refusal;
            throw new TransformationException("PLAIN_BLOCK_UNSUPPORTED: " + refusal.getMessage(), refusal);
        }
    }

    private static Proof inspectClosed(Map<String, ClassNode> nodes) {
        // Exactly one class must be present, and its map key must equal its internal name.
        require(nodes.size() == 1, "Exactly one owned entry class");
        Map.Entry<String, ClassNode> only = nodes.entrySet().iterator().next();
        ClassNode entry = only.getValue();
        OperationControl.checkpoint();
        // The counts 5 and 4 mean five fields and four methods. The fields are the mod-id string,
        // two registers and two registry objects; the methods are <clinit>, <init> and the two
        // lambdas.
        require(only.getKey().equals(entry.name) && closedJava8Entry(entry, 5, 4), "Closed Java-8 entry declaration set");
        for (MethodNode method : entry.methods) {
            // Every method is capped at 128 instructions and must have no try/catch blocks, no
            // throws clause and no annotations.
            require(method.instructions.size() <= 128 && ClientConfigContract.empty(method.tryCatchBlocks)
                    && ClientConfigContract.empty(method.exceptions)
                    && ClientConfigContract.empty(method.visibleAnnotations)
                    && ClientConfigContract.empty(method.invisibleAnnotations), "No handlers or extra effects");
        }
        // The factory descriptor picks the namespace; every name below follows it.
        List<MethodNode> blockFactories = entry.methods.stream()
                .filter(method -> method.desc.equals("()L" + OLD_BLOCK + ";")
                        || method.desc.equals("()L" + TARGET_BLOCK + ";")).toList();
        // Exactly one no-argument method may return Block under either name. Two such factories
        // fail here.
        require(blockFactories.size() == 1, "One native Block factory");
        Names api = new Names(blockFactories.get(0).desc.equals("()L" + TARGET_BLOCK + ";"));
        FieldNode identity = ClientConfigContract.fieldOf(entry, "Ljava/lang/String;");
        // The String field's constant must start with a lowercase letter and be 2 to 64 characters
        // long, so "ab" passes and "a" fails.
        require(identity.value instanceof String modId && modId.matches("[a-z][a-z0-9_]{1,63}"),
                "Literal mod identity");
        String modId = (String) identity.value;
        List<AnnotationNode> annotations = ClientConfigContract.annotations(entry);
        // ASM stores annotation values as an alternating name/value list, so exactly ["value",
        // modId] means @Mod carries only that id.
        require(annotations.size() == 1 && annotations.get(0).desc.equals("Lnet/minecraftforge/fml/common/Mod;")
                && List.of("value", modId).equals(annotations.get(0).values), "Exact mod identity annotation");
        for (FieldNode field : entry.fields) {
            // Every field must be exactly public static final. Only the identity field may carry a
            // constant value.
            require(field.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL)
                    && (field == identity || field.value == null)
                    && List.of("Ljava/lang/String;", "L" + DEFERRED + ";", "L" + api.object + ";").contains(field.desc),
                    "Public static final registration fields");
        }

        List<AbstractInsnNode> init = code(method(entry, "<clinit>", "()V", Opcodes.ACC_STATIC));
        // The 19 instructions are 4 for each register creation, 5 for each registration
        // (GETSTATIC, LDC, indy, INVOKEVIRTUAL, PUTSTATIC) and a final RETURN.
        require(init.size() == 19, "Only the two registers and two registrations");
        // The BLOCKS register is created at 0 to 3 and the ITEMS register at 4 to 7. Each call
        // returns the field name it was stored into.
        String blocks = register(init, 0, entry, "BLOCKS", modId);
        String items = register(init, 4, entry, "ITEMS", modId);
        require(!blocks.equals(items), "Distinct block and item registers");
        same(init.get(8), f(Opcodes.GETSTATIC, entry.name, blocks, "L" + DEFERRED + ";"));
        // The path literal is matched once here and then required again at 14 through ldc(name),
        // so the block and item share one registry name.
        require(init.get(9) instanceof LdcInsnNode path && path.cst instanceof String text
                && text.matches("[a-z0-9_]{1,128}"), "Literal simple registry path");
        String name = (String) ((LdcInsnNode) init.get(9)).cst;
        Handle blockFactory = supplier(init.get(10), entry, api.block);
        same(init.get(11), m(Opcodes.INVOKEVIRTUAL, DEFERRED, "register",
                "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + api.object + ";"));
        // token returns the field holding the block's registry object. The item factory later
        // reads it with GETSTATIC.
        String block = token(init.get(12), entry, api);
        same(init.get(13), f(Opcodes.GETSTATIC, entry.name, items, "L" + DEFERRED + ";"));
        same(init.get(14), ldc(name));
        Handle itemFactory = supplier(init.get(15), entry, api.blockItem);
        same(init.get(16), m(Opcodes.INVOKEVIRTUAL, DEFERRED, "register",
                "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + api.object + ";"));
        String item = token(init.get(17), entry, api);
        require(!block.equals(item), "Distinct registry objects");
        same(init.get(18), op(Opcodes.RETURN));

        // These expected GETSTATIC strings fix the attachment order: the block register first,
        // then the item register.
        String[] attach = new String[2];
        attach[0] = f(Opcodes.GETSTATIC, entry.name, blocks, "L" + DEFERRED + ";");
        attach[1] = f(Opcodes.GETSTATIC, entry.name, items, "L" + DEFERRED + ";");
        List<AbstractInsnNode> ctor = code(method(entry, "<init>", "()V", Opcodes.ACC_PUBLIC));
        // The 11 instructions are the super constructor call (2), two four-instruction attachments
        // and RETURN.
        require(ctor.size() == 11, "Only mod-bus attachment of both registers");
        same(ctor.get(0), v(Opcodes.ALOAD, 0));
        same(ctor.get(1), m(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V"));
        // Iteration 0 checks positions 2 to 5 and iteration 1 checks positions 6 to 9.
        for (int index = 0; index < 2; index++) {
            same(ctor.get(2 + 4 * index), attach[index]);
            same(ctor.get(3 + 4 * index), m(Opcodes.INVOKESTATIC, CONTEXT, "get", "()L" + CONTEXT + ";"));
            same(ctor.get(4 + 4 * index), m(Opcodes.INVOKEVIRTUAL, CONTEXT, "getModEventBus", "()L" + BUS + ";"));
            same(ctor.get(5 + 4 * index), m(Opcodes.INVOKEVIRTUAL, DEFERRED, "register", "(L" + BUS + ";)V"));
        }
        same(ctor.get(10), op(Opcodes.RETURN));

        // The lambda body is found through the handle's name and descriptor and must be private
        // static synthetic.
        List<AbstractInsnNode> blockCode = code(method(entry, blockFactory.getName(), blockFactory.getDesc(),
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC));
        // Nine instructions with Material.STONE, twelve with the map colour and instrument chain.
        require(blockCode.size() == (api.target ? 12 : 9), "Exact registration factory shape");
        same(blockCode.get(0), type(Opcodes.NEW, api.block));
        same(blockCode.get(1), op(Opcodes.DUP));
        // at walks the shared tail, so it is 4 after the older branch and 7 after the newer one,
        // and the final ARETURN lands at 8 or 11.
        int at = 2;
        if (api.target) {
            same(blockCode.get(at++), m(Opcodes.INVOKESTATIC, api.properties, "m_284310_", "()L" + api.properties + ";"));
            same(blockCode.get(at++), f(Opcodes.GETSTATIC, "net/minecraft/world/level/material/MapColor",
                    "f_283947_", "Lnet/minecraft/world/level/material/MapColor;"));
            same(blockCode.get(at++), m(Opcodes.INVOKEVIRTUAL, api.properties, "m_284180_",
                    "(Lnet/minecraft/world/level/material/MapColor;)L" + api.properties + ";"));
            String instrument = "net/minecraft/world/level/block/state/properties/NoteBlockInstrument";
            same(blockCode.get(at++), f(Opcodes.GETSTATIC, instrument, "BASEDRUM", "L" + instrument + ";"));
            same(blockCode.get(at++), m(Opcodes.INVOKEVIRTUAL, api.properties, "m_280658_",
                    "(L" + instrument + ";)L" + api.properties + ";"));
        } else {
            String material = "net/minecraft/block/material/Material";
            same(blockCode.get(at++), f(Opcodes.GETSTATIC, material, "field_151576_e", "L" + material + ";"));
            same(blockCode.get(at++), m(Opcodes.INVOKESTATIC, api.properties, "func_200945_a",
                    "(L" + material + ";)L" + api.properties + ";"));
        }
        // The two floats are read in order and passed to the (FF) strength call in that same
        // order. The first is reported as hardness and the second as resistance.
        float hardness = strength(blockCode.get(at++));
        float resistance = strength(blockCode.get(at++));
        same(blockCode.get(at++), m(Opcodes.INVOKEVIRTUAL, api.properties, api.target ? "m_60913_" : "func_200948_a",
                "(FF)L" + api.properties + ";"));
        same(blockCode.get(at++), m(Opcodes.INVOKESPECIAL, api.block, "<init>", "(L" + api.properties + ";)V"));
        same(blockCode.get(at), op(Opcodes.ARETURN));

        // new BlockItem((Block) BLOCK.get(), new Item.Properties())
        exact(method(entry, itemFactory.getName(), itemFactory.getDesc(),
                        Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC),
                type(Opcodes.NEW, api.blockItem), op(Opcodes.DUP),
                f(Opcodes.GETSTATIC, entry.name, block, "L" + api.object + ";"),
                m(Opcodes.INVOKEVIRTUAL, api.object, "get", api.target ? "()Ljava/lang/Object;"
                        : "()Lnet/minecraftforge/registries/IForgeRegistryEntry;"),
                type(Opcodes.CHECKCAST, api.block),
                type(Opcodes.NEW, api.itemProperties), op(Opcodes.DUP),
                m(Opcodes.INVOKESPECIAL, api.itemProperties, "<init>", "()V"),
                m(Opcodes.INVOKESPECIAL, api.blockItem, "<init>",
                        "(L" + api.block + ";L" + api.itemProperties + ";)V"),
                op(Opcodes.ARETURN));
        return new Proof(entry.name, blockFactory.getName(), itemFactory.getName(), modId, name,
                hardness, resistance);
    }

    /** Checks the metadata identity and returns the one block and its block item. */
    public static ContentPlan validate(Map<String, ClassNode> nodes, String modId, String version) {
        Proof proof = inspect(nodes);
        // The version must be non-null and not blank, besides the mod id matching the metadata.
        require(proof.modId().equals(modId) && version != null && !version.isBlank(), "Metadata identity");
        // Only the newer name set passes, because the block factory must return the newer Block
        // type.
        require(nodes.get(proof.entry()).methods.stream().anyMatch(method -> method.name.equals(proof.blockFactory())
                && method.desc.equals("()L" + TARGET_BLOCK + ";")), "Target-only resource view");
        // The item and the block share the registry name. The item's id is modId:name, so mod
        // "gems" with path "ruby" gives "gems:ruby".
        return new ContentPlan(modId, version,
                List.of(new ContentPlan.ItemDefinition(proof.registryName(), modId + ":" + proof.registryName(),
                        new ContentPlan.ItemProperties(64, 0, false, "COMMON", null))),
                List.of(new ContentPlan.BlockDefinition(proof.registryName(), new ContentPlan.BlockProperties(
                        "STONE", proof.hardness(), proof.resistance(), "STONE", false, false))),
                List.of());
    }

    /** GETSTATIC ForgeRegistries.kind, LDC modId, create, PUTSTATIC; returns the register field. */
    private static String register(List<AbstractInsnNode> init, int at, ClassNode entry, String kind, String modId) {
        same(init.get(at), f(Opcodes.GETSTATIC, REGISTRIES, kind, "L" + REGISTRY + ";"));
        same(init.get(at + 1), ldc(modId));
        same(init.get(at + 2), m(Opcodes.INVOKESTATIC, DEFERRED, "create",
                "(L" + REGISTRY + ";Ljava/lang/String;)L" + DEFERRED + ";"));
        // The cast on the next line is reached only after require has confirmed a PUTSTATIC
        // FieldInsnNode owned by the entry.
        require(init.get(at + 3) instanceof FieldInsnNode put && put.getOpcode() == Opcodes.PUTSTATIC
                && put.owner.equals(entry.name) && put.desc.equals("L" + DEFERRED + ";"), "Owned register field");
        return ((FieldInsnNode) init.get(at + 3)).name;
    }

    private static String token(AbstractInsnNode insn, ClassNode entry, Names api) {
        require(insn instanceof FieldInsnNode put && put.getOpcode() == Opcodes.PUTSTATIC
                && put.owner.equals(entry.name) && put.desc.equals("L" + api.object + ";"), "Owned registry object");
        return ((FieldInsnNode) insn).name;
    }

    /** A zero-capture Supplier.get over a static owned lambda returning the given native type. */
    private static Handle supplier(AbstractInsnNode insn, ClassNode entry, String result) {
        require(insn instanceof InvokeDynamicInsnNode, "Static supplier lambda");
        InvokeDynamicInsnNode indy = (InvokeDynamicInsnNode) insn;
        // bsmArgs[1] is the implementation handle and bsmArgs[2] the instantiated method type. A
        // static, non-interface, owned handle with a no-argument descriptor means no values are
        // captured.
        require(ItemAttributeContract.lambdaSupplier(indy) && Type.getMethodType("()L" + result + ";").equals(indy.bsmArgs[2])
                && indy.bsmArgs[1] instanceof Handle handle && handle.getTag() == Opcodes.H_INVOKESTATIC
                && !handle.isInterface() && handle.getOwner().equals(entry.name)
                && handle.getDesc().equals("()L" + result + ";"), "Zero-capture owned static factory");
        return (Handle) indy.bsmArgs[1];
    }

    /** A literal float that is finite and not negative; -0.0 is refused. */
    private static float strength(AbstractInsnNode insn) {
        float value;
        // FCONST_0 to FCONST_2 are consecutive opcodes, so the offset gives 0, 1 or 2. FCONST_2
        // yields 2.0.
        if (insn.getOpcode() >= Opcodes.FCONST_0 && insn.getOpcode() <= Opcodes.FCONST_2) {
            value = insn.getOpcode() - Opcodes.FCONST_0;
        } else if (insn instanceof LdcInsnNode constant && constant.cst instanceof Float number) {
            value = number;
        } else {
            // This throws directly rather than through require, because no value exists to check.
            throw new TransformationException("PLAIN_BLOCK_UNSUPPORTED: Literal strength required");
        }
        // Float.compare orders -0.0 below 0.0, so -0.0 fails while 0.0 passes. NaN and both
        // infinities fail isFinite.
        require(Float.isFinite(value) && Float.compare(value, 0F) >= 0, "Finite non-negative strength");
        return value;
    }

    private static void require(boolean ok, String reason) {
        if (!ok) {
            throw new TransformationException("PLAIN_BLOCK_UNSUPPORTED: " + reason);
        }
    }

    /** Older and newer internal names of the types the entry touches. */
    private static final class Names {
        final boolean target;
        final String block, blockItem, properties, itemProperties, object;

        /**
         * A true target selects every newer name, and false selects every older name.
         */
        Names(boolean target) {
            this.target = target;
            block = target ? TARGET_BLOCK : OLD_BLOCK;
            blockItem = target ? "net/minecraft/world/item/BlockItem" : "net/minecraft/item/BlockItem";
            properties = target ? "net/minecraft/world/level/block/state/BlockBehaviour$Properties"
                    : "net/minecraft/block/AbstractBlock$Properties";
            itemProperties = target ? "net/minecraft/world/item/Item$Properties" : "net/minecraft/item/Item$Properties";
            object = target ? "net/minecraftforge/registries/RegistryObject" : "net/minecraftforge/fml/RegistryObject";
        }
    }

    /** A public final Java-8 class of Object with no interfaces and exactly these member counts. */
    static boolean closedJava8Entry(ClassNode entry, int fields, int methods) {
        // The version must be exactly V1_8 and the access exactly public final super. Any name
        // that isProtectedDefinition reports is refused.
        return !LegacyReferenceScanner.isProtectedDefinition(entry.name)
                && entry.version == Opcodes.V1_8
                && entry.access == (Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER)
                && "java/lang/Object".equals(entry.superName) && entry.interfaces.isEmpty()
                && entry.fields.size() == fields && entry.methods.size() == methods;
    }
}
