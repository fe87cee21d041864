// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * A running server: its players, plugins, scheduler and scoreboards.
 */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this id, or null. */
    Player getPlayer(UUID id);

    /** The online player with this whole name, ignoring case, or null. */
    Player getPlayerExact(String name);

    /** Never null: a player the server has not seen is returned with hasPlayedBefore false. */
    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ScoreboardManager getScoreboardManager();
}
