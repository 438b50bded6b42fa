package dev.raltelor.runtime.compat.registry;

import dev.raltelor.runtime.SimpleContentPlan;
import dev.raltelor.runtime.compat.AdapterBindings;
import dev.raltelor.runtime.compat.UnsupportedCompatibilityException;
import dev.raltelor.runtime.compat.client.CreativeTabAdapter;
import dev.raltelor.runtime.compat.event.ModEventBusAdapter;
import dev.raltelor.runtime.compat.world.BlockPropertiesAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Called by each converted mod's generated bootstrap constructor: registers the mod's verified
 * plan with native deferred registers on its own mod bus.
 */
public final class SimpleContentAdapter {
    /** Mod ids already registered. Forge constructs mods in parallel, so the set is concurrent. */
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private SimpleContentAdapter() {
    }

    public static void register(String modId, ClassLoader classLoader, String planResource) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(classLoader, "classLoader");
        // The bootstrap names its own mod's plan; any other resource is refused.
        if (!("META-INF/raltelor/" + modId + "/content.json").equals(planResource)) {
            throw new UnsupportedCompatibilityException("Plan resource is not the converted mod's own plan");
        }
        SimpleContentPlan plan;
        try (InputStream input = classLoader.getResourceAsStream(planResource)) {
            if (input == null) throw new UnsupportedCompatibilityException("Missing simple content plan; reconvert this mod");
            plan = SimpleContentPlan.read(input, modId);
            AdapterBindings.verify(classLoader, modId, plan);
        } catch (IOException exception) {
            // The bootstrap has no handler, so the reason travels in the unchecked message.
            throw new UncheckedIOException("Converted mod " + modId + " refused: " + exception.getMessage(), exception);
        }
        IEventBus bus = ModEventBusAdapter.requireContext(modId, plan.modVersion());
        // Claimed only inside the matching constructor context, before anything is registered.
        if (!REGISTERED.add(modId)) {
            throw new IllegalStateException("Simple content of " + modId + " is already registered");
        }
        DeferredRegister<Block> blocks = DeferredRegister.create(ForgeRegistries.BLOCKS, modId);
        DeferredRegister<Item> items = DeferredRegister.create(ForgeRegistries.ITEMS, modId);
        DeferredRegister<SoundEvent> sounds = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, modId);
        // Keyed by "<modId>:<name>", the form an item's block reference takes.
        Map<String, RegistryObject<Block>> blockObjects = new HashMap<>();
        for (SimpleContentPlan.BlockDefinition block : plan.blocks()) {
            blockObjects.put(modId + ":" + block.name(), blocks.register(block.name(),
                    () -> new Block(BlockPropertiesAdapter.create(block.properties()))));
        }
        Map<RegistryObject<Item>, String> tabs = new LinkedHashMap<>();
        for (SimpleContentPlan.ItemDefinition item : plan.items()) {
            RegistryObject<Block> block = blockObjects.get(item.block());
            // Blocks are filled before items, so a block item resolves its block inside the supplier.
            RegistryObject<Item> object = item.block() == null
                    ? items.register(item.name(), () -> new Item(ItemPropertiesAdapter.create(item.properties())))
                    : items.register(item.name(), () -> BlockItemAdapter.create(block.get(), item.properties()));
            if (item.properties().creativeTab() != null) tabs.put(object, item.properties().creativeTab());
        }
        for (SimpleContentPlan.SoundDefinition sound : plan.sounds()) {
            sounds.register(sound.name(), () -> SoundEventAdapter.create(sound.resourceLocation()));
        }
        // The tab adapter is bound only when some item names a tab.
        if (!tabs.isEmpty()) CreativeTabAdapter.attach(bus, tabs);
        blocks.register(bus);
        items.register(bus);
        sounds.register(bus);
    }
}
