/*
 * Runs the engine's plain, horizontal, static-shape and boolean-toggle block jobs on small
 * programs built with ASM under 1.16.5 names. Each run must either complete or be refused with an
 * expected reason prefix. entry() rewrites the plain-block entry from CompositionContractsTest so
 * that its factory allocates the Slab subclass. horizontal, staticShape and toggle emit that
 * subclass through block(), defaultState(), builder() and orient(). Every job gets a mapping table
 * built by appending the string blocks below, always starting with PLAIN, and run() writes it to a
 * fresh profile. A completed report must carry the same contract tree that the contract class
 * computes from the source nodes.
 */
package dev.raltelor.converter.conversion;

import static dev.raltelor.converter.conversion.CompositionContractsTest.end;
import static dev.raltelor.converter.conversion.CompositionContractsTest.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.objectweb.asm.Opcodes.*;

import dev.raltelor.converter.service.CompositionCandidate;
import dev.raltelor.converter.service.ConversionProfile;
import dev.raltelor.converter.service.ConversionRequest;
import dev.raltelor.converter.service.EngineJob;
import dev.raltelor.converter.service.EngineOutcome;
import dev.raltelor.converter.service.LegacyEngineService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** The plain, horizontal, static-shape and boolean-toggle block jobs as the engine plans them. */
class BlockFamilyJobsTest {
    /**
     * Class path of the entry whose factory the jobs inspect; the class is stored under ENTRY +
     * ".class" in every source map.
     */
    private static final String ENTRY = "com/example/stone/StoneMod";
    /**
     * The owned Block subclass that program() adds. Every generated member reads fields and calls
     * methods with SLAB as the owner, so this name and the stored class path must stay in step.
     */
    private static final String SLAB = "com/example/stone/Slab";
    /**
     * The internal names from here to PROPERTY are the 1.16.5 names from the tables' legacy
     * column, which the generated bytecode refers to.
     */
    private static final String BLOCK = "net/minecraft/block/Block";
    private static final String BP = "net/minecraft/block/AbstractBlock$Properties";
    private static final String STATE = "net/minecraft/block/BlockState";
    private static final String CONTAINER = "net/minecraft/state/StateContainer";
    private static final String BUILDER = CONTAINER + "$Builder";
    private static final String PROPERTY = "net/minecraft/state/Property";
    /**
     * Erased descriptor of setValue as the STATES table gives it: Property and Comparable
     * parameters with an Object return. Because the return is Object, every call made through it
     * is followed by a CHECKCAST to STATE.
     */
    private static final String SET = "(L" + PROPERTY + ";Ljava/lang/Comparable;)Ljava/lang/Object;";

    /** The plain block API: Block, its properties and the BlockItem, in 1.16.5 and 1.20.1. */
    static final String PLAIN = """
            class public both net/minecraft/world/level/block/state/BlockBehaviour net/minecraft/block/AbstractBlock java/lang/Object
            class public both net/minecraft/world/level/block/Block net/minecraft/block/Block net/minecraft/world/level/block/state/BlockBehaviour
            class public both net/minecraft/world/level/block/state/BlockBehaviour$Properties net/minecraft/block/AbstractBlock$Properties java/lang/Object
            class public+final legacy net/minecraft/world/level/material/Material net/minecraft/block/material/Material java/lang/Object
            class public target net/minecraft/world/level/material/MapColor - java/lang/Object
            class public+final+enum target net/minecraft/world/level/block/state/properties/NoteBlockInstrument - java/lang/Enum
            class public both net/minecraft/world/item/BlockItem net/minecraft/item/BlockItem net/minecraft/world/item/Item
            method public net/minecraft/world/level/block/state/BlockBehaviour <init> (Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties;)V <init> <init>
            method public net/minecraft/world/level/block/Block <init> (Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties;)V <init> <init>
            method public+static net/minecraft/world/level/block/state/BlockBehaviour$Properties of (Lnet/minecraft/world/level/material/Material;)Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties; func_200945_a -
            method public+static net/minecraft/world/level/block/state/BlockBehaviour$Properties of ()Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties; - m_284310_
            method public net/minecraft/world/level/block/state/BlockBehaviour$Properties mapColor (Lnet/minecraft/world/level/material/MapColor;)Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties; - m_284180_
            method public net/minecraft/world/level/block/state/BlockBehaviour$Properties instrument (Lnet/minecraft/world/level/block/state/properties/NoteBlockInstrument;)Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties; - m_280658_
            method public net/minecraft/world/level/block/state/BlockBehaviour$Properties strength (FF)Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties; func_200948_a m_60913_
            field public+static+final net/minecraft/world/level/material/Material STONE Lnet/minecraft/world/level/material/Material; field_151576_e -
            field public+static+final net/minecraft/world/level/material/MapColor STONE Lnet/minecraft/world/level/material/MapColor; - f_283947_
            field public+static+final+enum net/minecraft/world/level/block/state/properties/NoteBlockInstrument BASEDRUM Lnet/minecraft/world/level/block/state/properties/NoteBlockInstrument; - BASEDRUM
            method public net/minecraft/world/item/BlockItem <init> (Lnet/minecraft/world/level/block/Block;Lnet/minecraft/world/item/Item$Properties;)V <init> <init>
            field public+static+final net/minecraftforge/registries/ForgeRegistries BLOCKS Lnet/minecraftforge/registries/IForgeRegistry; x x
            """;

