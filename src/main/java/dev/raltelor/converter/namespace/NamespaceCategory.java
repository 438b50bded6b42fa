/*
 * Maps a slash-separated JVM internal name to one fixed namespace bucket by testing package
 * prefixes in a set order, falling back to OTHER when no prefix matches.
 */
package dev.raltelor.converter.namespace;

import java.util.Objects;

/** Stable JVM namespaces retained for class-file provenance reporting. */
public enum NamespaceCategory {
    JAVA,
    JAVAX,
    MINECRAFT,
    MINECRAFT_CLIENT,
    FORGE,
    MODLAUNCHER,
    MIXIN,
    OTHER;

    /** Classifies an already JVM-normalized type name. */
    public static NamespaceCategory classifyInternalName(String internalName) {
        Objects.requireNonNull(internalName, "internalName");
        // The client prefix must be tested before the plain game prefix, because every client name
        // also starts with net/minecraft/ and would otherwise be counted as MINECRAFT.
        if (matches(internalName, "net/minecraft/client")) {
            return MINECRAFT_CLIENT;
        }
        if (matches(internalName, "net/minecraft")) {
            return MINECRAFT;
        }
        if (matches(internalName, "net/minecraftforge")) {
            return FORGE;
        }
        if (matches(internalName, "cpw/mods")) {
            return MODLAUNCHER;
        }
        if (matches(internalName, "org/spongepowered/asm")) {
            return MIXIN;
        }
        if (matches(internalName, "java")) {
            return JAVA;
        }
        if (matches(internalName, "javax")) {
            return JAVAX;
        }
        return OTHER;
    }

    /**
     * A prefix matches only the whole name or a whole leading path segment, so javax/swing/JList
     * does not match java and net/minecraftforge/Foo does not match net/minecraft.
     */
    private static boolean matches(String internalName, String prefix) {
        return internalName.equals(prefix) || internalName.startsWith(prefix + '/');
    }
}
