// Stand-in for a Paper server (the host of the Bukkit API stand-in), written for Simple Eco; not a real server.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Calls the @EventHandler methods of registered listeners whose parameter takes the event.
 */
public class StandInPluginManager implements PluginManager {
    private record Registration(Listener listener, Plugin plugin) {}

    private final List<Registration> registrations = new ArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        registrations.add(new Registration(listener, plugin));
    }

    void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    /**
     * A handler that throws is reported and the event goes on to the others, as a server does.
     */
    @Override
    public void callEvent(Event event) {
        for (Registration registration : List.copyOf(registrations)) {
            // Public methods only, in no order, where a server also finds non-public handlers and
            // runs them by priority.
            for (Method method : registration.listener().getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1) continue;
                if (!method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(registration.listener(), event);
                } catch (InvocationTargetException e) {
                    System.err.println("[server] Could not pass " + event.getClass().getSimpleName() + " to " + method);
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
