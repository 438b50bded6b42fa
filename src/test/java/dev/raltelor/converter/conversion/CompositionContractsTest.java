/*
 * Builds small mod programs as class bytes with ASM, in legacy (source) and target names, and
 * checks that the composition contracts read them as one proof, turn them into content plans, and
 * refuse shapes outside their language. The builders chain in a fixed order: entry() opens the
 * @Mod class, the registration helpers add static register fields and a <clinit> that fills them,
 * attach and attached wire registers to the mod bus in the constructor, and lambda() methods
 * supply the factory bodies. node() and nodes() parse bytes back into ClassNode trees, which are
 * what every contract inspects. build() feeds a plain block candidate through
 * CompositionCandidateBuilder with a two-step composition plan and a hand-written target API
 * index. The report map it fills is then compared with the proof, the metadata and the jar hash.
 */
package dev.raltelor.converter.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.conversion.composition.CompositionPlan;
import dev.raltelor.converter.conversion.extract.ContentPlan;
import dev.raltelor.converter.conversion.extract.SubsetRejectionException;
import dev.raltelor.converter.mapping.source.ApiIndex;
import dev.raltelor.converter.transformation.TransformationException;
import dev.raltelor.converter.transformation.TransformationLog;
import dev.raltelor.converter.transformation.linkage.OwnedItemHierarchy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/** The block and item contracts composition candidates rest on, in both namespaces. */
class CompositionContractsTest {
    /**
     * Internal name of the entry class. Every program stores its registers and registry objects
     * here, and the source map keys it as ENTRY + ".class".
     */
    private static final String ENTRY = "com/example/stone/StoneMod";
    /**
     * The owned item class. Item factories instantiate it, and the use method calls its mend
     * helper by this owner.
     */
    private static final String ITEM = "com/example/stone/Hammer";
    /**
     * The register, registry, loading context and bus names are the same strings in both
     * namespaces; no builder switches them on the target flag.
     */
    private static final String DR = "net/minecraftforge/registries/DeferredRegister";
    private static final String REG = "net/minecraftforge/registries/IForgeRegistry";
    private static final String CTX = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
    private static final String BUS = "net/minecraftforge/eventbus/api/IEventBus";
    /**
     * Bootstrap handle for the lambda metafactory. Every invokedynamic here uses it to make a
     * Supplier, either from a synthetic static lambda or from a constructor reference.
     */
    static final Handle META = new Handle(H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory",
            "metafactory", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
            + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
            + "Ljava/lang/invoke/CallSite;", false);

    /**
     * Inspects one block program in both namespaces, builds a candidate jar from the target bytes
     * and the legacy source, and checks that the report echoes the proof, the target metadata and
     * the jar hash. A proof taken from other literals must then be refused.
     */
    @Test
    void plainBlockCandidateReadsBackTheSourceProof() throws Exception {
        // Both builds use hardness 1.5 and resistance 6, which reappear in the expected
        // BlockProperties; only the namespace flag differs.
        byte[] legacy = plainBlock(false, 1.5F, 6F), target = plainBlock(true, 1.5F, 6F);
        PlainBlockContract.Proof proof = PlainBlockContract.inspect(Map.of(ENTRY, node(legacy)));
        // The proof names only owned symbols and literals, so both namespaces give the same one.
        assertEquals(proof, PlainBlockContract.inspect(Map.of(ENTRY, node(target))));
        // validate takes target-name bytes plus the mod id and version; the refusal test shows
        // that legacy bytes or another id are rejected.
        ContentPlan content = PlainBlockContract.validate(Map.of(ENTRY, node(target)), "stone", "1.0.0");
        // One block registered as "slab". 1.5 and 6 are the float constants the factory pushes,
        // and the STONE strings and false flags are what validate derives for this program.
        assertEquals(List.of(new ContentPlan.BlockDefinition("slab", new ContentPlan.BlockProperties(
                "STONE", 1.5F, 6F, "STONE", false, false))), content.blocks());
        // The block item names its block by namespaced id: mod id "stone" joined to the register
        // name "slab".
        assertEquals("stone:slab", content.items().get(0).block());

        // The source jar holds the legacy entry, so build() hashes legacy bytes into its claims
        // while the target bytes are passed separately as the converted entry.
        Map<String, byte[]> source = source(ENTRY + ".class", legacy);
        Map<String, Object> report = new TreeMap<>();
        byte[] jar = build(source, target, content, proof, report);
        // The builder reopens its own output and records the plain block proof it reads there;
        // equality with proof.toTree() shows that the converted entry still proves the same
        // program.
        assertEquals(proof.toTree(), report.get("reopenedPlainBlockContract"));
        // Offline linkage of the candidate against targetApi() is reported under this key with a
        // scoped pass status.
        assertEquals("PASSED_SCOPED", ((Map<?, ?>) report.get("serializedOfflineLinkage")).get("status"));
        // The rewritten target metadata adds raltelor_runtime to the forge and minecraft
        // dependencies of the legacy mods.toml and carries the literal version "1.0.0".
        assertEquals(Map.of("modId", "stone", "modVersion", "1.0.0", "dependencies",
                List.of("forge", "minecraft", "raltelor_runtime"), "status", "TARGET_FORGE47_CLOSURE"),
                report.get("targetMetadata"));
        // The reported candidate hash must match the returned bytes, hashed with the same helper
        // build() uses for its claims.
        assertEquals(SimpleContentConverter.hash(jar), ((Map<?, ?>) report.get("candidate")).get("sha256"));

        // Evidence from other source literals does not describe the converted bytes.
        PlainBlockContract.Proof other = PlainBlockContract.inspect(Map.of(ENTRY, node(plainBlock(false, 2F, 6F))));
        // The drift refusal is checked by exact message rather than by the prefix check in
        // refused().
        TransformationException drift = assertThrows(TransformationException.class,
                () -> build(source, target, content, other, new TreeMap<>()));
        assertEquals("PLAIN_BLOCK_CANDIDATE_READBACK_DRIFT", drift.getMessage());
    }

