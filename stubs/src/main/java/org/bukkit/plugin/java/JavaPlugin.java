// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.plugin.Plugin;

/**
 * Base of a plugin's main class, the one named in its plugin.yml.
 */
public abstract class JavaPlugin implements Plugin {
    private File dataFolder;

    /**
     * The host's hook, called once after the class is loaded: sets the plugin's data folder.
     */
    public final void init(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
