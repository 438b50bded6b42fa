/*
 * Runs each logic-preserving engine job end to end on small mod jars assembled with ASM, checking
 * accepted candidates and refusals alike. Each test builds a program map with the helpers below,
 * writes a fresh BASE profile through LogicMappingFixture and runs the job under
 * LOGIC_PRESERVING_V1. Accepted plans must come back as validated private candidates whose reports
 * carry the expected proofs. Programs or tables off a job's shape must be blocked with a given
 * reason prefix. Programs use legacy class and member names, while output and proofs use target
 * names and the SRG names BASE assigns.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.CompositionContractsTest.META;
import static dev.raltelor.converter.conversion.CompositionContractsTest.end;
import static dev.raltelor.converter.conversion.CompositionContractsTest.nodes;
import static dev.raltelor.converter.conversion.CompositionContractsTest.stackConstructor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.conversion.composition.CompositionPlan;
import dev.raltelor.converter.service.CompositionCandidate;
import dev.raltelor.converter.service.CompositionPreview;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineJob;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.LegacyEngineService;
import dev.raltelor.converter.transformation.linkage.OwnedInterfaceDefaults;
import dev.raltelor.converter.transformation.linkage.OwnedReceiverHandles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

/** The logic-preserving jobs on owned item logic, from 1.16.5 jars through the engine. */
class OwnedLogicJobsTest {
    /**
     * The one data resource every program carries; the recipe plan must claim it and conversion
     * must copy it unchanged.
     */
    private static final String RECIPE = "data/stone/recipes/hammer.json";
    private static final String ENTRY = "com/example/stone/StoneMod";
    private static final String HAMMER = "com/example/stone/Hammer";
    private static final String TOOL = "com/example/stone/Tool";
    private static final String POWER = "com/example/stone/Power";
    private static final String CHARGE = "com/example/stone/Charge";
    private static final String DOUBLER = "com/example/stone/Doubler";
    /**
     * Legacy name of the native item class that owned items extend; conversion must turn it into
     * net/minecraft/world/item/Item.
     */
    private static final String ITEM = "net/minecraft/item/Item";
    /**
     * A new directory per test; each run in a test writes out.jar here and its profile into a
     * fresh subdirectory.
     */
    @TempDir Path dir;

    @Test
    void logicWithRecipesPreviewShowsTheGraphThePlanBuilds() throws Exception {
        Map<String, byte[]> program = program(item(size(16)));
        // Preview and plan are two separate engine runs on the same program, each with its own
        // profile directory.
        EngineOutcome<CompositionPreview> previewed = run(LegacyEngineService::previewLogicWithRecipes, program);
        assertEquals(EngineOutcome.Status.COMPLETED, previewed.status());
        CompositionPreview preview = previewed.value().orElseThrow();
        assertTrue(preview.staticallyAdmitted());
        List<CompositionPlan.Operation> operations = preview.operations().orElseThrow().operations();
        // Recipe resources must come after the owned bodies, require them, and claim the recipe
        // path.
        assertEquals(List.of("logic.owned-bodies", "data.recipe-resources"),
                operations.stream().map(CompositionPlan.Operation::id).toList());
        assertEquals(Set.of("logic.owned-bodies"), operations.get(1).requires());
        assertTrue(operations.get(1).claims().stream().anyMatch(claim -> claim.path().equals(RECIPE)));

        CompositionCandidate candidate = candidate(LegacyEngineService::planLogicWithRecipes, program);
        assertEquals("logic_with_recipes", candidate.report().get("profile"));
        // The recipe naming the registered item passed against the proved inventory, after readback.
        Map<?, ?> resources = (Map<?, ?>) candidate.report().get("resourceValidation");
        assertEquals("PASSED_REOPENED", resources.get("status"));
        assertEquals(1, ((List<?>) resources.get("recipes")).size());
    }

    @Test
    void ownedConstructorsCandidateKeepsTheIntChain() throws Exception {
        // 24 is pushed by the public constructor and passed on through this(int), the delegation
        // the constructor plan must accept.
        Map<String, byte[]> program = program(chain(size(24)));
        CompositionCandidate candidate = candidate(LegacyEngineService::planOwnedConstructors, program);
        assertTrue(String.valueOf(candidate.report().get("serializedOfflineLinkage"))
                .contains("finite integer chain of " + HAMMER + " permits this() delegation"));
        assertTrue(String.valueOf(candidate.report().get("artifactPlan")).contains("logic.constructor-manifest.v1"));
    }

