// Stand-in for a Paper server (the host of the Bukkit API stand-in), written for Simple Eco; not a real server.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

/**
 * An objective of a stand-in scoreboard; an entry's score exists once it is set.
 */
public class StandInObjective implements Objective {
    final Map<String, Integer> scores = new LinkedHashMap<>();
    private final StandInScoreboard board;
    private final String name;
    private final String displayName;
    private DisplaySlot slot;

    StandInObjective(StandInScoreboard board, String name, String displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public DisplaySlot getDisplaySlot() {
        return slot;
    }

    @Override
    public void setDisplaySlot(DisplaySlot slot) {
        for (StandInObjective other : board.objectives.values()) if (other.slot == slot) other.slot = null;
        this.slot = slot;
    }

    @Override
    public Score getScore(String entry) {
        return new Score() {
            @Override
            public int getScore() {
                return scores.getOrDefault(entry, 0);
            }

            @Override
            public void setScore(int score) {
                scores.put(entry, score);
            }
        };
    }
}
