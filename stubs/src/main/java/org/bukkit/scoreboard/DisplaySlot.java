// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.scoreboard;

/**
 * Where an objective is shown to players.
 */
public enum DisplaySlot {
    /**
     * Sidebar only, where Bukkit has more slots.
     */
    SIDEBAR
}
