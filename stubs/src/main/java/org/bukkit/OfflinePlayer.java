// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A player the server may or may not have seen, online or not.
 */
public interface OfflinePlayer {
    UUID getUniqueId();

    /** May be null for a player known only by id. */
    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();

    /** The online player, or null when offline. */
    Player getPlayer();

    boolean isOp();
}
