// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/**
 * Registers listeners and hands events to them.
 */
public interface PluginManager {
    /** Every method of the listener marked @EventHandler receives the events its parameter takes. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
