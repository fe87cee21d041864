// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player who is connected to the server.
 */
public interface Player extends CommandSender, OfflinePlayer {
    PlayerInventory getInventory();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);
}
