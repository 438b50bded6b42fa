/*
 * Writes a complete two-version mapping profile into a directory, then returns a
 * mapping.properties that points at every file. Names are chosen so that Item$Properties.stacksTo
 * and Item.maxStackSize can be traced from legacy SRG names, through each version's official
 * names, to target SRG names. The test classes reach the helpers as follows: write lays out all
 * files, properties names them by paths relative to the directory, and text lets tests in this
 * package overwrite one file to break it.
 */
package dev.raltelor.converter.mapping.source;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * A small explicit mapping profile: ProGuard official files for both versions, the legacy TSRG v1
 * inside an MCP config zip, the target TSRG v2, and one API jar per side.
 */
public final class MappingProfileFixture {
    private MappingProfileFixture() {
    }

    /**
     * Creates the legacy and target subdirectories first, because text and Files.write do not
     * create parent directories.
     */
    public static Path write(Path dir) throws IOException {
        Files.createDirectories(dir.resolve("legacy"));
        Files.createDirectories(dir.resolve("target"));
        // Member lines prefixed with 1:1 and 2:4 exercise ProGuard line-number ranges in front of
        // a member.
        text(dir.resolve("legacy/client_mappings.txt"), """
                # legacy client
                net.minecraft.world.item.Item -> blx:
                    int maxStackSize -> c
                    1:1:void <init>(net.minecraft.world.item.Item$Properties) -> <init>
                net.minecraft.world.item.Item$Properties -> blx$a:
                    2:4:net.minecraft.world.item.Item$Properties stacksTo(int) -> a
                    java.lang.String[] tags -> b
                """);
        // Repeats Item exactly as the client file does, so the merge agrees. Main appears only on
        // the server side, which makes the third legacy official class.
        text(dir.resolve("legacy/server_mappings.txt"), """
                net.minecraft.world.item.Item -> blx:
                    int maxStackSize -> c
                net.minecraft.server.Main -> net.minecraft.server.Main:
                    void main(java.lang.String[]) -> main
                """);
        // The legacy SRG file is TSRG v1 placed at config/joined.tsrg inside a zip. Its field
        // lines are "obf srg", without a type.
        try (OutputStream file = Files.newOutputStream(dir.resolve("legacy/mcp_config.zip"));
             ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("config/joined.tsrg"));
            zip.write("""
                    blx net/minecraft/item/Item
                    \tc field_77777_a
                    blx$a net/minecraft/item/Item$Properties
                    \ta (I)Lblx$a; func_200917_a
                    \tb field_200920_b
                    net/minecraft/server/Main net/minecraft/server/Main
                    """.getBytes(StandardCharsets.UTF_8));
        }
        // Item$Properties appears only in the client file; the merged target still knows it.
        text(dir.resolve("target/client_mappings.txt"), """
                net.minecraft.world.item.Item -> cfu:
                    int maxStackSize -> d
                net.minecraft.world.item.Item$Properties -> cfu$a:
                    net.minecraft.world.item.Item$Properties stacksTo(int) -> a
                """);
        // Agrees with the client file on maxStackSize -> d; the loader test overwrites this file
        // to create a conflict.
        text(dir.resolve("target/server_mappings.txt"), """
                net.minecraft.world.item.Item -> cfu:
                    int maxStackSize -> d
                """);
        // The TSRG v2 header names the columns obf, srg and id. The line indented twice is a
        // parameter of the method above it.
        text(dir.resolve("target/joined.tsrg"), """
                tsrg2 obf srg id
                cfu net/minecraft/world/item/Item 1
                \td I f_41370_ 41370
                cfu$a net/minecraft/world/item/Item$Properties 2
                \ta (I)Lcfu$a; m_41487_ 41487
                \t\t0 o p_41488_ 41488
                """);
        // Each API jar declares the members in that version's package: net/minecraft/item for
        // legacy and net/minecraft/world/item for target.
        Files.write(dir.resolve("legacy/api.jar"), jar(
                type("net/minecraft/item/Item", "maxStackSize", "I", null, null),
                type("net/minecraft/item/Item$Properties", null, null,
                        "stacksTo", "(I)Lnet/minecraft/item/Item$Properties;")));
        Files.write(dir.resolve("target/api.jar"), jar(
                type("net/minecraft/world/item/Item", "maxStackSize", "I", null, null),
                type("net/minecraft/world/item/Item$Properties", null, null,
                        "stacksTo", "(I)Lnet/minecraft/world/item/Item$Properties;")));
        return properties(dir);
    }

    /** The mapping.properties naming the two versions' files under dir, as write lays them out. */
    public static Path properties(Path dir) throws IOException {
        // Every path is relative to dir, where this file is written, so the layout in write and
        // these entries must change together.
        return text(dir.resolve("mapping.properties"), """
                legacy.minecraft=1.16.5
                target.minecraft=1.20.1
                legacy.forge=36.2.42
                target.forge=47.4.23
                legacy.clientMappings=legacy/client_mappings.txt
                legacy.serverMappings=legacy/server_mappings.txt
                legacy.srg=legacy/mcp_config.zip
                target.clientMappings=target/client_mappings.txt
                target.serverMappings=target/server_mappings.txt
                target.srg=target/joined.tsrg
                legacy.apiJars=legacy/api.jar
                target.apiJars=target/api.jar
                """);
    }

    static Path text(Path path, String text) throws IOException {
        // Files.writeString writes UTF-8 and replaces an existing file, which is how tests swap in
        // broken mapping text.
        return Files.writeString(path, text);
    }

    /** One public class with at most one public field and one public native method. */
    private static byte[] type(String name, String field, String fieldDesc, String method, String methodDesc) {
        // Flags 0 are enough because the class has no code: the method is native and the field has
        // no initial value.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, "java/lang/Object", null);
        if (field != null) writer.visitField(Opcodes.ACC_PUBLIC, field, fieldDesc, null, null).visitEnd();
        if (method != null) writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_NATIVE, method, methodDesc, null, null).visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Builds an in-memory jar; the zip stream must close before toByteArray so the central
     * directory is written.
     */
    private static byte[] jar(byte[]... classes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (byte[] type : classes) {
                // Each entry is named from the class's internal name plus .class, so the entry
                // path follows the package.
                zip.putNextEntry(new ZipEntry(new org.objectweb.asm.ClassReader(type).getClassName() + ".class"));
                zip.write(type);
            }
        }
        return bytes.toByteArray();
    }
}
