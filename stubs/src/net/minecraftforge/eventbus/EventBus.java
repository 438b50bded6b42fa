// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): built with the project for its own
// code and tests, never packed into the mod jar.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A plain synchronous bus: listeners run in priority order, then in the order they were added. */
public final class EventBus implements IEventBus {
    /** A null type means a lambda whose parameter type reflection cannot see. */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> consumer) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void register(Object target) {
        Objects.requireNonNull(target, "target");
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method method : owner.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, "
                        + "but requires " + parameters.length + " arguments. Event handler methods must require a single argument of type Event.");
            }
            Object receiver = statics ? null : target;
            add(new Listener(subscribe.priority(), subscribe.receiveCanceled(), parameters[0],
                    event -> invoke(method, receiver, event)));
            found++;
        }
        if (found == 0) {
            throw new IllegalArgumentException(owner + " has no @SubscribeEvent methods, but register was called anyway.");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        add(new Listener(EventPriority.NORMAL, false, declaredType(consumer), (Consumer<Event>) consumer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        add(new Listener(Objects.requireNonNull(priority), receiveCancelled, Objects.requireNonNull(eventType),
                (Consumer<Event>) Objects.requireNonNull(consumer)));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> current;
        synchronized (listeners) {
            current = List.copyOf(listeners);
        }
        for (Listener listener : current) {
            if (listener.type() != null && !listener.type().isInstance(event)
                    || event.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            deliver(listener, event);
        }
        return event.isCanceled();
    }

    private void add(Listener listener) {
        synchronized (listeners) {
            // After every listener of the same or a higher priority.
            int index = 0;
            while (index < listeners.size()
                    && listeners.get(index).priority().ordinal() <= listener.priority().ordinal()) {
                index++;
            }
            listeners.add(index, listener);
        }
    }

    private static void deliver(Listener listener, Event event) {
        if (listener.type() != null) {
            listener.consumer().accept(event);
            return;
        }
        try {
            listener.consumer().accept(event);
        } catch (ClassCastException e) {
            // The lambda's own cast of its argument failed: its frame is hidden, so the first
            // frame shown is this method's (or the lambda class's). The event is not one it takes.
            StackTraceElement[] trace = e.getStackTrace();
            String top = trace.length == 0 ? "" : trace[0].getClassName();
            if (!top.equals(EventBus.class.getName()) && !top.equals(listener.consumer().getClass().getName())) {
                throw e;
            }
        }
    }

    /** The event type of a Consumer class that names it; null for a lambda or method reference. */
    private static Class<?> declaredType(Consumer<?> consumer) {
        for (Class<?> type = consumer.getClass(); type != null; type = type.getSuperclass()) {
            for (Type implemented : type.getGenericInterfaces()) {
                if (implemented instanceof ParameterizedType parameterized && parameterized.getRawType() == Consumer.class
                        && parameterized.getActualTypeArguments()[0] instanceof Class<?> event) {
                    return event;
                }
            }
        }
        return null;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