    /** Block states, positions, the state definition and builder, and the protected Block hooks. */
    static final String STATES = """
            class public+abstract both net/minecraft/world/level/block/state/StateHolder net/minecraft/state/StateHolder java/lang/Object
            class public+abstract both net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase net/minecraft/block/AbstractBlock$AbstractBlockState net/minecraft/world/level/block/state/StateHolder
            class public both net/minecraft/world/level/block/state/BlockState net/minecraft/block/BlockState net/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase
            class public both net/minecraft/world/level/block/state/StateDefinition net/minecraft/state/StateContainer java/lang/Object
            class public+static both net/minecraft/world/level/block/state/StateDefinition$Builder net/minecraft/state/StateContainer$Builder java/lang/Object
            class public+abstract both net/minecraft/world/level/block/state/properties/Property net/minecraft/state/Property java/lang/Object
            class public both net/minecraft/core/BlockPos net/minecraft/util/math/BlockPos java/lang/Object
            field protected+final net/minecraft/world/level/block/Block stateDefinition Lnet/minecraft/world/level/block/state/StateDefinition; field_176227_L f_49792_
            method protected+final net/minecraft/world/level/block/Block registerDefaultState (Lnet/minecraft/world/level/block/state/BlockState;)V func_180632_j m_49959_
            method protected net/minecraft/world/level/block/Block createBlockStateDefinition (Lnet/minecraft/world/level/block/state/StateDefinition$Builder;)V func_206840_a m_7926_
            method public net/minecraft/world/level/block/state/StateDefinition any ()Lnet/minecraft/world/level/block/state/StateHolder; func_177621_b m_61090_
            method public net/minecraft/world/level/block/state/StateDefinition$Builder add ([Lnet/minecraft/world/level/block/state/properties/Property;)Lnet/minecraft/world/level/block/state/StateDefinition$Builder; func_206894_a m_61104_
            method public net/minecraft/world/level/block/state/StateHolder setValue (Lnet/minecraft/world/level/block/state/properties/Property;Ljava/lang/Comparable;)Ljava/lang/Object; func_206870_a m_61124_
            """;

    /** The facing property, placement context and direction. */
    static final String HORIZONTAL = """
            class public both net/minecraft/world/level/block/state/properties/EnumProperty net/minecraft/state/EnumProperty net/minecraft/world/level/block/state/properties/Property
            class public both net/minecraft/world/level/block/state/properties/DirectionProperty net/minecraft/state/DirectionProperty net/minecraft/world/level/block/state/properties/EnumProperty
            class public both net/minecraft/world/level/block/state/properties/BlockStateProperties net/minecraft/state/properties/BlockStateProperties java/lang/Object
            class public+final+enum both net/minecraft/core/Direction net/minecraft/util/Direction java/lang/Enum
            class public both net/minecraft/world/item/context/UseOnContext net/minecraft/item/ItemUseContext java/lang/Object
            class public both net/minecraft/world/item/context/BlockPlaceContext net/minecraft/item/BlockItemUseContext net/minecraft/world/item/context/UseOnContext
            field public+static+final net/minecraft/world/level/block/state/properties/BlockStateProperties HORIZONTAL_FACING Lnet/minecraft/world/level/block/state/properties/DirectionProperty; field_208157_J f_61374_
            field public+static+final+enum net/minecraft/core/Direction NORTH Lnet/minecraft/core/Direction; NORTH NORTH
            method public net/minecraft/core/Direction getOpposite ()Lnet/minecraft/core/Direction; func_176734_d m_122424_
            method public net/minecraft/world/item/context/UseOnContext getHorizontalDirection ()Lnet/minecraft/core/Direction; func_195992_f m_8125_
            method public+final net/minecraft/world/level/block/Block defaultBlockState ()Lnet/minecraft/world/level/block/state/BlockState; func_176223_P m_49966_
            method public net/minecraft/world/level/block/Block getStateForPlacement (Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/level/block/state/BlockState; func_196258_a m_5573_
            """;

