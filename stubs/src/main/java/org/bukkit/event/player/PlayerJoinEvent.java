// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player has joined the server.
 */
public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Takes no join message, unlike Bukkit.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
