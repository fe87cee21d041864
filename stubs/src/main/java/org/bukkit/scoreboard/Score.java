// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.scoreboard;

/**
 * One entry's score in one objective.
 */
public interface Score {
    int getScore();

    void setScore(int score);
}
