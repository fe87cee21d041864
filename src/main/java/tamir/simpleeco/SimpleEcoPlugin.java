package tamir.simpleeco;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin class the server enables; it hands the data folder, player joins and quits, and every
 * server tick to SimpleEco.
 */
public class SimpleEcoPlugin extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        // Init runs before listeners and the timer are registered, so no join or tick reaches
        // SimpleEco before its data is loaded.
        SimpleEco.init(getDataFolder().toPath());
        Bukkit.getPluginManager().registerEvents(this, this);
        // Every tick, starting one tick after enable. SimpleEco counts these ticks for the HUD
        // refresh and autosave.
        Bukkit.getScheduler().runTaskTimer(this, SimpleEco::serverTick, 1L, 1L);
    }

    @Override
    public void onDisable() {
        SimpleEco.shutdown();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        SimpleEco.recordPlayer(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        SimpleEco.recordDisconnect(event.getPlayer());
    }
}
