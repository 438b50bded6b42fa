// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/** The javafml extension of the loading context: gives the constructing mod its own bus. */
public class FMLJavaModLoadingContext {
    private final FMLModContainer container;

    FMLJavaModLoadingContext(FMLModContainer container) {
        this.container = container;
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }

    /** Null outside a javafml mod's construction. */
    public static FMLJavaModLoadingContext get() {
        return ModLoadingContext.get().extension();
    }
}
