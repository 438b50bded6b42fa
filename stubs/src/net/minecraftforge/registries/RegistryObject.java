// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** Handle to a value that is filled in when its registry's RegisterEvent fires; equal by name. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private volatile T value;

    RegistryObject(ResourceLocation name) {
        this.name = name;
    }

    /** The registered value; throws before its registry was filled. */
    @Override
    public T get() {
        T current = value;
        Objects.requireNonNull(current, () -> "Registry Object not present: " + name);
        return current;
    }

    public ResourceLocation getId() {
        return name;
    }

    @SuppressWarnings("unchecked")
    void updateReference(Object registered) {
        this.value = (T) registered;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RegistryObject<?> object && object.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
