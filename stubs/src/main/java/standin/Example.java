// Stand-in for a Paper server (the host of the Bukkit API stand-in), written for Simple Eco; not a real server.
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Does the server's part once: enables the plugin on a data folder, lets the named players join,
 * runs five minutes of ticks, lets them quit and stops.
 * Arguments: [--data FOLDER] PLAYER...
 */
public final class Example {
    /** Five minutes at 20 ticks a second: the plugin's default autosave interval. */
    private static final int TICKS = 5 * 60 * 20;

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // One line a log record, as a server console shows them.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        List<String> names = new ArrayList<>(List.of(args));
        File dataFolder = new File("target/server/plugins/SimpleEco");
        if (names.size() >= 2 && names.get(0).equals("--data")) {
            dataFolder = new File(names.get(1));
            names = names.subList(2, names.size());
        }

        StandInServer server = new StandInServer();
        System.out.println("[server] Enabling the plugin with data folder " + dataFolder.getAbsolutePath());
        Plugin plugin = server.enablePlugin(dataFolder);
        List<StandInPlayer> players = new ArrayList<>();
        for (String name : names) players.add(server.join(name));
        System.out.println("[server] Running " + TICKS + " ticks");
        // All ticks run at once, not twenty a second as on a server.
        server.tick(TICKS);
        for (StandInPlayer player : players) server.quit(player);
        server.disablePlugin(plugin);
        System.out.println("[server] Stopped");
    }
}
