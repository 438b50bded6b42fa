/*
 * Runs SimpleContentAdapter end to end. A legacy demo jar is converted by SimpleContentConverter
 * and placed beside a minimal runtime jar in a fresh mods directory. ModLoader then loads them,
 * and posting RegisterEvent and creative-tab events must yield the planned block, block item, item
 * and sound. The second test shows that three cases are each refused: a plan edited after
 * conversion, a plan path for another mod, and a direct register call with no converted mod
 * constructor running. The converted and mods helpers build all jars inside the per-test temporary
 * directory.
 */
package dev.raltelor.runtime.compat.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.raltelor.converter.conversion.LegacyModJars;
import dev.raltelor.converter.conversion.SimpleContentConverter;
import dev.raltelor.converter.mapping.builtin.EmbeddedSimpleContentData;
import dev.raltelor.runtime.RalteLorRuntime;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.LoadingFailedException;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static dev.raltelor.converter.conversion.LegacyModJars.BLOCK;
import static dev.raltelor.converter.conversion.LegacyModJars.ITEM;
import static dev.raltelor.converter.conversion.LegacyModJars.MOD_ID;
import static dev.raltelor.converter.conversion.LegacyModJars.SOUND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimpleContentAdapterTest {
    /**
     * Path of the content plan inside the converted jar, keyed by the demo mod id.
     */
    private static final String PLAN = "META-INF/raltelor/" + MOD_ID + "/content.json";

    @TempDir
    Path dir;

    @Test
    void convertedJarRegistersItsPlanWhenTheLoaderConstructsIt() throws Exception {
        Path mods = mods(converted());
        // Loading constructs the converted mod; the plan's content appears only once the register
        // events below are posted.
        ModLoader loader = ModLoader.load(mods, getClass().getClassLoader());
        // BLOCKS is posted before ITEMS, and the block item must then hold that same Block
        // instance, as assertSame checks.
        for (var registry : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS, ForgeRegistries.SOUND_EVENTS)) {
            loader.postEvent(new RegisterEvent(registry));
        }
        // The test expects m_155943_ to return 1.5F and m_7325_ to return 6.0F for the planned
        // block.
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(MOD_ID, BLOCK));
        assertEquals(1.5F, block.m_155943_());
        assertEquals(6.0F, block.m_7325_());
        // The item registry holds a BlockItem under the same name as the block.
        BlockItem blockItem = (BlockItem) ForgeRegistries.ITEMS.getValue(new ResourceLocation(MOD_ID, BLOCK));
        assertSame(block, blockItem.m_40614_());
        // The gem's m_41459_ is expected to be 64.
        Item gem = ForgeRegistries.ITEMS.getValue(new ResourceLocation(MOD_ID, ITEM));
        assertEquals(64, gem.m_41459_());
        // The registered sound event's m_11660_ must return the very location it is registered
        // under.
        assertEquals(new ResourceLocation(MOD_ID, SOUND),
                ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(MOD_ID, SOUND)).m_11660_());

        // Each tab event is expected to gather exactly one entry: the block item under f_256788_
        // and the gem under f_256968_.
        BuildCreativeModeTabContentsEvent building = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256788_);
        BuildCreativeModeTabContentsEvent ingredients = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256968_);
        loader.postEvent(building);
        loader.postEvent(ingredients);
        assertEquals(List.of(blockItem), building.getEntries().stream().map(ItemStack::m_41720_).toList());
        assertEquals(List.of(gem), ingredients.getEntries().stream().map(ItemStack::m_41720_).toList());

        // Constructing the same mod again in this game is refused.
        LoadingFailedException again = assertThrows(LoadingFailedException.class,
                () -> ModLoader.load(mods, getClass().getClassLoader()));
        // The loader surfaces the adapter's refusal as a LoadingFailedException whose message
        // carries the adapter's text.
        assertTrue(again.getMessage().contains("Simple content of demo is already registered"), again.getMessage());
    }

    @Test
    void editedPlanForeignPlanAndCallsOutsideTheConstructorAreRefused() throws Exception {
        // content.json lost its sound after conversion, so the bindings no longer match the plan.
        Path converted = converted();
        // Rebuilds the converted jar with only content.json changed, so any refusal comes from the
        // plan no longer matching the bindings.
        Map<String, byte[]> entries = LegacyModJars.read(converted);
        JsonObject plan = JsonParser.parseString(new String(entries.get(PLAN), StandardCharsets.UTF_8)).getAsJsonObject();
        // Replaces the sounds array with an empty one.
        plan.add("sounds", new JsonArray());
        entries.put(PLAN, plan.toString().getBytes(StandardCharsets.UTF_8));
        Path edited = LegacyModJars.write(dir.resolve("edited.jar"), entries);
        LoadingFailedException refused = assertThrows(LoadingFailedException.class,
                () -> ModLoader.load(mods(edited), getClass().getClassLoader()));
        // The refusal is reported as UNSUPPORTED, naming the mismatch between the bindings and the
        // plan's implemented adapters.
        assertTrue(refused.getMessage().contains("Converted mod demo refused: UNSUPPORTED: "
                + "Bindings do not cover exactly the plan's implemented adapters"), refused.getMessage());

        // A URLClassLoader over the converted jar, with the test loader as parent, lets register
        // find the plan resource without ModLoader.
        ClassLoader loader = new URLClassLoader(new URL[] {converted.toUri().toURL()}, getClass().getClassLoader());
        // A plan path under another mod id is refused before any constructor check.
        assertThrows(UnsupportedCompatibilityException.class,
                () -> SimpleContentAdapter.register(MOD_ID, loader, "META-INF/raltelor/other/content.json"));
        // The correct plan path still fails with IllegalStateException, because no converted mod
        // constructor is running.
        IllegalStateException outside = assertThrows(IllegalStateException.class,
                () -> SimpleContentAdapter.register(MOD_ID, loader, PLAN));
        assertTrue(outside.getMessage().contains("matching converted mod constructor context"));
    }

    /** The legacy demo mod converted as the engine converts it. */
    private Path converted() throws Exception {
        // Writes LegacyModJars.simpleContent entries to a new uniquely named temporary jar.
        Path input = LegacyModJars.write(Files.createTempFile(dir, "legacy", ".jar"), LegacyModJars.simpleContent());
        Path output = dir.resolve("converted-" + input.getFileName());
        SimpleContentConverter converter = new SimpleContentConverter();
        // Try-with-resources closes the PreparedConversion after publishing, and the report
        // becomes the failure message if nothing was converted.
        try (SimpleContentConverter.PreparedConversion prepared =
                     converter.prepare(input, output, EmbeddedSimpleContentData.load())) {
            assertTrue(converter.publish(prepared).converted(), prepared.report().toString());
        }
        return output;
    }

    /** A fresh game's mods directory holding the runtime jar and the given converted jar. */
    private Path mods(Path convertedJar) throws IOException {
        // Each call makes a new game directory, so the repeated load in the first test reuses the
        // same mods folder on purpose.
        Path mods = Files.createDirectories(Files.createTempDirectory(dir, "game").resolve("mods"));
        // TreeMap keeps the jar's entry names sorted.
        Map<String, byte[]> runtime = new TreeMap<>();
        ClassLoader own = getClass().getClassLoader();
        String entry = RalteLorRuntime.class.getName().replace('.', '/') + ".class";
        // The runtime jar holds only mods.toml and the RalteLorRuntime class file, both copied
        // from the test classpath.
        for (String name : List.of("META-INF/mods.toml", entry)) {
            try (InputStream in = own.getResourceAsStream(name)) {
                runtime.put(name, in.readAllBytes());
            }
        }
        LegacyModJars.write(mods.resolve("raltelor_runtime.jar"), runtime);
        // The converted jar is installed as demo.jar next to raltelor_runtime.jar.
        Files.copy(convertedJar, mods.resolve("demo.jar"));
        return mods;
    }
}