    @Test
    void itemFamiliesProveOneProgramInBothNamespaces() {
        // items() returns the entry and the owned item as nodes. ATTRIBUTES adds only the slot
        // attribute method and no capacity call in the factory.
        Map<String, ClassNode> attributes = items(true, Kind.ATTRIBUTES);
        ItemAttributeContract.Proof attributeProof = ItemAttributeContract.inspect(attributes);
        // The factory is the synthetic lambda name that register() binds, and 7.0 and -2.4 are the
        // amounts attributes() pushes with ldc.
        assertEquals(List.of("lambda$static$0", 7.0D, -2.4D),
                List.of(attributeProof.factory(), attributeProof.attackDamage(), attributeProof.attackSpeed()));
        // With no capacity call in the factory, the plan shows stack size 64 and durability 0.
        assertEquals(new ContentPlan.ItemProperties(64, 0, false, "COMMON", null),
                ItemAttributeContract.validate(attributes, "stone", "1.0.0").items().get(0).properties());

        // The durable variant is the attribute program plus capacity and the repair predicate; its
        // 1.16.5 reading also proves the attribute program in those names.
        ItemAttributeDurabilityContract.Proof durable = ItemAttributeDurabilityContract.inspect(
                items(true, Kind.ATTRIBUTE_DURABILITY));
        // The durable proof is the plain attribute proof plus 128, the value pushed with SIPUSH in
        // the durable factory.
        assertEquals(new ItemAttributeDurabilityContract.Proof(attributeProof, 128), durable);
        assertEquals(durable, ItemAttributeDurabilityContract.inspect(items(false, Kind.ATTRIBUTE_DURABILITY)));
        // With durability 128, validate reports a stack size of 1 in place of 64.
        assertEquals(new ContentPlan.ItemProperties(1, 128, false, "COMMON", null), ItemAttributeDurabilityContract
                .validate(items(true, Kind.ATTRIBUTE_DURABILITY), "stone", "1.0.0").items().get(0).properties());

        // DAMAGE builds mend with ICONST_1 as its decrement and no use override.
        OwnedStackDamageContract.Proof damage = OwnedStackDamageContract.inspect(items(true, Kind.DAMAGE));
        // The helper is the owned method literally named "mend", and 128 comes from the factory's
        // capacity call.
        assertEquals(List.of(ITEM, "mend", 128), List.of(damage.item(), damage.helper(), damage.durability()));
        // Repair use carries the damage proof of the same program without its use override, here
        // read in 1.16.5 names.
        OwnedStackRepairUseContract.Proof use = OwnedStackRepairUseContract.inspect(items(false, Kind.REPAIR_USE));
        // The repair-use proof is only the wrapped damage proof; the use override adds no fields
        // of its own.
        assertEquals(new OwnedStackRepairUseContract.Proof(damage), use);
        assertEquals(use, OwnedStackRepairUseContract.inspect(items(true, Kind.REPAIR_USE)));
        // Same properties as the durable attribute item: one per stack, 128 durability.
        assertEquals(new ContentPlan.ItemProperties(1, 128, false, "COMMON", null), OwnedStackRepairUseContract
                .validate(items(true, Kind.REPAIR_USE), "stone", "1.0.0").items().get(0).properties());
    }

    /**
     * Each refusal is matched by its message prefix only, so the detail after the code is free to
     * change.
     */
    @Test
    void contractsRefuseWhatTheirLanguageDoesNotName() {
        // A negative zero hardness makes inspect refuse an otherwise ordinary block program.
        refused("PLAIN_BLOCK_UNSUPPORTED", () -> PlainBlockContract.inspect(
                Map.of(ENTRY, node(plainBlock(true, -0F, 1F)))));
        // Resource views are target-only and bound to the metadata identity.
        refused("PLAIN_BLOCK_UNSUPPORTED: Target-only", () -> PlainBlockContract.validate(
                Map.of(ENTRY, node(plainBlock(false, 1F, 1F))), "stone", "1.0.0"));
        refused("PLAIN_BLOCK_UNSUPPORTED: Metadata identity", () -> PlainBlockContract.validate(
                Map.of(ENTRY, node(plainBlock(true, 1F, 1F))), "other", "1.0.0"));
        // ATTRIBUTE_DURABILITY adds the capacity call and a repair method, which the plain
        // attribute contract does not accept.
        refused("ITEM_ATTRIBUTES_UNSUPPORTED", () -> ItemAttributeContract.inspect(items(true, Kind.ATTRIBUTE_DURABILITY)));
        // DAMAGE has mend but no use override, so the repair-use contract refuses it.
        refused("OWNED_STACK_REPAIR_USE_UNSUPPORTED", () -> OwnedStackRepairUseContract.inspect(items(true, Kind.DAMAGE)));
        // CLIENT_REPAIR also calls mend on the client branch, a shape the repair-use contract
        // refuses.
        refused("OWNED_STACK_REPAIR_USE_UNSUPPORTED", () -> OwnedStackRepairUseContract.inspect(items(true, Kind.CLIENT_REPAIR)));
    }

