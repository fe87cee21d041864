package tamir.simpleeco;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The HUD sidebar: the economy's name over the player's balance, bank balance and leaderboard rank.
 */
public final class SidebarManager {
    private static final String OBJECTIVE = "simpleeco";

    private SidebarManager() {
    }

    /**
     * Shows a fresh sidebar; a player who turned the HUD off gets none, and loses one still shown.
     */
    public static void update(Player player) {
        UUID id = player.getUniqueId();
        // Only an explicit false turns the HUD off; a missing entry means on. Keys are UUID
        // strings.
        if (Boolean.FALSE.equals(SimpleEco.DATA.hudEnabled.get(id.toString()))) {
            // Switches to the main board only when this plugin's objective is showing, so another
            // plugin's board stays.
            if (player.getScoreboard().getObjective(OBJECTIVE) != null) {
                player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
            return;
        }

        // A new board on every call means lines from the previous update never linger.
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = board.registerNewObjective(OBJECTIVE, "dummy", SimpleEco.DATA.economyName);
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // The sidebar lists higher scores first, so 3, 2, 1 keep balance, bank and rank in that
        // order.
        objective.getScore("Balance: " + SimpleEco.balanceText(id)).setScore(3);
        objective.getScore("Bank: " + SimpleEco.formatMoney(SimpleEco.stat(SimpleEco.DATA.bankBalances, id))).setScore(2);
        int rank = SimpleEco.rank(id);
        // A rank of 0 means unranked and shows as -.
        objective.getScore("Rank: " + (rank > 0 ? "#" + rank : "-")).setScore(1);
        player.setScoreboard(board);
    }
}