    /** The shape factory and the outline and collision hooks. */
    static final String SHAPE = """
            class public+abstract both net/minecraft/world/phys/shapes/VoxelShape net/minecraft/util/math/shapes/VoxelShape java/lang/Object
            class public+interface both net/minecraft/world/level/BlockGetter net/minecraft/world/IBlockReader java/lang/Object
            class public+interface both net/minecraft/world/phys/shapes/CollisionContext net/minecraft/util/math/shapes/ISelectionContext java/lang/Object
            method public+static net/minecraft/world/level/block/Block box (DDDDDD)Lnet/minecraft/world/phys/shapes/VoxelShape; func_208617_a m_49796_
            method public net/minecraft/world/level/block/state/BlockBehaviour getShape (Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape; func_220053_a m_5940_
            method public net/minecraft/world/level/block/state/BlockBehaviour getCollisionShape (Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape; func_220071_b m_5939_
            """;

    /** The boolean property, the level write and the use callback. */
    static final String TOGGLE = """
            class public both net/minecraft/world/level/block/state/properties/BooleanProperty net/minecraft/state/BooleanProperty net/minecraft/world/level/block/state/properties/Property
            class public+abstract both net/minecraft/world/level/Level net/minecraft/world/World java/lang/Object
            class public+abstract both net/minecraft/world/entity/player/Player net/minecraft/entity/player/PlayerEntity java/lang/Object
            class public+final+enum both net/minecraft/world/InteractionHand net/minecraft/util/Hand java/lang/Enum
            class public both net/minecraft/world/phys/BlockHitResult net/minecraft/util/math/BlockRayTraceResult java/lang/Object
            class public+final+enum both net/minecraft/world/InteractionResult net/minecraft/util/ActionResultType java/lang/Enum
            method public+static net/minecraft/world/level/block/state/properties/BooleanProperty create (Ljava/lang/String;)Lnet/minecraft/world/level/block/state/properties/BooleanProperty; func_177716_a m_61465_
            method public net/minecraft/world/level/block/state/StateHolder cycle (Lnet/minecraft/world/level/block/state/properties/Property;)Ljava/lang/Object; func_235896_a_ m_61122_
            field public+final net/minecraft/world/level/Level isClientSide Z field_72995_K f_46443_
            method public net/minecraft/world/level/Level setBlock (Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z func_180501_a m_7731_
            field public+static+final+enum net/minecraft/world/InteractionResult SUCCESS Lnet/minecraft/world/InteractionResult; SUCCESS SUCCESS
            field public+static+final+enum net/minecraft/world/InteractionResult CONSUME Lnet/minecraft/world/InteractionResult; CONSUME CONSUME
            method public net/minecraft/world/level/block/state/BlockBehaviour use (Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/InteractionResult; func_225533_a_ m_6227_
            """;

    /** Rotate and mirror of the facing value. */
    static final String ORIENTATION = """
            class public+final+enum both net/minecraft/world/level/block/Rotation net/minecraft/util/Rotation java/lang/Enum
            class public+final+enum both net/minecraft/world/level/block/Mirror net/minecraft/util/Mirror java/lang/Enum
            method public net/minecraft/world/level/block/state/BlockBehaviour rotate (Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/Rotation;)Lnet/minecraft/world/level/block/state/BlockState; func_185499_a m_6843_
            method public net/minecraft/world/level/block/state/BlockBehaviour mirror (Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/Mirror;)Lnet/minecraft/world/level/block/state/BlockState; func_185471_a m_6943_
            method public net/minecraft/world/level/block/state/StateHolder getValue (Lnet/minecraft/world/level/block/state/properties/Property;)Ljava/lang/Comparable; func_177229_b m_61143_
            method public net/minecraft/world/level/block/Rotation rotate (Lnet/minecraft/core/Direction;)Lnet/minecraft/core/Direction; func_185831_a m_55954_
            method public net/minecraft/world/level/block/Mirror mirror (Lnet/minecraft/core/Direction;)Lnet/minecraft/core/Direction; func_185803_b m_54848_
            """;

    /**
     * Legacy name of the Material STONE field in PLAIN; program() puts it into the entry factory
     * as the material.
     */
    private static final String STONE = "field_151576_e";
    /**
     * A self-drop table for stone:slab with one pool of one roll and an explosion-survival
     * condition. The refusal test edits it by plain text replacement, so the "rolls": 1, substring
     * must stay exactly as written.
     */
    private static final byte[] LOOT = bytes("""
            {"type": "minecraft:block", "pools": [{"rolls": 1, "entries": [{"type": "minecraft:item",
            "name": "stone:slab"}], "conditions": [{"condition": "minecraft:survives_explosion"}]}]}""");

