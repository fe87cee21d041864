// Stand-in for a Paper server (the host of the Bukkit API stand-in), written for Simple Eco; not a real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * A server in one process: it loads the plugin that plugin.yml names, lets players join and quit,
 * and advances ticks on request.
 */
public class StandInServer implements Server {
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Scoreboard mainScoreboard = new StandInScoreboard();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager() {
        @Override
        public Scoreboard getMainScoreboard() {
            return mainScoreboard;
        }

        @Override
        public Scoreboard getNewScoreboard() {
            return new StandInScoreboard();
        }
    };

    /**
     * Starts the server and makes it the one that Bukkit answers for.
     */
    public StandInServer() {
        Bukkit.setServer(this);
    }

    /**
     * Loads the main class that plugin.yml on the class path names, gives it the data folder and
     * enables it.
     */
    public Plugin enablePlugin(File dataFolder) throws IOException, ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(mainClass()).getDeclaredConstructor().newInstance();
        plugin.init(dataFolder);
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugin(Plugin plugin) {
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /**
     * The player with this name comes online, created on the first join, and the join event is
     * fired.
     */
    public StandInPlayer join(String name) {
        StandInPlayer player = known(name);
        if (player == null) {
            player = new StandInPlayer(name, offlineId(name), mainScoreboard);
            players.put(player.getUniqueId(), player);
        }
        player.setOnline(true);
        System.out.println("[server] " + name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        System.out.println("[server] " + player.getName() + " left the game");
    }

    public void tick(int ticks) {
        // Runs the ticks back to back with no wait, so five minutes of ticks pass at once, unlike
        // a server, which runs 20 ticks a second.
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (StandInPlayer player : players.values()) if (player.isOnline()) online.add(player);
        return online;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = known(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = known(name);
        return player != null ? player : new StandInPlayer(name, offlineId(name), mainScoreboard);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null ? player : new StandInPlayer(null, id, mainScoreboard);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    private StandInPlayer known(String name) {
        for (StandInPlayer player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Ids as an offline-mode server makes them, from the name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String mainClass() throws IOException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("plugin.yml");
        if (in == null) throw new IOException("No plugin.yml on the class path");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Finds the first line that starts with main: as plain text and does not parse
                // YAML, so a quoted or indented main value is not read the way a server reading
                // plugin.yml as YAML would read it.
                if (line.startsWith("main:")) return line.substring("main:".length()).trim();
            }
        }
        throw new IOException("plugin.yml names no main class");
    }
}
