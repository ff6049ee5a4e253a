// Stand-in for the host (Forge 47 event bus): a plain reflective bus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Posts events to matching subscriber methods in priority order. Forge's bus rejects a subscriber
 * method without exactly one parameter, but this stub checks no parameter count.
 */
public final class EventBus implements IEventBus {
    private record Listener(Object target, Method method, Class<?> eventType, EventPriority priority) {}

    private volatile List<Listener> listeners = List.of();

    @Override
    public synchronized void register(Object target) {
        final boolean isClass = target instanceof Class<?>;
        final Class<?> type = isClass ? (Class<?>) target : target.getClass();
        final List<Listener> next = new ArrayList<>(listeners);
        for (Method m : type.getMethods()) {
            final SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            m.setAccessible(true);
            next.add(new Listener(isClass ? null : target, m, m.getParameterTypes()[0], sub.priority()));
        }
        // A stable sort keeps registration order within one priority
        next.sort(Comparator.comparing(Listener::priority));
        listeners = List.copyOf(next);
    }

    @Override
    public void post(Event event) {
        for (Listener l : listeners) {
            if (!l.eventType().isInstance(event)) continue;
            try {
                l.method().invoke(l.target(), event);
            } catch (InvocationTargetException e) {
                final Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