    /**
     * JUnit supplies a fresh directory for each test; run() creates a separate data subdirectory
     * inside it for every job.
     */
    @TempDir Path dir;

    @Test
    void plainBlockJobCompletesWithTheSourceProof() throws Exception {
        // The source is only the plain-block entry as CompositionContractsTest generates it, so
        // the PLAIN table alone is enough.
        Map<String, byte[]> source = CompositionContractsTest.source(ENTRY + ".class",
                CompositionContractsTest.plainBlock(false, 1.5F, 6F));
        Map<String, Object> report = completed(run(LegacyEngineService::planPlainBlock, source, PLAIN));
        // The tree reopened from the candidate must equal the tree inspected from the source; that
        // equality is the proof the job has to report.
        assertEquals(PlainBlockContract.inspect(nodes(source)).toTree(), report.get("reopenedPlainBlockContract"));
    }

    @Test
    void horizontalBlockJobCompletesInBothOrientationForms() throws Exception {
        // The test runs once without and once with the rotate and mirror overrides. ORIENTATION is
        // appended only in the second pass, so each table matches its own program.
        for (boolean orientation : new boolean[] {false, true}) {
            Map<String, byte[]> source = program(horizontal(true, orientation));
            Map<String, Object> report = completed(run(LegacyEngineService::planHorizontalBlock, source,
                    PLAIN + STATES + HORIZONTAL + (orientation ? ORIENTATION : "")));
            Map<String, Object> proof = HorizontalBlockContract.inspect(nodes(source)).toTree();
            assertEquals(proof, report.get("reopenedHorizontalBlockContract"));
            // The proof's orientationTransforms flag follows whether orient() was emitted.
            assertEquals(orientation, proof.get("orientationTransforms"));
        }
    }

    @Test
    void staticShapeBlockJobCompletesWithItsSelfDropTable() throws Exception {
        // staticShape(8) is the accepted half-height box; the loot table goes at the block's path
        // under the stone namespace.
        Map<String, byte[]> source = program(staticShape(8));
        source.put("data/stone/loot_tables/blocks/slab.json", LOOT);
        Map<String, Object> report = completed(run(LegacyEngineService::planStaticShapeBlock, source,
                PLAIN + STATES + SHAPE));
        assertEquals(StaticShapeBlockContract.inspect(nodes(source)).toTree(),
                report.get("reopenedStaticShapeBlockContract"));
        // The loot proof recorded from the source resources is the one read back from the candidate.
        Map<?, ?> loot = (Map<?, ?>) report.get("staticShapeLootContract");
        // The recorded sha256 must match the hash of the exact LOOT bytes placed in the source.
        assertEquals(SimpleContentConverter.hash(LOOT), loot.get("sha256"));
        assertEquals(loot, report.get("reopenedStaticShapeLootContract"));
    }

    @Test
    void booleanToggleBlockJobCompletesWithTheSourceProof() throws Exception {
        // toggle(3) passes flags 3 to setBlock, the accepted form; toggle(2) is the refused
        // variant below.
        Map<String, byte[]> source = program(toggle(3));
        Map<String, Object> report = completed(run(LegacyEngineService::planBooleanToggleBlock, source,
                PLAIN + STATES + TOGGLE));
        assertEquals(BooleanToggleBlockContract.inspect(nodes(source)).toTree(),
                report.get("reopenedBooleanToggleBlockContract"));
    }