    @Test
    void ownedHierarchyCandidateDispatchesToTheRegisteredLeaf() throws Exception {
        // INVOKESPECIAL makes Hammer's isFoil a true super call into Tool, the accepted shape; the
        // invokevirtual variant is refused further down.
        CompositionCandidate candidate = candidate(LegacyEngineService::planOwnedHierarchy, hierarchy(INVOKESPECIAL));
        Map<?, ?> proof = (Map<?, ?>) candidate.report().get("reopenedOwnedHierarchy");
        // nativeItem is the target name of the Item the program extends under its legacy name, and
        // m_5812_ below is the target SRG name BASE gives isFoil.
        assertEquals(List.of(TOOL, HAMMER, "net/minecraft/world/item/Item"),
                List.of(proof.get("base"), proof.get("leaf"), proof.get("nativeItem")));
        // shiny() calls isFoil on the base; the renamed slot is selected on the leaf.
        assertTrue(((List<?>) proof.get("sites")).stream().map(site -> (Map<?, ?>) site)
                .anyMatch(site -> site.get("selectedForRegisteredLeaf").equals(Map.of("owner", HAMMER,
                        "name", "m_5812_", "descriptor", "(Lnet/minecraft/world/item/ItemStack;)Z"))));
    }

    @Test
    void ownedInterfaceDefaultsCandidateReadsBackTheSourceProof() throws Exception {
        // INVOKEINTERFACE makes run an ordinary interface call; only Charge.boost uses
        // invokespecial, for Power.super.boost.
        Map<String, byte[]> program = defaults(INVOKEINTERFACE);
        CompositionCandidate candidate = candidate(LegacyEngineService::planOwnedInterfaceDefaults, program);
        // The proof names owned symbols only, so the source proof is the reopened one.
        assertEquals(OwnedInterfaceDefaults.inspect(nodes(program)).toTree(), candidate.report().get("reopenedOwnedInterface"));
    }

    @Test
    void ownedReceiverHandlesCandidateReadsBackTheSourceProof() throws Exception {
        // H_INVOKEVIRTUAL makes this::twice a virtual reference on the captured Doubler, the
        // accepted shape.
        Map<String, byte[]> program = receiver(H_INVOKEVIRTUAL);
        CompositionCandidate candidate = candidate(LegacyEngineService::planOwnedReceiverHandles, program);
        // The proof computed on the unconverted program must equal the one read back from the
        // candidate.
        assertEquals(OwnedReceiverHandles.inspect(nodes(program)).toTree(), candidate.report().get("reopenedOwnedReceiver"));
    }

    @Test
    void logicPreservingConversionWritesTheRemappedJar() throws Exception {
        EngineOutcome<ConversionResult> outcome = run(LegacyEngineService::convert, program(item(size(16))));
        assertEquals(EngineOutcome.Status.COMPLETED, outcome.status());
        assertTrue(outcome.value().orElseThrow().converted());
        Map<String, byte[]> jar = LegacyModJars.read(dir.resolve("out.jar"));
        // Conversion must add an adapters file under META-INF/raltelor/stone.
        assertTrue(jar.containsKey("META-INF/raltelor/stone/adapters.json"));
        // The expected recipe is rebuilt by the same builders, so equal bytes show it was copied
        // untouched.
        assertArrayEquals(program(item(size(16))).get(RECIPE), jar.get(RECIPE));
        ClassNode hammer = nodes(jar).get(HAMMER);
        // The superclass is renamed from the legacy Item to its target name.
        assertEquals("net/minecraft/world/item/Item", hammer.superName);
        // The built Hammer has its constructor as its only method, which the test reads as the
        // first method; its stacksTo call must now use the target SRG name BASE gives stacksTo.
        assertTrue(Arrays.stream(hammer.methods.get(0).instructions.toArray())
                .anyMatch(insn -> insn instanceof MethodInsnNode call && call.name.equals("m_41487_")));
    }

