// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.fml.javafmlmod;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModInfo;

/** A javafml mod: constructs its @Mod class, then registers its event bus subscribers. */
public class FMLModContainer extends ModContainer {
    private final IEventBus eventBus = new EventBus();
    private final String className;
    private final ClassLoader loader;
    private final Map<String, Mod.EventBusSubscriber.Bus> subscribers;
    private Object modInstance;

    /** The subscribers map each class name to the bus its annotation names. */
    public FMLModContainer(IModInfo info, String className, ClassLoader loader,
            Map<String, Mod.EventBusSubscriber.Bus> subscribers) {
        super(info);
        this.className = className;
        this.loader = loader;
        this.subscribers = new LinkedHashMap<>(subscribers);
        this.contextExtension = () -> new FMLJavaModLoadingContext(this);
    }

    /** Runs with this mod as the thread's active container, as its constructor expects. */
    public void constructMod() throws ReflectiveOperationException {
        ModLoadingContext context = ModLoadingContext.get();
        context.setActiveContainer(this);
        try {
            modInstance = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Mod.EventBusSubscriber.Bus> subscriber : subscribers.entrySet()) {
                subscriber.getValue().bus().get().register(Class.forName(subscriber.getKey(), true, loader));
            }
        } finally {
            context.setActiveContainer(null);
        }
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    @Override
    public Object getMod() {
        return modInstance;
    }
}