    /**
     * The plain case uses entry(BLOCK, ...), which makes the factory allocate Block itself with
     * field_151575_d as the material. The final case passes SHAPE without its last method line.
     * The program still overrides getCollisionShape, so the table lacks a member the program
     * needs, and the job stops with the mapping-data reason naming that method.
     */
    @Test
    void programsOffTheirShapeAreRefusedWithTheContractsReason() throws Exception {
        // One instruction off: a WOOD material, placement without getOpposite, a full-height box,
        // update flags 2 instead of 3.
        refused("PLAIN_BLOCK_UNSUPPORTED", LegacyEngineService::planPlainBlock,
                CompositionContractsTest.source(ENTRY + ".class", entry(BLOCK, "field_151575_d")), PLAIN);
        refused("HORIZONTAL_BLOCK_UNSUPPORTED", LegacyEngineService::planHorizontalBlock,
                program(horizontal(false, false)), PLAIN + STATES + HORIZONTAL);
        // Only the box's fifth bound changes, from 8 to 16.
        refused("STATIC_SHAPE_BLOCK_UNSUPPORTED", LegacyEngineService::planStaticShapeBlock,
                program(staticShape(16)), PLAIN + STATES + SHAPE);
        // toggle(2) emits ICONST_2 as setBlock's flags argument.
        refused("BOOLEAN_TOGGLE_BLOCK_UNSUPPORTED", LegacyEngineService::planBooleanToggleBlock,
                program(toggle(2)), PLAIN + STATES + TOGGLE);
        // Bonus rolls are outside the self-drop loot contract.
        Map<String, byte[]> bonus = program(staticShape(8));
        // Inserting bonus_rolls right after the rolls field is the only change, so without this
        // entry program(staticShape(8)) would complete as it does above.
        bonus.put("data/stone/loot_tables/blocks/slab.json",
                bytes(new String(LOOT, StandardCharsets.UTF_8).replace("\"rolls\": 1,", "\"rolls\": 1, \"bonus_rolls\": 1,")));
        refused("STATIC_SHAPE_LOOT_UNSUPPORTED", LegacyEngineService::planStaticShapeBlock, bonus,
                PLAIN + STATES + SHAPE);
        // The collision override is approved although no instruction calls it.
        refused("LOGIC_MAPPING_DATA_REQUIRED: Missing exact official method: "
                + "net/minecraft/world/level/block/state/BlockBehaviour.getCollisionShape",
                LegacyEngineService::planStaticShapeBlock, program(staticShape(8)),
                PLAIN + STATES + SHAPE.substring(0, SHAPE.lastIndexOf("method ")));
    }

    /**
     * Runs the job on source with the given table, then hands the outcome and the expected reason
     * prefix to LogicMappingFixture.assertBlocked.
     */
    private void refused(String prefix, BiFunction<LegacyEngineService, ConversionRequest,
            EngineJob<CompositionCandidate>> job, Map<String, byte[]> source, String table) throws Exception {
        LogicMappingFixture.assertBlocked(run(job, source, table), prefix);
    }

    /**
     * Unwraps the outcome through LogicMappingFixture.completed and returns the candidate's report
     * map, which is where every test reads its proof keys.
     */
    private static Map<String, Object> completed(EngineOutcome<CompositionCandidate> outcome) {
        return LogicMappingFixture.completed(outcome).report();
    }

    private EngineOutcome<CompositionCandidate> run(
            BiFunction<LegacyEngineService, ConversionRequest, EngineJob<CompositionCandidate>> job,
            Map<String, byte[]> source, String table) throws Exception {
        // createTempDirectory gives each call its own data directory under dir. Repeated runs in
        // one test, such as the horizontal loop or the several refusals, therefore never overwrite
        // each other's profile.
        Path profile = LogicMappingFixture.write(Files.createTempDirectory(dir, "data"), LogicMappingFixture.BASE, table);
        // Every job in this class runs under the LOGIC_PRESERVING_V1 profile.
        return LogicMappingFixture.run(dir, job, source, profile, ConversionProfile.LOGIC_PRESERVING_V1);
    }

    // ----------------------------------------------------------------- programs (1.16.5 names)

    /** The entry and the owned subclass its block factory allocates. */
    private static Map<String, byte[]> program(byte[] block) {
        // The entry factory allocates SLAB with STONE as its material. The subclass bytes go in
        // under SLAB + ".class" so the job can find the class the factory names.
        Map<String, byte[]> source = CompositionContractsTest.source(ENTRY + ".class", entry(SLAB, STONE));
        source.put(SLAB + ".class", block);
        return source;
    }

    /** The plain-block entry with its factory allocating {@code block} of {@code material}. */
    private static byte[] entry(String block, String material) {
        ClassNode entry = new ClassNode();
        new ClassReader(CompositionContractsTest.plainBlock(false, 1.5F, 6F)).accept(entry, 0);
        // Only lambda$static$0 is rewritten; orElseThrow fails at once if the plain-block class
        // has no such method.
        MethodNode factory = entry.methods.stream().filter(m -> m.name.equals("lambda$static$0")).findFirst().orElseThrow();
        // Every type instruction, every <init> call and every field instruction in the factory is
        // rewritten, so any other such instruction there would change too. For entry(SLAB, STONE)
        // the factory becomes new Slab(...) with Material field_151576_e.
        for (AbstractInsnNode insn : factory.instructions) {
            if (insn instanceof TypeInsnNode allocation) allocation.desc = block;
            if (insn instanceof MethodInsnNode call && call.name.equals("<init>")) call.owner = block;
            if (insn instanceof FieldInsnNode field) field.name = material;
        }
        // Flag 0 keeps maxs and frames as read. Only names change, so no instruction's stack
        // effect changes.
        ClassWriter writer = new ClassWriter(0);
        entry.accept(writer);
        return writer.toByteArray();
    }

