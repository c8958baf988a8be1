// Stand-in for Forge's event bus implementation; not the real class. Listeners are kept in
// registration order and run by priority; a canceled event skips listeners that do not receive
// canceled events.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Object owner,
                            Consumer<Event> call) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byType = new ConcurrentHashMap<>();

    /**
     * Registering the same target twice adds its listeners twice in this stub, so each post runs
     * them twice; Forge's bus ignores a second register call for a target it already holds.
     */
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method
                        + " must take exactly one Event argument");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Listener(params[0], sub.priority(), sub.receiveCanceled(), target, event -> {
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException r) throw r;
                    if (cause instanceof Error err) throw err;
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Cannot find the event type of listener " + consumer);
        }
        addTyped(priority, receiveCanceled, type, consumer);
    }

    @SuppressWarnings("unchecked")
    private void addTyped(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<?> consumer) {
        Consumer<Event> call = (Consumer<Event>) consumer;
        add(new Listener(type, priority, receiveCanceled, consumer, call));
    }

    private void add(Listener listener) {
        listeners.add(listener);
        byType.clear();
    }

    @Override
    public boolean post(Event event) {
        List<Listener> hit = byType.computeIfAbsent(event.getClass(), type -> {
            List<Listener> list = new ArrayList<>();
            for (Listener l : listeners) if (l.type.isAssignableFrom(type)) list.add(l);
            list.sort(Comparator.comparing(Listener::priority));
            return list;
        });
        for (Listener l : hit) {
            if (!event.isCanceled() || l.receiveCanceled) l.call.accept(event);
        }
        return event.isCanceled();
    }
}
