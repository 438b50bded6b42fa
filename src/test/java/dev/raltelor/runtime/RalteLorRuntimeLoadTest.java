/*
 * Builds a runtime mod jar in the mods directory from resources on the test classpath and loads it
 * through ModLoader. It checks that the first container's mod is a RalteLorRuntime and that the
 * reported version is the manifest's implementation version. It then checks that opening a title
 * screen yields the convert button with its translated label.
 */
package dev.raltelor.runtime;

import dev.raltelor.product.client.ClientMenuHooks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class RalteLorRuntimeLoadTest {
    @TempDir
    Path game;

    /**
     * The runtime jar (its mods.toml, lang file and the two classes the loader looks for) put into
     * mods/ is loaded by the stand-in host: the runtime is constructed, and the menu hooks put the
     * convert button on the title screen.
     */
    @Test
    void loadingTheModJarConstructsTheRuntimeAndRegistersTheMenuHooks() throws IOException {
        // The game paths must be set before MODSDIR is read to place the jar.
        FMLPaths.loadAbsolutePaths(game);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The version asserted after loading comes from this attribute.
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "0.1.1-SNAPSHOT");
        try (OutputStream file = Files.newOutputStream(FMLPaths.MODSDIR.get().resolve("raltelor-runtime.jar"));
                JarOutputStream jar = new JarOutputStream(file, manifest)) {
            // Each entry is copied from the classpath; a resource that cannot be found gives a
            // null stream, and transferTo then throws.
            for (String entry : List.of("META-INF/mods.toml", "assets/raltelor_runtime/lang/en_us.json",
                    name(RalteLorRuntime.class), name(ClientMenuHooks.class))) {
                jar.putNextEntry(new JarEntry(entry));
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
                    in.transferTo(jar);
                }
            }
        }

        ModLoader loader = ModLoader.load(FMLPaths.MODSDIR.get(), getClass().getClassLoader());
        // The jar is the only one in mods, so the first container holds the runtime.
        assertInstanceOf(RalteLorRuntime.class, loader.containers().get(0).getMod());
        assertEquals("0.1.1-SNAPSHOT", ModList.get().getMods().stream()
                .filter(mod -> mod.getModId().equals(RalteLorRuntime.MOD_ID)).findFirst().orElseThrow()
                .getVersion().toString());

        // Loading languages from the loader's class loader and namespaces makes the en_us.json
        // label available to the button.
        Language.loadFrom(loader.classLoader(), loader.namespaces());
        Minecraft minecraft = new Minecraft(320, 240);
        minecraft.m_91152_(new TitleScreen());
        // The first child widget of the current screen must be the convert button, and its label
        // and the 192 value it returns are both checked.
        Button convert = (Button) minecraft.f_91080_.m_6702_().get(0);
        assertEquals("Convert legacy mods", convert.m_6035_().getString());
        assertEquals(192, convert.m_252754_());
    }

    private static String name(Class<?> type) {
        // Maps a class to its jar entry path, e.g. dev.raltelor.runtime.RalteLorRuntime becomes
        // dev/raltelor/runtime/RalteLorRuntime.class.
        return type.getName().replace('.', '/') + ".class";
    }
}