    /** FACING from HORIZONTAL_FACING, default north, placed opposite the context's direction. */
    private static byte[] horizontal(boolean opposite, boolean orientation) {
        String property = "net/minecraft/state/DirectionProperty", direction = "net/minecraft/util/Direction";
        // FACING is a public static final DirectionProperty that <clinit> copies from
        // BlockStateProperties.HORIZONTAL_FACING (field_208157_J).
        ClassWriter w = block();
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "FACING", "L" + property + ";", null, null).visitEnd();
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        init.visitFieldInsn(GETSTATIC, "net/minecraft/state/properties/BlockStateProperties", "field_208157_J",
                "L" + property + ";");
        init.visitFieldInsn(PUTSTATIC, SLAB, "FACING", "L" + property + ";");
        end(init, RETURN);
        // The constructor registers a default state with FACING set to Direction.NORTH.
        defaultState(w, "FACING", property, direction, "NORTH");
        builder(w, "FACING", property);
        String context = "net/minecraft/item/BlockItemUseContext";
        // func_196258_a is getStateForPlacement in the HORIZONTAL table. The body returns
        // defaultBlockState().setValue(FACING, context.getHorizontalDirection(), optionally
        // .getOpposite()), cast back to BlockState.
        MethodVisitor place = w.visitMethod(ACC_PUBLIC, "func_196258_a", "(L" + context + ";)L" + STATE + ";", null, null);
        place.visitVarInsn(ALOAD, 0);
        place.visitMethodInsn(INVOKEVIRTUAL, SLAB, "func_176223_P", "()L" + STATE + ";", false);
        place.visitFieldInsn(GETSTATIC, SLAB, "FACING", "L" + property + ";");
        place.visitVarInsn(ALOAD, 1);
        place.visitMethodInsn(INVOKEVIRTUAL, context, "func_195992_f", "()L" + direction + ";", false);
        // With opposite false the getOpposite call is omitted, the one-instruction change that the
        // refusal test expects to be rejected.
        if (opposite) place.visitMethodInsn(INVOKEVIRTUAL, direction, "func_176734_d", "()L" + direction + ";", false);
        place.visitMethodInsn(INVOKEVIRTUAL, STATE, "func_206870_a", SET, false);
        place.visitTypeInsn(CHECKCAST, STATE);
        end(place, ARETURN);
        // func_185499_a and func_185471_a are rotate and mirror in ORIENTATION, each applying the
        // matching Direction transform.
        if (orientation) {
            orient(w, "func_185499_a", "net/minecraft/util/Rotation", "func_185831_a", property, direction);
            orient(w, "func_185471_a", "net/minecraft/util/Mirror", "func_185803_b", property, direction);
        }
        return w.toByteArray();
    }

    /** state.setValue(FACING, transform.apply(state.getValue(FACING))). */
    private static void orient(ClassWriter w, String name, String transform, String apply, String property,
            String direction) {
        MethodVisitor m = w.visitMethod(ACC_PUBLIC, name, "(L" + STATE + ";L" + transform + ";)L" + STATE + ";", null, null);
        // The stack is built as the receiver state, FACING, the transform, and then
        // state.getValue(FACING), so the transform's result lands as setValue's second argument.
        m.visitVarInsn(ALOAD, 1);
        m.visitFieldInsn(GETSTATIC, SLAB, "FACING", "L" + property + ";");
        m.visitVarInsn(ALOAD, 2);
        m.visitVarInsn(ALOAD, 1);
        m.visitFieldInsn(GETSTATIC, SLAB, "FACING", "L" + property + ";");
        // getValue returns Comparable, so the cast to Direction is needed before the transform can
        // take it.
        m.visitMethodInsn(INVOKEVIRTUAL, STATE, "func_177229_b", "(L" + PROPERTY + ";)Ljava/lang/Comparable;", false);
        m.visitTypeInsn(CHECKCAST, direction);
        m.visitMethodInsn(INVOKEVIRTUAL, transform, apply, "(L" + direction + ";)L" + direction + ";", false);
        m.visitMethodInsn(INVOKEVIRTUAL, STATE, "func_206870_a", SET, false);
        m.visitTypeInsn(CHECKCAST, STATE);
        end(m, ARETURN);
    }

    /** One private static box of the given height returned as outline and collision shape. */
    private static byte[] staticShape(double height) {
        String shape = "net/minecraft/util/math/shapes/VoxelShape";
        ClassWriter w = block();
        // A private static final VoxelShape that <clinit> fills once and both shape hooks return.
        w.visitField(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, "SHAPE", "L" + shape + ";", null, null).visitEnd();
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        // Pushes the six box arguments in order; for height 8 this gives box(0, 0, 0, 16, 8, 16).
        // Zeros use DCONST_0 and the other bounds go through LDC as double constants.
        for (double bound : new double[] {0, 0, 0, 16, height, 16}) {
            if (bound == 0) init.visitInsn(DCONST_0);
            else init.visitLdcInsn(bound);
        }
        init.visitMethodInsn(INVOKESTATIC, BLOCK, "func_208617_a", "(DDDDDD)L" + shape + ";", false);
        init.visitFieldInsn(PUTSTATIC, SLAB, "SHAPE", "L" + shape + ";");
        end(init, RETURN);
        // The constructor only calls super(properties); this block has no state property, so
        // defaultState() and builder() are not used.
        MethodVisitor ctor = w.visitMethod(ACC_PUBLIC, "<init>", "(L" + BP + ";)V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitVarInsn(ALOAD, 1);
        ctor.visitMethodInsn(INVOKESPECIAL, BLOCK, "<init>", "(L" + BP + ";)V", false);
        end(ctor, RETURN);
        // func_220053_a and func_220071_b are getShape and getCollisionShape in the SHAPE table;
        // both bodies just return SHAPE.
        for (String name : new String[] {"func_220053_a", "func_220071_b"}) {
            MethodVisitor m = w.visitMethod(ACC_PUBLIC, name, "(L" + STATE + ";Lnet/minecraft/world/IBlockReader;"
                    + "Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/util/math/shapes/ISelectionContext;)L" + shape + ";",
                    null, null);
            m.visitFieldInsn(GETSTATIC, SLAB, "SHAPE", "L" + shape + ";");
            end(m, ARETURN);
        }
        return w.toByteArray();
    }

    /** ACTIVE "active", default false, cycled once on the server by the use callback. */
    private static byte[] toggle(int flags) {
        String property = "net/minecraft/state/BooleanProperty", world = "net/minecraft/world/World";
        String result = "net/minecraft/util/ActionResultType";
        ClassWriter w = block();
        // ACTIVE is a public static final BooleanProperty that <clinit> sets to
        // BooleanProperty.create("active") through func_177716_a.
        w.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "ACTIVE", "L" + property + ";", null, null).visitEnd();
        MethodVisitor init = w.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        init.visitLdcInsn("active");
        init.visitMethodInsn(INVOKESTATIC, property, "func_177716_a", "(Ljava/lang/String;)L" + property + ";", false);
        init.visitFieldInsn(PUTSTATIC, SLAB, "ACTIVE", "L" + property + ";");
        end(init, RETURN);
        // The default state sets ACTIVE to Boolean.FALSE.
        defaultState(w, "ACTIVE", property, "java/lang/Boolean", "FALSE");
        builder(w, "ACTIVE", property);
        // func_225533_a_ is the use callback in TOGGLE; local 1 is the state, 2 the world and 3
        // the position.
        MethodVisitor use = w.visitMethod(ACC_PUBLIC, "func_225533_a_", "(L" + STATE + ";L" + world
                + ";Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/util/Hand;"
                + "Lnet/minecraft/util/math/BlockRayTraceResult;)L" + result + ";", null, null);
        Label server = new Label();
        // Reads the world's isClientSide flag. IFEQ jumps to server when it is 0, so the client
        // path returns SUCCESS without touching the state.
        use.visitVarInsn(ALOAD, 2);
        use.visitFieldInsn(GETFIELD, world, "field_72995_K", "Z");
        use.visitJumpInsn(IFEQ, server);
        use.visitFieldInsn(GETSTATIC, result, "SUCCESS", "L" + result + ";");
        use.visitInsn(ARETURN);
        use.visitLabel(server);
        // The block() writer computes only maxs, so the frame at the jump target is declared here.
        // F_SAME fits because the locals are unchanged and the stack is empty at the label.
        use.visitFrame(F_SAME, 0, null, 0, null);
        // Builds world.setBlock(pos, state.cycle(ACTIVE), flags) with the receiver pushed first;
        // the Object that cycle returns is cast back to BlockState.
        use.visitVarInsn(ALOAD, 2);
        use.visitVarInsn(ALOAD, 3);
        use.visitVarInsn(ALOAD, 1);
        use.visitFieldInsn(GETSTATIC, SLAB, "ACTIVE", "L" + property + ";");
        use.visitMethodInsn(INVOKEVIRTUAL, STATE, "func_235896_a_", "(L" + PROPERTY + ";)Ljava/lang/Object;", false);
        use.visitTypeInsn(CHECKCAST, STATE);
        // This relies on the ICONST opcodes being consecutive: 3 gives ICONST_3 and 2 gives
        // ICONST_2. Only flags 0 to 5 map to an int constant; 6 would land on LCONST_0.
        use.visitInsn(ICONST_0 + flags);
        use.visitMethodInsn(INVOKEVIRTUAL, world, "func_180501_a",
                "(Lnet/minecraft/util/math/BlockPos;L" + STATE + ";I)Z", false);
        // setBlock's boolean result is dropped so that only CONSUME is left to return.
        use.visitInsn(POP);
        use.visitFieldInsn(GETSTATIC, result, "CONSUME", "L" + result + ";");
        end(use, ARETURN);
        return w.toByteArray();
    }

    private static ClassWriter block() {
        // COMPUTE_MAXS makes the writer work out stack and local sizes but not stack map frames,
        // which is why toggle() declares its own.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // Every generated program is a public final Java 8 class SLAB with Block as its
        // superclass.
        w.visit(V1_8, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, SLAB, null, BLOCK, null);
        return w;
    }

    /** super(properties), then registerDefaultState(stateDefinition.any().setValue(FIELD, VALUE)). */
    private static void defaultState(ClassWriter w, String field, String property, String owner, String value) {
        MethodVisitor ctor = w.visitMethod(ACC_PUBLIC, "<init>", "(L" + BP + ";)V", null, null);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitVarInsn(ALOAD, 1);
        ctor.visitMethodInsn(INVOKESPECIAL, BLOCK, "<init>", "(L" + BP + ";)V", false);
        ctor.visitVarInsn(ALOAD, 0);
        ctor.visitVarInsn(ALOAD, 0);
        // field_176227_L is Block's protected stateDefinition, read with SLAB as the owner.
        ctor.visitFieldInsn(GETFIELD, SLAB, "field_176227_L", "L" + CONTAINER + ";");
        // any() returns StateHolder, so the result is cast to BlockState before setValue is called
        // on it.
        ctor.visitMethodInsn(INVOKEVIRTUAL, CONTAINER, "func_177621_b", "()Lnet/minecraft/state/StateHolder;", false);
        ctor.visitTypeInsn(CHECKCAST, STATE);
        ctor.visitFieldInsn(GETSTATIC, SLAB, field, "L" + property + ";");
        // The value is a static field of owner, typed as owner: Direction.NORTH for horizontal()
        // and Boolean.FALSE for toggle().
        ctor.visitFieldInsn(GETSTATIC, owner, value, "L" + owner + ";");
        ctor.visitMethodInsn(INVOKEVIRTUAL, STATE, "func_206870_a", SET, false);
        ctor.visitTypeInsn(CHECKCAST, STATE);
        // registerDefaultState (func_180632_j) is invoked on this with SLAB as the owner,
        // consuming the cast state.
        ctor.visitMethodInsn(INVOKEVIRTUAL, SLAB, "func_180632_j", "(L" + STATE + ";)V", false);
        end(ctor, RETURN);
    }

    /** builder.add(FIELD) with the returned builder dropped. */
    private static void builder(ClassWriter w, String field, String property) {
        // func_206840_a is createBlockStateDefinition. The signature gives the generic
        // Builder<Block, BlockState> parameter, while the descriptor stays erased.
        MethodVisitor create = w.visitMethod(ACC_PROTECTED, "func_206840_a", "(L" + BUILDER + ";)V",
                "(L" + BUILDER + "<L" + BLOCK + ";L" + STATE + ";>;)V", null);
        // Builds new Property[] {FIELD} as the varargs argument to add (func_206894_a).
        create.visitVarInsn(ALOAD, 1);
        create.visitInsn(ICONST_1);
        create.visitTypeInsn(ANEWARRAY, PROPERTY);
        create.visitInsn(DUP);
        create.visitInsn(ICONST_0);
        create.visitFieldInsn(GETSTATIC, SLAB, field, "L" + property + ";");
        create.visitInsn(AASTORE);
        create.visitMethodInsn(INVOKEVIRTUAL, BUILDER, "func_206894_a", "([L" + PROPERTY + ";)L" + BUILDER + ";", false);
        // add returns the builder, which is discarded so the void method can return with an empty
        // stack.
        create.visitInsn(POP);
        end(create, RETURN);
    }

    /**
     * Encodes text as UTF-8; LOOT and its bonus-rolls variant are built this way.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
