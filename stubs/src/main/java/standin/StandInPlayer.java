// Stand-in for a Paper server (the host of the Bukkit API stand-in), written for Simple Eco; not a real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player of the stand-in server; the messages it is sent are kept and printed.
 */
public class StandInPlayer implements Player {
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new StandInInventory();
    private final List<String> messages = new ArrayList<>();
    private Scoreboard scoreboard;
    private boolean online;
    private boolean playedBefore;
    private boolean op;

    StandInPlayer(String name, UUID id, Scoreboard scoreboard) {
        this.name = name;
        this.id = id;
        this.scoreboard = scoreboard;
    }

    void setOnline(boolean online) {
        this.online = online;
        // Marks the player as played before from the first join on, so hasPlayedBefore is already
        // true during the first PlayerJoinEvent, unlike a real server, where it stays false for
        // that first session.
        if (online) playedBefore = true;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message.replaceAll("§.", ""));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }
}
