// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.fml;

/** Per thread: the mod being constructed on it, and that mod's language extension. */
public class ModLoadingContext {
    private static final ThreadLocal<ModLoadingContext> CONTEXT = ThreadLocal.withInitial(ModLoadingContext::new);

    private ModContainer activeContainer;
    private Object languageExtension;

    public static ModLoadingContext get() {
        return CONTEXT.get();
    }

    public void setActiveContainer(ModContainer container) {
        activeContainer = container;
        languageExtension = container == null || container.contextExtension == null
                ? null : container.contextExtension.get();
    }

    /** Null outside a mod's construction. */
    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    @SuppressWarnings("unchecked")
    public <T> T extension() {
        return (T) languageExtension;
    }
}
