// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.scoreboard;

/**
 * A named, titled list of scores on a scoreboard.
 */
public interface Objective {
    String getName();

    String getDisplayName();

    DisplaySlot getDisplaySlot();

    /** Shows this objective in the slot, taking it from any other objective there. */
    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);
}
