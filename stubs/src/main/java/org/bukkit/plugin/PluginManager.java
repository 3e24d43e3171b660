/* Stand-in for Bukkit's PluginManager: the loaded plugins by name, and the event handlers in priority order. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

    private record Handler(Class<?> type, EventHandler options, Listener listener, Method method) { }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Host: the server lists a loaded plugin. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /**
     * Ignores the plugin argument; Bukkit refuses a plugin that is not enabled.
     */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Scans public methods only; Bukkit also registers the listener class's non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler options = method.getAnnotation(EventHandler.class);
            if (options != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(method.getParameterTypes()[0], options, listener, method));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.options().priority()));
    }

    /** Runs the handlers for the event in priority order; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        List<Handler> current;
        synchronized (this) {
            current = List.copyOf(handlers);
        }
        for (Handler handler : current) {
            if (!handler.type().isInstance(event) || handler.options().ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                // A failing handler throws here and stops later handlers; Bukkit logs the failure
                // and goes on.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
