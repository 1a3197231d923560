// Stand-in for the Paper server: the plug-in manager (plug-in list and event dispatch by @EventHandler).
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Handlers are found by reflection: public or not, each method annotated {@code @EventHandler}
 * with one event parameter. An event reaches every handler whose parameter type it is an
 * instance of, lowest priority first and MONITOR last, in registration order within a priority.
 */
public final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority) {
    }

    private final Logger log;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(final Logger log) {
        this.log = Objects.requireNonNull(log, "log");
    }

    synchronized void addPlugin(final Plugin plugin) {
        plugins.add(plugin);
    }

    /** Lists another installed plug-in by name only; it does nothing else. */
    void addNamedPlugin(final String name) {
        addPlugin(new NamedPlugin(name));
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.toArray(Plugin[]::new);
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        final List<Handler> found = new ArrayList<>();
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (final Method method : type.getDeclaredMethods()) {
                final EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                found.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                        annotation.priority()));
            }
        }
        synchronized (this) {
            handlers.addAll(found);
            // A stable sort keeps registration order within one priority.
            handlers.sort(Comparator.comparing(Handler::priority));
        }
    }

    @Override
    public void callEvent(final Event event) {
        final List<Handler> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(handlers);
        }
        for (final Handler handler : snapshot) {
            if (!handler.eventType().isInstance(event) || !handler.plugin().isEnabled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (final InvocationTargetException failure) {
                // As on a real server a failing handler is logged and the others still run.
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getName(), failure.getCause());
            } catch (final IllegalAccessException failure) {
                log.log(Level.SEVERE, "Could not call " + handler.method(), failure);
            }
        }
    }

    /** An installed plug-in known only by its name. */
    private record NamedPlugin(String getName) implements Plugin {
        @Override
        public boolean isEnabled() {
            return true;
        }
    }
}
