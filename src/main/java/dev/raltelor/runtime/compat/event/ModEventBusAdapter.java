/*
 * Returns the mod event bus only when the caller's mod ID and version both match the container
 * that is currently active; otherwise it throws before reaching the bus. Callers must therefore
 * run while the matching mod is being constructed.
 */
package dev.raltelor.runtime.compat.event;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Binds a reviewed converted mod to the active mod-loading context.
 * Callers must provide explicit construction identity; no mod ID is inferred.
 */
public final class ModEventBusAdapter {
    private ModEventBusAdapter() {
    }

    public static IEventBus requireContext(String modId, String modVersion) {
        // The ID must be a lowercase letter followed by 1 to 63 lowercase letters, digits or
        // underscores, so it is 2 to 64 characters long: "a" fails and "ab" passes.
        if (modId == null || !modId.matches("[a-z][a-z0-9_]{1,63}")
                || modVersion == null || modVersion.isBlank()) {
            throw new IllegalArgumentException("Mod event bus adapter requires explicit mod identity and version");
        }
        ModContainer active = ModLoadingContext.get().getActiveContainer();
        // The version is compared as an exact string, so "1.0" does not match an active "1.0.0".
        if (active == null || !modId.equals(active.getModId())
                || !modVersion.equals(active.getModInfo().getVersion().toString())) {
            throw new IllegalStateException("Adapter must execute in the matching converted mod constructor context");
        }
        return FMLJavaModLoadingContext.get().getModEventBus();
    }
}