    @Test
    void programsOffTheirShapeAreRefusedWithTheContractReason() throws Exception {
        // A NOP before the size push breaks the exact construction pattern the recipe profile
        // accepts.
        refused(LegacyEngineService::planLogicWithRecipes, program(item(m -> {
            m.visitInsn(NOP);
            m.visitIntInsn(BIPUSH, 16);
        })), "LOGIC_PROFILE_SHAPE: Only native stack-size construction");
        // 65 is one past the top of the accepted 1..64 range.
        refused(LegacyEngineService::planLogicWithRecipes, program(item(size(65))),
                "LOGIC_PROFILE_SHAPE: Stack size in 1..64");
        // A plain item has no delegating constructor, so the constructor plan finds no graph.
        refused(LegacyEngineService::planOwnedConstructors, program(item(size(16))),
                "LOGIC_PROFILE_SHAPE: Exactly one owned delegating constructor graph");
        // The same NOP, placed in the delegating constructor of the chain.
        refused(LegacyEngineService::planOwnedConstructors, program(chain(m -> {
            m.visitInsn(NOP);
            m.visitIntInsn(BIPUSH, 24);
        })), "OWNED_CONSTRUCTORS: DELEGATION_PREFIX_OR_OPCODE");
        // Each of the next three lines moves one opcode off its accepted form: invokevirtual for
        // Hammer's super call, invokespecial for run's interface call, and an H_INVOKESPECIAL
        // handle for this::twice.
        refused(LegacyEngineService::planOwnedHierarchy, hierarchy(INVOKEVIRTUAL), "OWNED_HIERARCHY: OWNED_SUPER_WITNESS_REQUIRED");
        refused(LegacyEngineService::planOwnedInterfaceDefaults, defaults(INVOKESPECIAL), "OWNED_INTERFACE: OVERRIDE_WITNESS_REQUIRED");
        refused(LegacyEngineService::planOwnedReceiverHandles, receiver(H_INVOKESPECIAL), "OWNED_RECEIVER: OWNED_VIRTUAL_THIS_ONLY");
        // A table without stacksTo leaves the item's one API call unmapped.
        refused(LegacyEngineService::planLogicWithRecipes, program(item(size(16))),
                "LOGIC_MAPPING_DATA_REQUIRED: Missing exact official method: net/minecraft/world/item/Item$Properties.stacksTo",
                LogicMappingFixture.BASE.replaceAll(".* stacksTo .*\n", ""));
    }

    /**
     * Plans must complete with a validated private candidate, which is returned for report checks.
     */
    private CompositionCandidate candidate(Job<CompositionCandidate> job, Map<String, byte[]> program) throws Exception {
        return LogicMappingFixture.completed(run(job, program));
    }

    /**
     * tables, when given, replace BASE; the job must be blocked with a message starting with
     * reason.
     */
    private <T> void refused(Job<T> job, Map<String, byte[]> program, String reason, String... tables) throws Exception {
        LogicMappingFixture.assertBlocked(run(job, program, tables), reason);
    }

    /**
     * Method references such as LegacyEngineService::planOwnedHierarchy convert to this alias, and
     * T follows from the EngineJob they return.
     */
    private interface Job<T> extends BiFunction<LegacyEngineService, ConversionRequest, EngineJob<T>> {}

    /** Runs the job on the program with the BASE table (or the given ones). */
    private <T> EngineOutcome<T> run(Job<T> job, Map<String, byte[]> program, String... tables) throws Exception {
        // Each run writes a fresh profile under dir, so runs in one test never share mapping
        // files.
        Path profile = LogicMappingFixture.write(Files.createTempDirectory(dir, "data"),
                tables.length == 0 ? new String[] {LogicMappingFixture.BASE} : tables);
        return LogicMappingFixture.run(dir, job, program, profile, ConversionProfile.LOGIC_PRESERVING_V1);
    }

    // ----------------------------------------------------------------- 1.16.5 programs

    /** The @Mod("stone") entry registering Hammer::new as "hammer", a recipe making it, and the owned classes. */
    static Map<String, byte[]> program(byte[]... owned) {
        ClassWriter w = CompositionContractsTest.entry();
        CompositionContractsTest.registerItem(w, false, HAMMER, "hammer", "HAMMER");
        end(CompositionContractsTest.attached(w), RETURN);
        // A TreeMap keeps entries sorted by path, and the returned map stays mutable, which
        // stackedItemMod relies on when it adds a manifest.
        Map<String, byte[]> entries = new TreeMap<>(CompositionContractsTest.source(ENTRY + ".class", w.toByteArray()));
        // The shaped recipe's result is stone:hammer, matching the item the entry registers as
        // hammer.
        entries.put(RECIPE, ("{\"type\": \"minecraft:crafting_shaped\", \"pattern\": [\"#\", \"#\"], "
                + "\"key\": {\"#\": {\"item\": \"minecraft:stone\"}}, \"result\": {\"item\": \"stone:hammer\"}}")
                .getBytes(StandardCharsets.UTF_8));
        for (byte[] bytes : owned) {
            // Owned classes are keyed by the internal name read from their bytes, so callers pass
            // bare class bytes; two classes with one name keep the later.
            entries.put(new ClassReader(bytes).getClassName() + ".class", bytes);
        }
        return entries;
    }

