// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player is leaving the server.
 */
public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Takes no quit message, unlike Bukkit.
     */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
