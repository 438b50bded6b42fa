// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * Registers the @SubscribeEvent methods of the target: the static ones of a Class, or the
     * instance ones of an object.
     */
    void register(Object target);

    /** Adds a listener for the event type its parameter names. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer);

    /** Posts the event to every listener of its type; returns true if it ended cancelled. */
    boolean post(Event event);
}
