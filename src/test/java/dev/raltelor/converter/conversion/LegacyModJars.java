/*
 * Produces in-memory jar contents for a small 1.16.5 content mod and moves them to and from disk.
 * simpleContent and withLogic both call entries, which fills a sorted map of entry names to bytes.
 * Text resources come from text, the two blank textures from png, and the single class from
 * modClass. modClass emits that class with ASM and uses register, supplier, properties and end for
 * its repeated bytecode shapes. write streams any such map into a zip, and read loads a jar back
 * into a sorted map, so a map can round-trip through a file.
 */
package dev.raltelor.converter.conversion;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Builds legacy Forge 1.16.5 simple-content mod jars for tests: a @Mod class that registers a
 * stone block, its block item, a plain item and a sound through DeferredRegister, with models,
 * textures, a lang file, a recipe, pack.mcmeta and a 1.16.5 mods.toml.
 */
public final class LegacyModJars {
    /**
     * Public so tests can compare their results with the values built into the generated entries
     * and class.
     */
    public static final String MOD_ID = "demo";
    public static final String VERSION = "1.0.0";
    /**
     * Internal class name with slashes. It is the ASM class name and the owner of every generated
     * field access and method handle, and with .class appended it is the jar entry name.
     */
    public static final String ENTRY = "com/example/demo/DemoMod";
    public static final String BLOCK = "polished_stone";
    public static final String ITEM = "gem";
    public static final String SOUND = "hum";

    /**
     * Internal names of the Forge and Minecraft types the generated class refers to. They are only
     * written into descriptors and owners here and are never loaded.
     */
    private static final String DR = "net/minecraftforge/registries/DeferredRegister";
    private static final String RO = "net/minecraftforge/fml/RegistryObject";
    private static final String IP = "net/minecraft/item/Item$Properties";
    private static final String BP = "net/minecraft/block/AbstractBlock$Properties";

    private LegacyModJars() {
    }

    /** The entries of the convertible mod. */
    public static Map<String, byte[]> simpleContent() {
        // Each call builds a fresh TreeMap and fresh byte arrays, so a caller may edit the
        // returned map without affecting later calls.
        return entries(false);
    }

    /** The same mod with one static helper that branches, which is logic outside the subset. */
    public static Map<String, byte[]> withLogic() {
        // Differs only by the extra luck method in the mod class; every resource entry is
        // identical.
        return entries(true);
    }

    /** Writes the entries, in map order, as a jar at the given path. */
    public static Path write(Path jar, Map<String, byte[]> entries) throws IOException {
        // Files.newOutputStream truncates an existing file at the path. Closing the
        // ZipOutputStream at the end of the block writes the zip's central directory, so the file
        // is complete only after the block exits.
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            // Entries are written in the map's iteration order; with the TreeMap from entries,
            // that order is sorted by name.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return jar;
    }

