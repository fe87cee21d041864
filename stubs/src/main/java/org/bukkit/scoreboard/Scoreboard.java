// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.scoreboard;

import java.util.Set;

/**
 * A set of objectives, at most one in each display slot.
 */
public interface Scoreboard {
    /** Throws IllegalArgumentException when an objective of that name exists. */
    Objective registerNewObjective(String name, String criteria, String displayName);

    /** The objective of that name, or null. */
    Objective getObjective(String name);

    /** The objective shown in the slot, or null. */
    Objective getObjective(DisplaySlot slot);

    /** Every entry that has a score in any objective. */
    Set<String> getEntries();
}