    /** public final class Hammer extends Item { public Hammer() { super(new Properties().stacksTo(size)); } } */
    static byte[] item(Consumer<MethodVisitor> size) {
        // Hammer extends the legacy Item name, as the program is written against legacy names.
        ClassWriter w = open(HAMMER, ITEM, ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        // size supplies the instruction that pushes the stack size; the refusal test passes one
        // with a leading NOP.
        stackConstructor(w, false, ACC_PUBLIC, "()V", ITEM, size);
        return w.toByteArray();
    }

    /** public Hammer() { this(size); } private Hammer(int size) { super(new Properties().stacksTo(size)); } */
    private static byte[] chain(Consumer<MethodVisitor> size) {
        ClassWriter w = open(HAMMER, ITEM, ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        // The public constructor loads this, pushes the size and delegates through invokespecial
        // to the private (I)V constructor.
        MethodVisitor outer = w.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        outer.visitVarInsn(ALOAD, 0);
        size.accept(outer);
        outer.visitMethodInsn(INVOKESPECIAL, HAMMER, "<init>", "(I)V", false);
        end(outer, RETURN);
        // The private constructor reads its int argument from local 1 as the stack size.
        stackConstructor(w, false, ACC_PRIVATE, "(I)V", ITEM, m -> m.visitVarInsn(ILOAD, 1));
        return w.toByteArray();
    }

    static Consumer<MethodVisitor> size(int size) {
        // BIPUSH takes a signed byte, so sizes here must lie in -128..127; the out-of-range 65
        // still fits.
        return m -> m.visitIntInsn(BIPUSH, size);
    }

    /**
     * abstract Tool extends Item { protected Tool() { stacksTo(8) } isFoil(s) { super.isFoil(s) }
     * shiny(s) { this.isFoil(s) } } and final Hammer extends Tool { Hammer() { super() } isFoil(s) { super.isFoil(s) } },
     * the leaf's super call made with the given opcode.
     */
    private static Map<String, byte[]> hierarchy(int superCall) {
        // The descriptor and the called name are the legacy ones, matching BASE's isFoil row on
        // the legacy side.
        String isFoilDescriptor = "(Lnet/minecraft/item/ItemStack;)Z";
        ClassWriter base = open(TOOL, ITEM, ACC_PUBLIC | ACC_ABSTRACT | ACC_SUPER);
        // Tool is abstract, with a protected constructor passing stack size 8.
        stackConstructor(base, false, ACC_PROTECTED, "()V", ITEM, size(8));
        // Tool's override calls Item's isFoil with invokespecial, a super call.
        call(base, "func_77636_d", isFoilDescriptor, INVOKESPECIAL, ITEM);
        // call always invokes the isFoil name whatever it names the method, so shiny is
        // this.isFoil(s) dispatched virtually through Tool.
        call(base, "shiny", isFoilDescriptor, INVOKEVIRTUAL, TOOL);
        ClassWriter leaf = open(HAMMER, TOOL, ACC_PUBLIC | ACC_FINAL | ACC_SUPER);
        MethodVisitor ctor = leaf.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(INVOKESPECIAL, TOOL, "<init>", "()V", false);
        end(ctor, RETURN);
        // Only this call differs between the accepted and refused hierarchy programs.
        call(leaf, "func_77636_d", isFoilDescriptor, superCall, TOOL);
        // The order of leaf and base is irrelevant, since program keys classes by name in a
        // TreeMap.
        return program(leaf.toByteArray(), base.toByteArray());
    }

    /**
     * interface Power { default int boost(int x) { return x + base(); } int base(); } and
     * final Charge implements Power { base() { 2 } boost(x) { Power.super.boost(x) } run(x) { ((Power) this).boost(x) } },
     * run's call made with the given opcode.
     */
    private static Map<String, byte[]> defaults(int call) {
        // An interface carries ACC_ABSTRACT alongside ACC_INTERFACE and no ACC_SUPER.
        ClassWriter power = open(POWER, "java/lang/Object", ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT);
        // boost has a body and no ACC_ABSTRACT, making it a default method; it returns x + base()
        // through an interface call on this.
        MethodVisitor boost = power.visitMethod(ACC_PUBLIC, "boost", "(I)I", null, null);
        boost.visitVarInsn(ILOAD, 1);
        boost.visitVarInsn(ALOAD, 0);
        boost.visitMethodInsn(INVOKEINTERFACE, POWER, "base", "()I", true);
        boost.visitInsn(IADD);
        end(boost, IRETURN);
        power.visitMethod(ACC_PUBLIC | ACC_ABSTRACT, "base", "()I", null, null).visitEnd();
        ClassWriter charge = helper(CHARGE, POWER);
        MethodVisitor base = charge.visitMethod(ACC_PUBLIC, "base", "()I", null, null);
        // base returns 2, so boost(x) evaluates to x + 2 for a Charge.
        base.visitInsn(ICONST_2);
        end(base, IRETURN);
        for (String name : List.of("boost", "run")) {
            MethodVisitor m = charge.visitMethod(ACC_PUBLIC, name, "(I)I", null, null);
            m.visitVarInsn(ALOAD, 0);
            m.visitVarInsn(ILOAD, 1);
            // boost always calls Power.boost through invokespecial, the Power.super form, while
            // run uses the opcode under test; both pass true as the interface flag because Power
            // is an interface.
            m.visitMethodInsn(name.equals("boost") ? INVOKESPECIAL : call, POWER, "boost", "(I)I", true);
            end(m, IRETURN);
        }
        // item(size(16)) is included so the Hammer the entry registers exists.
        return program(item(size(16)), power.toByteArray(), charge.toByteArray());
    }

    /** final Doubler { twice(x) { x * 2 } operator() { return this::twice; } }, the handle of the given kind. */
    private static Map<String, byte[]> receiver(int handle) {
        ClassWriter doubler = helper(DOUBLER);
        MethodVisitor twice = doubler.visitMethod(ACC_PUBLIC, "twice", "(I)I", null, null);
        twice.visitVarInsn(ILOAD, 1);
        twice.visitInsn(ICONST_2);
        twice.visitInsn(IMUL);
        end(twice, IRETURN);
        MethodVisitor operator = doubler.visitMethod(ACC_PUBLIC, "operator", "()Ljava/util/function/IntUnaryOperator;", null, null);
        operator.visitVarInsn(ALOAD, 0);
        // The call site captures this as a Doubler and returns an IntUnaryOperator whose
        // applyAsInt has type (I)I; only the handle kind varies.
        operator.visitInvokeDynamicInsn("applyAsInt", "(L" + DOUBLER + ";)Ljava/util/function/IntUnaryOperator;", META,
                Type.getType("(I)I"), new Handle(handle, DOUBLER, "twice", "(I)I", false), Type.getType("(I)I"));
        end(operator, ARETURN);
        return program(item(size(16)), doubler.toByteArray());
    }

    /** public final class name extends Object implements interfaces { public name() {} } */
    private static ClassWriter helper(String name, String... interfaces) {
        ClassWriter w = open(name, "java/lang/Object", ACC_PUBLIC | ACC_FINAL | ACC_SUPER, interfaces);
        MethodVisitor ctor = w.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        end(ctor, RETURN);
        return w;
    }

    /** public boolean name(ItemStack stack) { return owner.isFoil(stack) } through the opcode. */
    private static void call(ClassWriter w, String name, String desc, int opcode, String owner) {
        // name only labels the method; the body always calls the isFoil name on owner with this
        // and the stack and returns its boolean.
        MethodVisitor m = w.visitMethod(ACC_PUBLIC, name, desc, null, null);
        m.visitVarInsn(ALOAD, 0);
        m.visitVarInsn(ALOAD, 1);
        m.visitMethodInsn(opcode, owner, "func_77636_d", desc, false);
        end(m, IRETURN);
    }

    private static ClassWriter open(String name, String parent, int access, String... interfaces) {
        // COMPUTE_MAXS computes stack and local sizes but no stack map frames; every body
        // assembled in this file is straight-line, so these 1.8-version classes need none.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        w.visit(V1_8, access, name, null, parent, interfaces);
        return w;
    }
}