    /**
     * Each form fixes the stack size in a different place: a direct constant, a delegating
     * constructor chain, or an abstract base. A helper class that registers content must be
     * refused.
     */
    @Test
    void logicProfileShapeReadsTheStackSizeOfEachConstructionForm() {
        // logic() registers ITEM through a constructor reference; item() gives ITEM a public
        // no-argument constructor that pushes 16.
        Map<String, ClassNode> plain = logic(item(ITEM, "net/minecraft/world/item/Item", ACC_PUBLIC, 16));
        assertEquals(16, LogicProfileShape.validate(plain, "stone", "1.0.0").items().get(0).properties().stackSize());

        // public Hammer() { this(24); } private Hammer(int size) { super(new Properties().stacksTo(size)); }
        ClassWriter chain = open(ITEM, "net/minecraft/world/item/Item", ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        // The public constructor pushes 24 and delegates to the (I)V constructor of the same
        // class.
        MethodVisitor outer = chain.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        outer.visitVarInsn(ALOAD, 0);
        outer.visitIntInsn(BIPUSH, 24);
        outer.visitMethodInsn(INVOKESPECIAL, ITEM, "<init>", "(I)V", false);
        end(outer, RETURN);
        // The private constructor reads the size from its int parameter in local 1, not from a
        // constant.
        stackConstructor(chain, true, ACC_PRIVATE, "(I)V", "net/minecraft/world/item/Item", m -> m.visitVarInsn(ILOAD, 1));
        Map<String, ClassNode> delegating = logic(chain.toByteArray());
        // constructorProof reports ITEM as the owner of the chain even though the size comes
        // through this(24).
        assertEquals(ITEM, LogicProfileShape.constructorProof(delegating).owner());
        // The 24 is found by following this(24) into the ILOAD constructor.
        assertEquals(24, LogicProfileShape.validateOwnedConstructors(delegating, "stone", "1.0.0")
                .items().get(0).properties().stackSize());

        // An abstract base fixes the size; the registered final leaf only calls super().
        String base = "com/example/stone/Tool";
        // The abstract base pushes the constant 8 in its protected constructor.
        ClassWriter abstractBase = open(base, "net/minecraft/world/item/Item", ACC_PUBLIC | ACC_ABSTRACT | ACC_SUPER);
        stackConstructor(abstractBase, true, ACC_PROTECTED, "()V", "net/minecraft/world/item/Item",
                m -> m.visitIntInsn(BIPUSH, 8));
        // The leaf keeps the name ITEM because logic() builds the constructor reference against
        // ITEM.
        ClassWriter leaf = open(ITEM, base, ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        MethodVisitor leafInit = leaf.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        leafInit.visitVarInsn(ALOAD, 0);
        leafInit.visitMethodInsn(INVOKESPECIAL, base, "<init>", "()V", false);
        end(leafInit, RETURN);
        // The leaf is passed first; logic() keys each class by its own parsed name, so argument
        // order does not matter.
        Map<String, ClassNode> hierarchy = logic(leaf.toByteArray(), abstractBase.toByteArray());
        // The hierarchy proof names the base, the leaf, the library parent and an empty list; the
        // 8 comes from the base's constant.
        assertEquals(8, LogicProfileShape.validateOwnedHierarchy(hierarchy, "stone", "1.0.0",
                new OwnedItemHierarchy.Proof(base, ITEM, "net/minecraft/world/item/Item", List.of()))
                .items().get(0).properties().stackSize());

        // A helper that registers content would make the plan incomplete.
        ClassWriter helper = open("com/example/stone/Sneaky", "java/lang/Object", ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        // A static method outside the entry that calls register(IEventBus) on a DeferredRegister.
        MethodVisitor sneaky = helper.visitMethod(ACC_PUBLIC | ACC_STATIC, "attach", "(L" + DR + ";)V", null, null);
        sneaky.visitVarInsn(ALOAD, 0);
        // The bus argument is a null constant; only the presence of the call is needed for the
        // refusal.
        sneaky.visitInsn(ACONST_NULL);
        sneaky.visitMethodInsn(INVOKEVIRTUAL, DR, "register", "(L" + BUS + ";)V", false);
        end(sneaky, RETURN);
        refused("LOGIC_PROFILE_SHAPE: Registration outside the entry", () -> LogicProfileShape.validate(
                logic(item(ITEM, "net/minecraft/world/item/Item", ACC_PUBLIC, 16), helper.toByteArray()),
                "stone", "1.0.0"));
    }

    @Test
    void lifecycleMetadataKeepsSourceAndTargetClosuresApart() throws Exception {
        // The entry bytes are empty because only the metadata entries of this map are read.
        Map<String, byte[]> source = source(ENTRY + ".class", new byte[0]);
        byte[] toml = source.get("META-INF/mods.toml");
        Map<String, Object> report = new TreeMap<>();
        // The boolean selects the closure: false records under sourceMetadata, true under
        // targetMetadata, as the key set below shows.
        LifecycleMetadata.verify(toml, "1.0.0", false, report);
        // rewrite takes the legacy file with the mod id and version and produces the target form,
        // which then passes the target check.
        LifecycleMetadata.verify(LifecycleMetadata.rewrite(toml, "stone", "1.0.0"), "1.0.0", true, report);
        assertEquals(Set.of("sourceMetadata", "targetMetadata"), report.keySet());
        // The source closure lists only forge and minecraft, the two dependencies declared in
        // source().
        assertEquals(List.of("forge", "minecraft"), ((Map<?, ?>) report.get("sourceMetadata")).get("dependencies"));
        // Each closure refuses the other, and the target needs its literal version.
        assertThrows(SubsetRejectionException.class, () -> LifecycleMetadata.verify(toml, "1.0.0", true, report));
        assertThrows(SubsetRejectionException.class, () -> LifecycleMetadata.verify(
                LifecycleMetadata.rewrite(toml, "stone", "1.0.0"), "1.0.0", false, report));
        // rewrite embedded 1.0.0, so verifying the target form against 2.0.0 fails.
        assertThrows(SubsetRejectionException.class, () -> LifecycleMetadata.verify(
                LifecycleMetadata.rewrite(toml, "stone", "1.0.0"), "2.0.0", true, report));
        // Appends an optional jei dependency; any dependency beyond the known two is refused even
        // when it is not mandatory.
        byte[] extra = (new String(toml, StandardCharsets.UTF_8) + "[[dependencies.stone]]\nmodId=\"jei\"\n"
                + "mandatory=false\nversionRange=\"[1,)\"\nordering=\"NONE\"\nside=\"BOTH\"\n")
                .getBytes(StandardCharsets.UTF_8);
        assertThrows(SubsetRejectionException.class, () -> LifecycleMetadata.verify(extra, "1.0.0", false, report));
    }

    // ----------------------------------------------------------------- candidate building

    private static byte[] build(Map<String, byte[]> source, byte[] target, ContentPlan content,
            PlainBlockContract.Proof proof, Map<String, Object> report) throws Exception {
        // Builds a candidate from the legacy source, the target entry bytes and the given plain
        // block proof, filling report as a side effect.
        List<CompositionPlan.Claim> bodies = new ArrayList<>(), resources = new ArrayList<>();
        // Each source entry is hashed into at most one claim. Class files become body claims,
        // entries under assets/ become resource claims, and META-INF and pack.mcmeta claim
        // nothing. With source() that leaves one of each.
        source.forEach((path, bytes) -> {
            if (path.endsWith(".class")) bodies.add(new CompositionPlan.Claim(path, SimpleContentConverter.hash(bytes)));
            if (path.startsWith("assets/")) resources.add(new CompositionPlan.Claim(path, SimpleContentConverter.hash(bytes)));
        });
        // Two operations: preserving owned bodies with no prerequisites, then recipe resources,
        // which name "logic.owned-bodies" as their prerequisite by id.
        CompositionPlan base = new CompositionPlan(List.of(
                new CompositionPlan.Operation("logic.owned-bodies", CompositionPlan.Kind.PRESERVE_OWNED_BODIES,
                        Set.of(), bodies),
                new CompositionPlan.Operation("data.recipe-resources", CompositionPlan.Kind.PRESERVE_RECIPE_RESOURCES,
                        Set.of("logic.owned-bodies"), resources)));
        // The converted entries map holds only the entry class path. Nine null arguments sit
        // between the report and the plain block proof, which is passed last.
        return CompositionCandidateBuilder.inspect(source, Map.of(ENTRY + ".class", target), base, content,
                targetApi(), TransformationBindings.forPlainBlock(), new TransformationLog(), report,
                null, null, null, null, null, null, null, null, null, proof);
    }

    /**
     * Legacy jar entries around one class. The TreeMap keeps paths sorted, so build() visits them
     * in path order.
     */
    static Map<String, byte[]> source(String classPath, byte[] entry) {
        Map<String, byte[]> source = new TreeMap<>();
        source.put(classPath, entry);
        // The manifest carries Implementation-Version 1.0.0, while mods.toml uses the
        // ${file.jarVersion} placeholder, so verify and rewrite receive the version as a separate
        // argument.
        source.put("META-INF/MANIFEST.MF", bytes("Manifest-Version: 1.0\r\nImplementation-Version: 1.0.0\r\n\r\n"));
        source.put("META-INF/mods.toml", bytes("""
                modLoader="javafml"
                loaderVersion="[36,)"
                license="MIT"
                [[mods]]
                modId="stone"
                version="${file.jarVersion}"
                displayName="Stone"
                [[dependencies.stone]]
                modId="forge"
                mandatory=true
                versionRange="[36,)"
                ordering="NONE"
                side="BOTH"
                [[dependencies.stone]]
                modId="minecraft"
                mandatory=true
                versionRange="[1.16.5,1.17)"
                ordering="NONE"
                side="BOTH"
                """));
        // pack.mcmeta is neither a class nor under assets/, so build() puts it in neither claim
        // list.
        source.put("pack.mcmeta", bytes("{\"pack\": {\"description\": \"stone\", \"pack_format\": 6}}"));
        // The only assets/ entry, hence the only resource claim; its key names the block
        // stone.slab.
        source.put("assets/stone/lang/en_us.json", bytes("{\"block.stone.slab\": \"Slab\"}"));
        return source;
    }

    /** Target declarations the converted entry links against, with their real access flags. */
    private static ApiIndex targetApi() {
        // Every class and member that plainBlock(true, ...) links against, so the offline linkage
        // check can resolve each one.
        String block = "net/minecraft/world/level/block/Block", behaviour = "net/minecraft/world/level/block/state/BlockBehaviour";
        String bp = behaviour + "$Properties", ip = "net/minecraft/world/item/Item$Properties";
        String color = "net/minecraft/world/level/material/MapColor";
        String instrument = "net/minecraft/world/level/block/state/properties/NoteBlockInstrument";
        String object = "net/minecraftforge/registries/RegistryObject";
        Map<String, ApiIndex.ApiClass> classes = new TreeMap<>();
        // Keys each class by its own name, so a second put for the same name would replace the
        // first.
        Consumer<ApiIndex.ApiClass> put = type -> classes.put(type.name(), type);
        // The block classes expose only their Properties constructor; Block's super name points at
        // the behaviour class.
        put.accept(type(behaviour, ACC_PUBLIC | ACC_ABSTRACT, "java/lang/Object", List.of(), List.of(
                member("<init>", "(L" + bp + ";)V", ACC_PUBLIC)), List.of()));
        put.accept(type(block, ACC_PUBLIC, behaviour, List.of(), List.of(
                member("<init>", "(L" + bp + ";)V", ACC_PUBLIC)), List.of()));
        // Properties methods in target names: one static factory and three instance calls that
        // each return Properties, matching the chain the target block factory emits.
        put.accept(type(bp, ACC_PUBLIC, "java/lang/Object", List.of(), List.of(
                member("m_284310_", "()L" + bp + ";", ACC_PUBLIC | ACC_STATIC),
                member("m_284180_", "(L" + color + ";)L" + bp + ";", ACC_PUBLIC),
                member("m_280658_", "(L" + instrument + ";)L" + bp + ";", ACC_PUBLIC),
                member("m_60913_", "(FF)L" + bp + ";", ACC_PUBLIC)), List.of()));
        // The last argument holds fields. The color type has one static final field, which the
        // factory reads with GETSTATIC.
        put.accept(type(color, ACC_PUBLIC, "java/lang/Object", List.of(), List.of(), List.of(
                member("f_283947_", "L" + color + ";", ACC_PUBLIC | ACC_STATIC | ACC_FINAL))));
        // The instrument type is an enum with the one constant the factory reads.
        put.accept(type(instrument, ACC_PUBLIC | ACC_FINAL | ACC_ENUM, "java/lang/Enum", List.of(), List.of(), List.of(
                member("BASEDRUM", "L" + instrument + ";", ACC_PUBLIC | ACC_STATIC | ACC_FINAL | ACC_ENUM))));
        put.accept(type("net/minecraft/world/item/Item", ACC_PUBLIC, "java/lang/Object", List.of(), List.of(
                member("<init>", "(L" + ip + ";)V", ACC_PUBLIC)), List.of()));
        put.accept(type("net/minecraft/world/item/BlockItem", ACC_PUBLIC, "net/minecraft/world/item/Item", List.of(),
                List.of(member("<init>", "(L" + block + ";L" + ip + ";)V", ACC_PUBLIC)), List.of()));
        put.accept(type(ip, ACC_PUBLIC, "java/lang/Object", List.of(), List.of(member("<init>", "()V", ACC_PUBLIC)),
                List.of()));
        // Both register overloads are listed: name plus Supplier, returning a RegistryObject, for
        // <clinit>, and the bus overload for the constructor.
        put.accept(type(DR, ACC_PUBLIC, "java/lang/Object", List.of(), List.of(
                member("create", "(L" + REG + ";Ljava/lang/String;)L" + DR + ";", ACC_PUBLIC | ACC_STATIC),
                member("register", "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + object + ";", ACC_PUBLIC),
                member("register", "(L" + BUS + ";)V", ACC_PUBLIC)), List.of()));
        put.accept(type("net/minecraftforge/registries/ForgeRegistries", ACC_PUBLIC, "java/lang/Object", List.of(),
                List.of(), List.of(member("BLOCKS", "L" + REG + ";", ACC_PUBLIC | ACC_STATIC | ACC_FINAL),
                        member("ITEMS", "L" + REG + ";", ACC_PUBLIC | ACC_STATIC | ACC_FINAL))));
        put.accept(type(REG, ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT, "java/lang/Object", List.of(), List.of(),
                List.of()));
        // RegistryObject.get returns Object in target names, which is why the item factory casts
        // its result.
        put.accept(type(object, ACC_PUBLIC | ACC_FINAL, "java/lang/Object", List.of(), List.of(
                member("get", "()Ljava/lang/Object;", ACC_PUBLIC)), List.of()));
        put.accept(type(CTX, ACC_PUBLIC, "java/lang/Object", List.of(), List.of(
                member("get", "()L" + CTX + ";", ACC_PUBLIC | ACC_STATIC),
                member("getModEventBus", "()L" + BUS + ";", ACC_PUBLIC)), List.of()));
        put.accept(type(BUS, ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT, "java/lang/Object", List.of(), List.of(),
                List.of()));
        // The Mod annotation declares a value element, which entry() writes as "stone".
        put.accept(type("net/minecraftforge/fml/common/Mod", ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT | ACC_ANNOTATION,
                "java/lang/Object", List.of("java/lang/annotation/Annotation"), List.of(
                        member("value", "()Ljava/lang/String;", ACC_PUBLIC | ACC_ABSTRACT)), List.of()));
        return new ApiIndex(classes);
    }

    /**
     * Argument order follows ApiIndex.ApiClass, with methods before fields.
     */
    private static ApiIndex.ApiClass type(String name, int access, String superName, List<String> interfaces,
            List<ApiIndex.ApiMember> methods, List<ApiIndex.ApiMember> fields) {
        return new ApiIndex.ApiClass(name, access, superName, interfaces, methods, fields);
    }

    private static ApiIndex.ApiMember member(String name, String descriptor, int access) {
        return new ApiIndex.ApiMember(name, descriptor, access);
    }

    // ----------------------------------------------------------------- programs

    /** The plain block entry in 1.16.5 (target false) or 1.20.1 names. */
    static byte[] plainBlock(boolean target, float hardness, float resistance) {
        // Only library names switch on the target flag; the register, registry, context and bus
        // names stay fixed.
        String block = target ? "net/minecraft/world/level/block/Block" : "net/minecraft/block/Block";
        String blockItem = target ? "net/minecraft/world/item/BlockItem" : "net/minecraft/item/BlockItem";
        String bp = target ? "net/minecraft/world/level/block/state/BlockBehaviour$Properties"
                : "net/minecraft/block/AbstractBlock$Properties";
        String ip = target ? "net/minecraft/world/item/Item$Properties" : "net/minecraft/item/Item$Properties";
        String object = target ? "net/minecraftforge/registries/RegistryObject" : "net/minecraftforge/fml/RegistryObject";
        // entry() has already added the @Mod annotation and the MODID constant.
        ClassWriter w = entry();
        for (String field : List.of("BLOCKS", "ITEMS")) {
            w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, field, "L" + DR + ";", null, null).visitEnd();
        }
        for (String field : List.of("SLAB", "SLAB_ITEM")) {
            w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, field, "L" + object + ";", null, null).visitEnd();
        }
        // <clinit> first creates and stores both registers, then registers the block before the
        // item; the item's factory reads SLAB.
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        // Each pass pushes the registry, the mod id "stone", calls create and stores the register
        // in the field of the same name.
        for (String register : List.of("BLOCKS", "ITEMS")) {
            init.visitFieldInsn(GETSTATIC, "net/minecraftforge/registries/ForgeRegistries", register, "L" + REG + ";");
            init.visitLdcInsn("stone");
            init.visitMethodInsn(INVOKESTATIC, DR, "create", "(L" + REG + ";Ljava/lang/String;)L" + DR + ";", false);
            init.visitFieldInsn(PUTSTATIC, ENTRY, register, "L" + DR + ";");
        }
        // Both entries use the name "slab": the block through lambda$static$0 into SLAB, the item
        // through lambda$static$1 into SLAB_ITEM.
        register(init, "BLOCKS", "slab", "lambda$static$0", block, "SLAB", object);
        register(init, "ITEMS", "slab", "lambda$static$1", blockItem, "SLAB_ITEM", object);
        end(init, RETURN);
        // The constructor calls Object's constructor first, then attaches both registers to the
        // mod bus.
        MethodVisitor ctor = w.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        for (String register : List.of("BLOCKS", "ITEMS")) attach(ctor, register);
        end(ctor, RETURN);
        // Block factory: NEW and DUP leave one reference for the constructor call and one for
        // ARETURN.
        MethodVisitor factory = lambda(w, "lambda$static$0", "()L" + block + ";");
        factory.visitTypeInsn(NEW, block);
        factory.visitInsn(DUP);
        // Target names build properties from a static call and two chained calls, each returning
        // Properties; legacy names use one static call on a material constant. Both end with the
        // same two-float call.
        if (target) {
            String color = "net/minecraft/world/level/material/MapColor";
            String instrument = "net/minecraft/world/level/block/state/properties/NoteBlockInstrument";
            factory.visitMethodInsn(INVOKESTATIC, bp, "m_284310_", "()L" + bp + ";", false);
            factory.visitFieldInsn(GETSTATIC, color, "f_283947_", "L" + color + ";");
            factory.visitMethodInsn(INVOKEVIRTUAL, bp, "m_284180_", "(L" + color + ";)L" + bp + ";", false);
            factory.visitFieldInsn(GETSTATIC, instrument, "BASEDRUM", "L" + instrument + ";");
            factory.visitMethodInsn(INVOKEVIRTUAL, bp, "m_280658_", "(L" + instrument + ";)L" + bp + ";", false);
        } else {
            String material = "net/minecraft/block/material/Material";
            factory.visitFieldInsn(GETSTATIC, material, "field_151576_e", "L" + material + ";");
            factory.visitMethodInsn(INVOKESTATIC, bp, "func_200945_a", "(L" + material + ";)L" + bp + ";", false);
        }
        // Hardness and resistance are pushed as float constants; these are the literals a proof
        // compares, as the drift check with 2F shows.
        factory.visitLdcInsn(hardness);
        factory.visitLdcInsn(resistance);
        factory.visitMethodInsn(INVOKEVIRTUAL, bp, target ? "m_60913_" : "func_200948_a", "(FF)L" + bp + ";", false);
        factory.visitMethodInsn(INVOKESPECIAL, block, "<init>", "(L" + bp + ";)V", false);
        end(factory, ARETURN);
        MethodVisitor itemFactory = lambda(w, "lambda$static$1", "()L" + blockItem + ";");
        itemFactory.visitTypeInsn(NEW, blockItem);
        itemFactory.visitInsn(DUP);
        itemFactory.visitFieldInsn(GETSTATIC, ENTRY, "SLAB", "L" + object + ";");
        // get returns Object in target names and a registry entry type in legacy names; the
        // CHECKCAST to the block type follows in both.
        itemFactory.visitMethodInsn(INVOKEVIRTUAL, object, "get",
                target ? "()Ljava/lang/Object;" : "()Lnet/minecraftforge/registries/IForgeRegistryEntry;", false);
        itemFactory.visitTypeInsn(CHECKCAST, block);
        // The item properties get no setters before being passed to the BlockItem constructor.
        itemFactory.visitTypeInsn(NEW, ip);
        itemFactory.visitInsn(DUP);
        itemFactory.visitMethodInsn(INVOKESPECIAL, ip, "<init>", "()V", false);
        itemFactory.visitMethodInsn(INVOKESPECIAL, blockItem, "<init>", "(L" + block + ";L" + ip + ";)V", false);
        end(itemFactory, ARETURN);
        return w.toByteArray();
    }

    /**
     * Selects which methods items() adds to the owned item and whether its factory sets a
     * capacity.
     */
    enum Kind { ATTRIBUTES, OFFHAND, ATTRIBUTE_DURABILITY, DAMAGE, DOUBLE_DAMAGE, REPAIR_USE, CLIENT_REPAIR }

    /** Entry plus item: the attribute, durable attribute, stack-damage or repair-use program. */
    static Map<String, ClassNode> items(boolean target, Kind kind) {
        // Library names for the chosen namespace; ITEM and the register names do not change.
        String item = target ? "net/minecraft/world/item/Item" : "net/minecraft/item/Item";
        String ip = item + "$Properties";
        String stack = target ? "net/minecraft/world/item/ItemStack" : "net/minecraft/item/ItemStack";
        // Every kind except ATTRIBUTES and OFFHAND gets capacity 128 in the factory.
        boolean durable = kind != Kind.ATTRIBUTES && kind != Kind.OFFHAND;
        ClassWriter w = entry();
        // Writes the ITEMS register, the HAMMER field, <clinit> and the attached constructor, and
        // returns the registry object name for this namespace.
        String object = itemRegistration(w, target, item);
        MethodVisitor factory = lambda(w, "lambda$static$0", "()L" + item + ";");
        // The factory declares the library item as its return type but creates ITEM.
        factory.visitTypeInsn(NEW, ITEM);
        factory.visitInsn(DUP);
        factory.visitTypeInsn(NEW, ip);
        factory.visitInsn(DUP);
        factory.visitMethodInsn(INVOKESPECIAL, ip, "<init>", "()V", false);
        if (durable) {
            factory.visitIntInsn(SIPUSH, 128);
            // The 128 pushed here is what the durable and damage proofs read back as durability.
            factory.visitMethodInsn(INVOKEVIRTUAL, ip, target ? "m_41503_" : "func_200918_c", "(I)L" + ip + ";", false);
        }
        factory.visitMethodInsn(INVOKESPECIAL, ITEM, "<init>", "(L" + ip + ";)V", false);
        end(factory, ARETURN);

        // The owned class extends the library item directly, and its constructor only passes the
        // properties through.
        ClassWriter owned = open(ITEM, item, ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        MethodVisitor ctor = owned.visitMethod(ACC_PUBLIC, "<init>", "(L" + ip + ";)V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitVarInsn(ALOAD, 1);
        ctor.visitMethodInsn(INVOKESPECIAL, item, "<init>", "(L" + ip + ";)V", false);
        end(ctor, RETURN);
        // Kinds map to methods as follows. ATTRIBUTES and OFFHAND add only attributes, differing
        // in slot; ATTRIBUTE_DURABILITY adds main-hand attributes and repair; DAMAGE and
        // DOUBLE_DAMAGE add only mend, decrementing by 1 or 2; REPAIR_USE and CLIENT_REPAIR add
        // mend plus use.
        if (kind == Kind.ATTRIBUTES || kind == Kind.OFFHAND || kind == Kind.ATTRIBUTE_DURABILITY) {
            attributes(owned, target, kind == Kind.OFFHAND ? "OFFHAND" : "MAINHAND");
        }
        if (kind == Kind.ATTRIBUTE_DURABILITY) repair(owned, target, IF_ACMPNE);
        if (kind == Kind.DAMAGE || kind == Kind.DOUBLE_DAMAGE || kind == Kind.REPAIR_USE || kind == Kind.CLIENT_REPAIR) {
            mend(owned, target, item, stack, kind == Kind.DOUBLE_DAMAGE ? ICONST_2 : ICONST_1);
        }
        if (kind == Kind.REPAIR_USE || kind == Kind.CLIENT_REPAIR) {
            use(owned, target, stack, kind == Kind.CLIENT_REPAIR);
        }
        // Both classes are returned parsed, keyed by internal name.
        return Map.of(ENTRY, node(w.toByteArray()), ITEM, node(owned.toByteArray()));
    }

    /** isValidRepairItem: whether the second stack holds the iron ingot (the jump goes to false). */
    static void repair(ClassWriter owned, boolean target, int jump) {
        // The jump opcode is supplied by the caller; items() passes IF_ACMPNE.
        String item = target ? "net/minecraft/world/item/Item" : "net/minecraft/item/Item";
        String stack = target ? "net/minecraft/world/item/ItemStack" : "net/minecraft/item/ItemStack";
        MethodVisitor repair = owned.visitMethod(ACC_PUBLIC, target ? "m_6832_" : "func_82789_a",
                "(L" + stack + ";L" + stack + ";)Z", null, null);
        Label no = new Label(), done = new Label();
        // Local 2 is the second stack, after this in 0 and the first stack in 1.
        repair.visitVarInsn(ALOAD, 2);
        repair.visitMethodInsn(INVOKEVIRTUAL, stack, target ? "m_41720_" : "func_77973_b", "()L" + item + ";", false);
        repair.visitFieldInsn(GETSTATIC, target ? "net/minecraft/world/item/Items" : "net/minecraft/item/Items",
                target ? "f_42416_" : "field_151042_j", "L" + item + ";");
        // A reference comparison. With IF_ACMPNE, the method returns 1 only when the stack's item
        // is the same instance as the constant; with IF_ACMPEQ the result would flip.
        repair.visitJumpInsn(jump, no);
        repair.visitInsn(ICONST_1);
        repair.visitJumpInsn(GOTO, done);
        repair.visitLabel(no);
        repair.visitInsn(ICONST_0);
        // Both paths meet here with one int on the stack for IRETURN.
        repair.visitLabel(done);
        end(repair, IRETURN);
    }

    /** The fixed MAINHAND map: damage 7 and speed -2.4 on inherited UUIDs, empty otherwise. */
    private static void attributes(ClassWriter owned, boolean target, String slotName) {
        // The attribute package prefix differs by namespace; Attributes, Attribute and
        // AttributeModifier are all built from it.
        String base = target ? "net/minecraft/world/entity/ai/attributes/" : "net/minecraft/entity/ai/attributes/";
        String slot = target ? "net/minecraft/world/entity/EquipmentSlot" : "net/minecraft/inventory/EquipmentSlotType";
        String immutable = "com/google/common/collect/ImmutableMultimap", builder = immutable + "$Builder";
        MethodVisitor m = owned.visitMethod(ACC_PUBLIC, target ? "m_7167_" : "func_111205_h",
                "(L" + slot + ";)Lcom/google/common/collect/Multimap;", null, null);
        // Any slot other than slotName jumps here and returns the empty immutable multimap.
        Label other = new Label();
        m.visitVarInsn(ALOAD, 1);
        m.visitFieldInsn(GETSTATIC, slot, slotName, "L" + slot + ";");
        // The slot parameter is compared by reference with the enum constant.
        m.visitJumpInsn(IF_ACMPNE, other);
        // The builder stays on the stack throughout; each put returns it for the next put.
        m.visitMethodInsn(INVOKESTATIC, immutable, "builder", "()L" + builder + ";", false);
        // Each row holds an attribute field, a UUID field read through ITEM, and the modifier's
        // display name.
        String[][] modifiers = {
                {target ? "f_22281_" : "field_233823_f_", target ? "f_41374_" : "field_111210_e", "Weapon damage"},
                {target ? "f_22283_" : "field_233825_h_", target ? "f_41375_" : "field_185050_h", "Weapon speed"}};
        double[] amounts = {7.0D, -2.4D};
        // Each pass pushes an attribute key and a new ADDITION modifier (UUID, name, amount), then
        // calls put. Row 0 gets 7.0 and row 1 gets -2.4.
        for (int index = 0; index < 2; index++) {
            m.visitFieldInsn(GETSTATIC, base + "Attributes", modifiers[index][0], "L" + base + "Attribute;");
            m.visitTypeInsn(NEW, base + "AttributeModifier");
            m.visitInsn(DUP);
            m.visitFieldInsn(GETSTATIC, ITEM, modifiers[index][1], "Ljava/util/UUID;");
            m.visitLdcInsn(modifiers[index][2]);
            m.visitLdcInsn(amounts[index]);
            m.visitFieldInsn(GETSTATIC, base + "AttributeModifier$Operation", "ADDITION",
                    "L" + base + "AttributeModifier$Operation;");
            m.visitMethodInsn(INVOKESPECIAL, base + "AttributeModifier", "<init>",
                    "(Ljava/util/UUID;Ljava/lang/String;DL" + base + "AttributeModifier$Operation;)V", false);
            m.visitMethodInsn(INVOKEVIRTUAL, builder, "put",
                    "(Ljava/lang/Object;Ljava/lang/Object;)L" + builder + ";", false);
        }
        // build() consumes the builder, and its result is returned at once, so the other path
        // starts with an empty stack.
        m.visitMethodInsn(INVOKEVIRTUAL, builder, "build", "()L" + immutable + ";", false);
        m.visitInsn(ARETURN);
        m.visitLabel(other);
        m.visitMethodInsn(INVOKESTATIC, immutable, "of", "()L" + immutable + ";", false);
        end(m, ARETURN);
    }

    /** public boolean mend(ItemStack s): guarded single decrement by the given constant. */
    private static void mend(ClassWriter owned, boolean target, String item, String stack, int decrement) {
        // Locals: 0 is this, 1 is the stack, 2 holds the damage read later.
        MethodVisitor m = owned.visitMethod(ACC_PUBLIC, "mend", "(L" + stack + ";)Z", null, null);
        Label refuse = new Label(), check = new Label(), refuseRange = new Label(), write = new Label();
        // A null stack goes straight to refuse and returns false.
        m.visitVarInsn(ALOAD, 1);
        m.visitJumpInsn(IFNULL, refuse);
        // The stack's item must be this very instance, compared by reference; otherwise mend
        // refuses.
        m.visitVarInsn(ALOAD, 1);
        m.visitMethodInsn(INVOKEVIRTUAL, stack, target ? "m_41720_" : "func_77973_b", "()L" + item + ";", false);
        m.visitVarInsn(ALOAD, 0);
        m.visitJumpInsn(IF_ACMPNE, refuse);
        // A boolean call on the stack must return nonzero to reach check; zero falls through into
        // refuse.
        m.visitVarInsn(ALOAD, 1);
        m.visitMethodInsn(INVOKEVIRTUAL, stack, target ? "m_41768_" : "func_77951_h", "()Z", false);
        m.visitJumpInsn(IFNE, check);
        m.visitLabel(refuse);
        m.visitInsn(ICONST_0);
        m.visitInsn(IRETURN);
        m.visitLabel(check);
        // The current damage is read once into local 2 and reused for both range checks and the
        // write.
        m.visitVarInsn(ALOAD, 1);
        m.visitMethodInsn(INVOKEVIRTUAL, stack, target ? "m_41773_" : "func_77952_i", "()I", false);
        m.visitVarInsn(ISTORE, 2);
        // A damage of zero or less refuses.
        m.visitVarInsn(ILOAD, 2);
        m.visitJumpInsn(IFLE, refuseRange);
        // Writing is allowed only when damage is at most the second value read from the stack. For
        // example, damage 5 against 128 writes 4 with ICONST_1, while damage 200 refuses.
        m.visitVarInsn(ILOAD, 2);
        m.visitVarInsn(ALOAD, 1);
        m.visitMethodInsn(INVOKEVIRTUAL, stack, target ? "m_41776_" : "func_77958_k", "()I", false);
        m.visitJumpInsn(IF_ICMPLE, write);
        m.visitLabel(refuseRange);
        m.visitInsn(ICONST_0);
        m.visitInsn(IRETURN);
        // Writes damage minus the decrement constant; ICONST_1 or ICONST_2 selects the amount, so
        // damage 1 with decrement 1 writes 0.
        m.visitLabel(write);
        m.visitVarInsn(ALOAD, 1);
        m.visitVarInsn(ILOAD, 2);
        m.visitInsn(decrement);
        m.visitInsn(ISUB);
        m.visitMethodInsn(INVOKEVIRTUAL, stack, target ? "m_41721_" : "func_196085_b", "(I)V", false);
        // Only the write path returns true.
        m.visitInsn(ICONST_1);
        end(m, IRETURN);
    }

    /** use: one hand lookup, success on the client, then consume or pass after one helper call. */
    private static void use(ClassWriter owned, boolean target, String stack, boolean clientRepair) {
        // Library names switch on the target flag; the call to mend always goes to ITEM.
        String world = target ? "net/minecraft/world/level/Level" : "net/minecraft/world/World";
        String player = target ? "net/minecraft/world/entity/player/Player" : "net/minecraft/entity/player/PlayerEntity";
        String hand = target ? "net/minecraft/world/InteractionHand" : "net/minecraft/util/Hand";
        String holder = target ? "net/minecraft/world/InteractionResultHolder" : "net/minecraft/util/ActionResult";
        String result = "(Ljava/lang/Object;)L" + holder + ";";
        MethodVisitor m = owned.visitMethod(ACC_PUBLIC, target ? "m_7203_" : "func_77659_a",
                "(L" + world + ";L" + player + ";L" + hand + ";)L" + holder + ";", null, null);
        // server handles a zero world flag, pass handles a false mend result, and done joins both
        // server results.
        Label server = new Label(), pass = new Label(), done = new Label();
        // Looks up the stack in the given hand once and keeps it in local 4 for every later use.
        m.visitVarInsn(ALOAD, 2);
        m.visitVarInsn(ALOAD, 3);
        m.visitMethodInsn(INVOKEVIRTUAL, player, target ? "m_21120_" : "func_184586_b", "(L" + hand + ";)L" + stack + ";", false);
        m.visitVarInsn(ASTORE, 4);
        m.visitVarInsn(ALOAD, 1);
        // A nonzero world flag takes the client branch; zero jumps to server.
        m.visitFieldInsn(GETFIELD, world, target ? "f_46443_" : "field_72995_K", "Z");
        m.visitJumpInsn(IFEQ, server);
        // The refused variant repairs on the client as well.
        m.visitVarInsn(ALOAD, clientRepair ? 0 : 4);
        // In the refused variant, this and the stack are consumed by mend, its boolean result is
        // popped, and the stack is pushed again, so the holder call below sees the same operand
        // either way.
        if (clientRepair) {
            m.visitVarInsn(ALOAD, 4);
            m.visitMethodInsn(INVOKEVIRTUAL, ITEM, "mend", "(L" + stack + ";)Z", false);
            m.visitInsn(POP);
            m.visitVarInsn(ALOAD, 4);
        }
        // Wraps the stack in the result holder and returns at once, so the client never reaches
        // the server call.
        m.visitMethodInsn(INVOKESTATIC, holder, target ? "m_19090_" : "func_226248_a_", result, false);
        m.visitInsn(ARETURN);
        m.visitLabel(server);
        // The server calls mend once; a true result wraps the stack with one holder factory, and
        // false jumps to pass, which uses another.
        m.visitVarInsn(ALOAD, 0);
        m.visitVarInsn(ALOAD, 4);
        m.visitMethodInsn(INVOKEVIRTUAL, ITEM, "mend", "(L" + stack + ";)Z", false);
        m.visitJumpInsn(IFEQ, pass);
        m.visitVarInsn(ALOAD, 4);
        m.visitMethodInsn(INVOKESTATIC, holder, target ? "m_19096_" : "func_226249_b_", result, false);
        m.visitJumpInsn(GOTO, done);
        m.visitLabel(pass);
        m.visitVarInsn(ALOAD, 4);
        m.visitMethodInsn(INVOKESTATIC, holder, target ? "m_19098_" : "func_226250_c_", result, false);
        // Both server paths arrive with one holder on the stack for ARETURN.
        m.visitLabel(done);
        end(m, ARETURN);
    }

    /** Target entry registering the owned item through Item::new, plus the given owned classes. */
    private static Map<String, ClassNode> logic(byte[]... owned) {
        // The entry registers ITEM through a constructor reference under "hammer". attached()
        // leaves the constructor open, and it is closed here at once.
        ClassWriter w = entry();
        registerItem(w, true, ITEM, "hammer", "HAMMER");
        end(attached(w), RETURN);
        Map<String, ClassNode> nodes = new TreeMap<>();
        nodes.put(ENTRY, node(w.toByteArray()));
        // Each owned class is keyed by the name parsed from its bytes, so argument order does not
        // matter and a repeated name replaces the earlier class.
        for (byte[] bytes : owned) {
            ClassNode node = node(bytes);
            nodes.put(node.name, node);
        }
        return nodes;
    }

    /** public final class name extends parent { ctor() { super(new Properties().stacksTo(size)); } } */
    private static byte[] item(String name, String parent, int access, int size) {
        // The class itself is always public and final; access applies only to its constructor.
        ClassWriter w = open(name, parent, ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        // Always emitted in target names, matching logic().
        stackConstructor(w, true, access, "()V", parent, m -> m.visitIntInsn(BIPUSH, size));
        return w.toByteArray();
    }

    /** Constructor desc: super(new Properties().stacksTo(size)), in 1.16.5 (target false) or 1.20.1 names. */
    static void stackConstructor(ClassWriter w, boolean target, int access, String desc, String parent,
            Consumer<MethodVisitor> size) {
        String ip = target ? "net/minecraft/world/item/Item$Properties" : "net/minecraft/item/Item$Properties";
        // The caller chooses the descriptor; with "(I)V" the size consumer can read the parameter
        // from local 1.
        MethodVisitor m = w.visitMethod(access, "<init>", desc, null, null);
        // Stack: this, then a new Properties initialized in place; the size call and the super
        // call consume them in order.
        m.visitVarInsn(ALOAD, 0);
        m.visitTypeInsn(NEW, ip);
        m.visitInsn(DUP);
        m.visitMethodInsn(INVOKESPECIAL, ip, "<init>", "()V", false);
        // The consumer must push exactly one int, which the next call consumes.
        size.accept(m);
        m.visitMethodInsn(INVOKEVIRTUAL, ip, target ? "m_41487_" : "func_200917_a", "(I)L" + ip + ";", false);
        m.visitMethodInsn(INVOKESPECIAL, parent, "<init>", "(L" + ip + ";)V", false);
        end(m, RETURN);
    }

    /** Item register, one registration through lambda$static$0 and mod-bus attachment. */
    private static String itemRegistration(ClassWriter w, boolean target, String item) {
        // Unlike registerItem, the factory is the static lambda$static$0 and the constructor is
        // attached and closed here; the caller adds the lambda body.
        String object = target ? "net/minecraftforge/registries/RegistryObject" : "net/minecraftforge/fml/RegistryObject";
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "ITEMS", "L" + DR + ";", null, null).visitEnd();
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "HAMMER", "L" + object + ";", null, null).visitEnd();
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        init.visitFieldInsn(GETSTATIC, "net/minecraftforge/registries/ForgeRegistries", "ITEMS", "L" + REG + ";");
        init.visitLdcInsn("stone");
        init.visitMethodInsn(INVOKESTATIC, DR, "create", "(L" + REG + ";Ljava/lang/String;)L" + DR + ";", false);
        init.visitFieldInsn(PUTSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        // Registers "hammer" into HAMMER, using the library item type as the Supplier's result
        // type.
        register(init, "ITEMS", "hammer", "lambda$static$0", item, "HAMMER", object);
        end(init, RETURN);
        end(attached(w), RETURN);
        return object;
    }

    /** The item register and owned::new registered as name into field, in 1.16.5 (target false) or 1.20.1 names. */
    static void registerItem(ClassWriter w, boolean target, String owned, String name, String field) {
        String item = target ? "net/minecraft/world/item/Item" : "net/minecraft/item/Item";
        String object = target ? "net/minecraftforge/registries/RegistryObject" : "net/minecraftforge/fml/RegistryObject";
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "ITEMS", "L" + DR + ";", null, null).visitEnd();
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, field, "L" + object + ";", null, null).visitEnd();
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        init.visitFieldInsn(GETSTATIC, "net/minecraftforge/registries/ForgeRegistries", "ITEMS", "L" + REG + ";");
        init.visitLdcInsn("stone");
        init.visitMethodInsn(INVOKESTATIC, DR, "create", "(L" + REG + ";Ljava/lang/String;)L" + DR + ";", false);
        init.visitFieldInsn(PUTSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        // The register is read back from its field after the store, so the registration call uses
        // the stored instance.
        init.visitFieldInsn(GETSTATIC, ENTRY, "ITEMS", "L" + DR + ";");
        init.visitLdcInsn(name);
        // Metafactory arguments are the erased Supplier.get type, a constructor-reference handle
        // on owned, and the instantiated type returning the library item.
        init.visitInvokeDynamicInsn("get", "()Ljava/util/function/Supplier;", META,
                Type.getType("()Ljava/lang/Object;"), new Handle(H_NEWINVOKESPECIAL, owned, "<init>", "()V", false),
                Type.getType("()L" + item + ";"));
        init.visitMethodInsn(INVOKEVIRTUAL, DR, "register",
                "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + object + ";", false);
        // The RegistryObject returned by register is stored in the named field, leaving the stack
        // empty before RETURN.
        init.visitFieldInsn(PUTSTATIC, ENTRY, field, "L" + object + ";");
        end(init, RETURN);
    }

    /** The entry constructor up to the item register's mod-bus attachment; the caller continues it. */
    static MethodVisitor attached(ClassWriter w) {
        // Emits this and Object's constructor before attaching ITEMS; the returned visitor must
        // still be closed with end().
        MethodVisitor ctor = w.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        attach(ctor, "ITEMS");
        return ctor;
    }

    /**
     * Stack-neutral: it pushes the register, the name and a Supplier bound to the static lambda,
     * registers them and stores the result in field.
     */
    private static void register(MethodVisitor init, String register, String name, String lambda, String type,
            String field, String object) {
        init.visitFieldInsn(GETSTATIC, ENTRY, register, "L" + DR + ";");
        init.visitLdcInsn(name);
        init.visitInvokeDynamicInsn("get", "()Ljava/util/function/Supplier;", META,
                Type.getType("()Ljava/lang/Object;"), new Handle(H_INVOKESTATIC, ENTRY, lambda, "()L" + type + ";", false),
                Type.getType("()L" + type + ";"));
        init.visitMethodInsn(INVOKEVIRTUAL, DR, "register",
                "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + object + ";", false);
        init.visitFieldInsn(PUTSTATIC, ENTRY, field, "L" + object + ";");
    }

    /**
     * Stack-neutral: it calls register(bus) on the named register, with the bus from the loading
     * context's getModEventBus.
     */
    private static void attach(MethodVisitor ctor, String register) {
        ctor.visitFieldInsn(GETSTATIC, ENTRY, register, "L" + DR + ";");
        ctor.visitMethodInsn(INVOKESTATIC, CTX, "get", "()L" + CTX + ";", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, CTX, "getModEventBus", "()L" + BUS + ";", false);
        ctor.visitMethodInsn(INVOKEVIRTUAL, DR, "register", "(L" + BUS + ";)V", false);
    }

    /** The @Mod("stone") entry with its literal identity. */
    static ClassWriter entry() {
        // Every program's entry starts here. The @Mod annotation is runtime-visible with value
        // "stone", and MODID is a constant field with the same literal.
        ClassWriter w = open(ENTRY, "java/lang/Object", ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        w.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true).visit("value", "stone");
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "MODID", "Ljava/lang/String;", null, "stone").visitEnd();
        return w;
    }

    static ClassWriter open(String name, String parent, int access) {
        // COMPUTE_MAXS lets end() pass zeros to visitMaxs; ASM computes the real stack and locals
        // sizes.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        w.visit(V1_8, access, name, null, parent, null);
        return w;
    }

    /**
     * Lambda bodies get the private static synthetic flags, as register() binds them by name
     * through an H_INVOKESTATIC handle.
     */
    private static MethodVisitor lambda(ClassWriter w, String name, String desc) {
        return w.visitMethod(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC, name, desc, null, null);
    }

    /**
     * Every builder closes its methods here: the final return opcode, then visitMaxs and visitEnd.
     */
    static void end(MethodVisitor m, int opcode) {
        m.visitInsn(opcode);
        m.visitMaxs(0, 0);
        m.visitEnd();
    }

    /**
     * Parses with flags 0, so code and debug attributes are kept in the tree the contracts
     * inspect.
     */
    static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /** The class entries of a jar's entries, by class name. */
    static Map<String, ClassNode> nodes(Map<String, byte[]> entries) {
        Map<String, ClassNode> nodes = new TreeMap<>();
        entries.forEach((path, bytes) -> {
            if (!path.endsWith(".class")) return;
            ClassNode node = node(bytes);
            nodes.put(node.name, node);
        });
        return nodes;
    }

    /**
     * UTF-8 bytes for the text jar entries.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Asserts a TransformationException whose message starts with prefix; the full message is
     * shown as the failure text.
     */
    private static void refused(String prefix, Runnable call) {
        TransformationException refusal = assertThrows(TransformationException.class, call::run);
        assertTrue(refusal.getMessage().startsWith(prefix), refusal.getMessage());
    }
}
