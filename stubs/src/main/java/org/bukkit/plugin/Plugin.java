// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.plugin;

import java.io.File;

/**
 * A plugin the server loads, enables and disables.
 */
public interface Plugin {
    File getDataFolder();

    void onEnable();

    void onDisable();
}