    /** Reads every entry of the jar at the given path, by name. */
    public static Map<String, byte[]> read(Path jar) throws IOException {
        // A TreeMap keeps names sorted, so a map read back iterates in the same order as one from
        // entries.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            // getNextEntry moves to the next entry and readAllBytes stops at that entry's end, so
            // each value holds exactly one entry's data; if a name repeats, the later entry
            // replaces the earlier one in the map.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
        }
        return entries;
    }

    private static Map<String, byte[]> entries(boolean logic) {
        Map<String, byte[]> entries = new TreeMap<>();
        // Manifest lines end with CRLF and the main section ends with an empty line.
        // Implementation-Version repeats VERSION, and Forge uses it to fill the ${file.jarVersion}
        // placeholder in mods.toml.
        entries.put("META-INF/MANIFEST.MF", text("Manifest-Version: 1.0\r\nImplementation-Title: demo\r\n"
                + "Implementation-Version: " + VERSION + "\r\n\r\n"));
        // modId and the dependencies.demo tables write out the id as literal text instead of using
        // MOD_ID. Changing MOD_ID therefore also means editing this block, the lang keys and the
        // demo: model references.
        entries.put("META-INF/mods.toml", text("""
                modLoader="javafml"
                loaderVersion="[36,)"
                license="MIT"
                [[mods]]
                modId="demo"
                version="${file.jarVersion}"
                displayName="Demo Content"
                description='''A stone block, a gem and a hum.'''
                [[dependencies.demo]]
                    modId="forge"
                    mandatory=true
                    versionRange="[36,)"
                    ordering="NONE"
                    side="BOTH"
                [[dependencies.demo]]
                    modId="minecraft"
                    mandatory=true
                    versionRange="[1.16.5,1.17)"
                    ordering="NONE"
                    side="BOTH"
                """));
        entries.put("pack.mcmeta", text("{\"pack\": {\"description\": \"demo resources\", \"pack_format\": 6}}"));
        // The class entry is the only entry that depends on logic.
        entries.put(ENTRY + ".class", modClass(logic));
        // Client resources go under assets/<mod id>/ and the recipe under data/<mod id>/. With
        // MOD_ID demo, the blockstate path becomes assets/demo/blockstates/polished_stone.json.
        String assets = "assets/" + MOD_ID + "/";
        // Blockstate, block model and item model form a chain. The one empty-named variant points
        // at block/polished_stone, that cube_all model textures every face with
        // textures/block/polished_stone.png, and the block's item model inherits the block model.
        entries.put(assets + "blockstates/" + BLOCK + ".json",
                text("{\"variants\": {\"\": {\"model\": \"demo:block/" + BLOCK + "\"}}}"));
        entries.put(assets + "models/block/" + BLOCK + ".json",
                text("{\"parent\": \"minecraft:block/cube_all\", \"textures\": {\"all\": \"demo:block/" + BLOCK + "\"}}"));
        entries.put(assets + "models/item/" + BLOCK + ".json", text("{\"parent\": \"demo:block/" + BLOCK + "\"}"));
        // The gem uses a flat generated item model whose layer0 is the item texture written below.
        entries.put(assets + "models/item/" + ITEM + ".json",
                text("{\"parent\": \"minecraft:item/generated\", \"textures\": {\"layer0\": \"demo:item/" + ITEM + "\"}}"));
        // Both textures hold the same blank image, each in its own array.
        entries.put(assets + "textures/block/" + BLOCK + ".png", png());
        entries.put(assets + "textures/item/" + ITEM + ".png", png());
        // Lang keys follow the type.modid.name pattern for the block, the item and the sound
        // subtitle.
        entries.put(assets + "lang/en_us.json", text("{\"block.demo." + BLOCK + "\": \"Polished Stone\", "
                + "\"item.demo." + ITEM + "\": \"Gem\", \"subtitles.demo." + SOUND + "\": \"Humming\"}"));
        // A 2x2 grid of minecraft:stone crafts 4 polished_stone, so the block has a data-side
        // entry as well as its assets.
        entries.put("data/" + MOD_ID + "/recipes/" + BLOCK + ".json", text("{\"type\": \"minecraft:crafting_shaped\", "
                + "\"pattern\": [\"##\", \"##\"], \"key\": {\"#\": {\"item\": \"minecraft:stone\"}}, "
                + "\"result\": {\"item\": \"demo:" + BLOCK + "\", \"count\": 4}}"));
        return entries;
    }

    /**
     * The 1.16.5 shape in runtime class names and Mojang member names: static final registers and
     * registry objects set in the class initializer, the registers attached to the mod bus in the
     * constructor, and one capture-free static supplier per registration.
     */
    private static byte[] modClass(boolean logic) {
        // With COMPUTE_FRAMES the writer works out stack sizes, local counts and stack map frames
        // itself. The visitMaxs(0, 0) calls below are still required to close each method body.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, ENTRY, null, "java/lang/Object", null);
        writer.visitSource("DemoMod.java", null);
        // A runtime-visible @Mod annotation whose value is the mod id; this is how the loader
        // identifies the entry class.
        writer.visitAnnotation("Lnet/minecraftforge/fml/common/Mod;", true).visit("value", MOD_ID);
        // All seven fields are public static final and are assigned only in <clinit> below.
        String[] registers = {"BLOCKS", "ITEMS", "SOUNDS"};
        String[] objects = {"STONE", "STONE_ITEM", "GEM", "HUM"};
        for (String field : registers) {
            writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, field, "L" + DR + ";", null, null);
        }
        for (String field : objects) {
            writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, field, "L" + RO + ";", null, null);
        }

        MethodVisitor init = writer.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
        // Parallel to registers by index: BLOCKS pairs with ForgeRegistries.BLOCKS, ITEMS with
        // ITEMS, and SOUNDS with SOUND_EVENTS, so the field names need not match the registry
        // names.
        String[] registries = {"BLOCKS", "ITEMS", "SOUND_EVENTS"};
        // All three registers are created before any registration because register reads them back
        // with GETSTATIC. A registration placed above this loop would read a still-null field.
        for (int index = 0; index < registers.length; index++) {
            init.visitFieldInsn(Opcodes.GETSTATIC, "net/minecraftforge/registries/ForgeRegistries", registries[index],
                    "Lnet/minecraftforge/registries/IForgeRegistry;");
            init.visitLdcInsn(MOD_ID);
            init.visitMethodInsn(Opcodes.INVOKESTATIC, DR, "create",
                    "(Lnet/minecraftforge/registries/IForgeRegistry;Ljava/lang/String;)L" + DR + ";", false);
            init.visitFieldInsn(Opcodes.PUTSTATIC, ENTRY, registers[index], "L" + DR + ";");
        }
        // STONE is stored before STONE_ITEM is registered. The blockItem supplier reads STONE only
        // when it runs, not during this call.
        register(init, "BLOCKS", BLOCK, "block", "Lnet/minecraft/block/Block;", "STONE");
        register(init, "ITEMS", BLOCK, "blockItem", "Lnet/minecraft/item/Item;", "STONE_ITEM");
        register(init, "ITEMS", ITEM, "item", "Lnet/minecraft/item/Item;", "GEM");
        register(init, "SOUNDS", SOUND, "sound", "Lnet/minecraft/util/SoundEvent;", "HUM");
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();

        // The constructor calls Object's constructor, keeps the mod event bus in local 1 and
        // passes it to register(IEventBus) on each register, in the order BLOCKS, ITEMS, SOUNDS.
        MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        String context = "net/minecraftforge/fml/javafmlmod/FMLJavaModLoadingContext";
        String bus = "Lnet/minecraftforge/eventbus/api/IEventBus;";
        constructor.visitMethodInsn(Opcodes.INVOKESTATIC, context, "get", "()L" + context + ";", false);
        constructor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, context, "getModEventBus", "()" + bus, false);
        constructor.visitVarInsn(Opcodes.ASTORE, 1);
        for (String register : registers) {
            constructor.visitFieldInsn(Opcodes.GETSTATIC, ENTRY, register, "L" + DR + ";");
            constructor.visitVarInsn(Opcodes.ALOAD, 1);
            constructor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, DR, "register", "(" + bus + ")V", false);
        }
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(0, 0);
        constructor.visitEnd();

        // new Block(AbstractBlock.Properties.of(Material.STONE).strength(1.5f, 6.0f))
        MethodVisitor block = supplier(writer, "block", "()Lnet/minecraft/block/Block;");
        block.visitTypeInsn(Opcodes.NEW, "net/minecraft/block/Block");
        block.visitInsn(Opcodes.DUP);
        block.visitFieldInsn(Opcodes.GETSTATIC, "net/minecraft/block/material/Material", "STONE",
                "Lnet/minecraft/block/material/Material;");
        // Properties.of consumes the Material pushed just above. strength then takes 1.5 and 6.0
        // in that order, and the resulting Properties is the Block constructor's only argument.
        block.visitMethodInsn(Opcodes.INVOKESTATIC, BP, "of", "(Lnet/minecraft/block/material/Material;)L" + BP + ";", false);
        block.visitLdcInsn(1.5f);
        block.visitLdcInsn(6.0f);
        block.visitMethodInsn(Opcodes.INVOKEVIRTUAL, BP, "strength", "(FF)L" + BP + ";", false);
        block.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/block/Block", "<init>", "(L" + BP + ";)V", false);
        end(block);

        // new BlockItem(STONE.get(), new Item.Properties().tab(ItemGroup.TAB_BUILDING_BLOCKS))
        MethodVisitor blockItem = supplier(writer, "blockItem", "()Lnet/minecraft/item/Item;");
        blockItem.visitTypeInsn(Opcodes.NEW, "net/minecraft/item/BlockItem");
        blockItem.visitInsn(Opcodes.DUP);
        blockItem.visitFieldInsn(Opcodes.GETSTATIC, ENTRY, "STONE", "L" + RO + ";");
        // RegistryObject.get is declared here to return IForgeRegistryEntry, so the CHECKCAST to
        // Block is needed for the BlockItem constructor's descriptor to verify.
        blockItem.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RO, "get",
                "()Lnet/minecraftforge/registries/IForgeRegistryEntry;", false);
        blockItem.visitTypeInsn(Opcodes.CHECKCAST, "net/minecraft/block/Block");
        // properties leaves an Item.Properties above the Block, which completes the two
        // constructor arguments.
        properties(blockItem, "TAB_BUILDING_BLOCKS");
        blockItem.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/item/BlockItem", "<init>",
                "(Lnet/minecraft/block/Block;L" + IP + ";)V", false);
        end(blockItem);

        // new Item(new Item.Properties().tab(ItemGroup.TAB_MISC))
        MethodVisitor item = supplier(writer, "item", "()Lnet/minecraft/item/Item;");
        item.visitTypeInsn(Opcodes.NEW, "net/minecraft/item/Item");
        item.visitInsn(Opcodes.DUP);
        properties(item, "TAB_MISC");
        item.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/item/Item", "<init>", "(L" + IP + ";)V", false);
        end(item);

        // new SoundEvent(new ResourceLocation("demo", "hum"))
        MethodVisitor sound = supplier(writer, "sound", "()Lnet/minecraft/util/SoundEvent;");
        sound.visitTypeInsn(Opcodes.NEW, "net/minecraft/util/SoundEvent");
        sound.visitInsn(Opcodes.DUP);
        // The inner NEW/DUP pair builds the ResourceLocation while the outer SoundEvent reference
        // and its copy wait beneath it on the stack.
        sound.visitTypeInsn(Opcodes.NEW, "net/minecraft/util/ResourceLocation");
        sound.visitInsn(Opcodes.DUP);
        // Namespace first, then path, so the sound id is demo:hum.
        sound.visitLdcInsn(MOD_ID);
        sound.visitLdcInsn(SOUND);
        sound.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/util/ResourceLocation", "<init>",
                "(Ljava/lang/String;Ljava/lang/String;)V", false);
        sound.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/minecraft/util/SoundEvent", "<init>",
                "(Lnet/minecraft/util/ResourceLocation;)V", false);
        end(sound);

        // luck supplies the class's only conditional branch; without it, every generated method is
        // straight-line code.
        if (logic) {
            // static int luck() { boolean lucky = true; return lucky ? 7 : 0; }
            MethodVisitor luck = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "luck", "()I", null, null);
            Label none = new Label();
            // Local 0 is free because the method is static. The stored 1 makes IFEQ fall through,
            // so the method returns 7, although the jump to none and its return of 0 are still
            // emitted.
            luck.visitInsn(Opcodes.ICONST_1);
            luck.visitVarInsn(Opcodes.ISTORE, 0);
            luck.visitVarInsn(Opcodes.ILOAD, 0);
            luck.visitJumpInsn(Opcodes.IFEQ, none);
            luck.visitIntInsn(Opcodes.BIPUSH, 7);
            luck.visitInsn(Opcodes.IRETURN);
            luck.visitLabel(none);
            luck.visitInsn(Opcodes.ICONST_0);
            luck.visitInsn(Opcodes.IRETURN);
            luck.visitMaxs(0, 0);
            luck.visitEnd();
        }
        writer.visitEnd();
        // ASM computes frames and sizes when toByteArray is called; the result becomes the bytes
        // of the .class entry.
        return writer.toByteArray();
    }

    /** REGISTER.register(name, DemoMod::method) stored into the given field. */
    private static void register(MethodVisitor init, String register, String name, String method, String returned,
                                 String field) {
        // Before the invokedynamic, the stack holds the register and then the name. The
        // invokedynamic pushes a Supplier, and DeferredRegister.register consumes all three and
        // returns the RegistryObject that is stored into field.
        init.visitFieldInsn(Opcodes.GETSTATIC, ENTRY, register, "L" + DR + ";");
        init.visitLdcInsn(name);
        // Emits the same call site javac produces for a static method reference.
        // LambdaMetafactory.metafactory receives the erased Supplier.get type ()Object, a static
        // handle to the supplier method and its exact type ()returned. The handle only links if
        // supplier created a method with the same name and descriptor.
        init.visitInvokeDynamicInsn("get", "()Ljava/util/function/Supplier;",
                new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory", "metafactory",
                        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;"
                                + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)"
                                + "Ljava/lang/invoke/CallSite;", false),
                Type.getMethodType("()Ljava/lang/Object;"),
                new Handle(Opcodes.H_INVOKESTATIC, ENTRY, method, "()" + returned, false),
                Type.getMethodType("()" + returned));
        init.visitMethodInsn(Opcodes.INVOKEVIRTUAL, DR, "register",
                "(Ljava/lang/String;Ljava/util/function/Supplier;)L" + RO + ";", false);
        init.visitFieldInsn(Opcodes.PUTSTATIC, ENTRY, field, "L" + RO + ";");
    }

    private static MethodVisitor supplier(ClassWriter writer, String name, String descriptor) {
        // Private static with no parameters, which is what register's H_INVOKESTATIC handles
        // require. visitCode opens the body so the caller can emit instructions straight away.
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, name, descriptor, null, null);
        method.visitCode();
        return method;
    }

    /** new Item.Properties().tab(ItemGroup.<tab>) */
    private static void properties(MethodVisitor method, String tab) {
        // NEW, DUP and the no-argument constructor leave one Properties on the stack; tab consumes
        // it along with the ItemGroup constant and returns the Properties to pass on.
        method.visitTypeInsn(Opcodes.NEW, IP);
        method.visitInsn(Opcodes.DUP);
        method.visitMethodInsn(Opcodes.INVOKESPECIAL, IP, "<init>", "()V", false);
        method.visitFieldInsn(Opcodes.GETSTATIC, "net/minecraft/item/ItemGroup", tab, "Lnet/minecraft/item/ItemGroup;");
        method.visitMethodInsn(Opcodes.INVOKEVIRTUAL, IP, "tab", "(Lnet/minecraft/item/ItemGroup;)L" + IP + ";", false);
    }

    private static void end(MethodVisitor method) {
        // Every supplier returns an object reference, hence ARETURN.
        method.visitInsn(Opcodes.ARETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
    }

    private static byte[] png() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A new TYPE_INT_ARGB image starts with every pixel at zero, so the texture is a fully
            // transparent 16x16 PNG.
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", bytes);
            return bytes.toByteArray();
        } catch (IOException impossible) {
            // The checked IOException is rethrown unchecked so callers of entries need no throws
            // clause.
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] text(String value) {
        // Every text entry is encoded as UTF-8, so the bytes are the same on any platform.
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
