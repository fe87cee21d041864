package tamir.simpleeco;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Enables the plugin on a fresh data folder through the stand-in server, as a server does, and
 * disables it after each test.
 */
abstract class PluginFixture {
    /**
     * A new folder per test, so no files carry over; restart reuses it.
     */
    @TempDir
    Path dataFolder;
    StandInServer server;
    Plugin plugin;

    @BeforeEach
    void enable() throws Exception {
        server = new StandInServer();
        plugin = server.enablePlugin(dataFolder.toFile());
    }

    @AfterEach
    void disable() {
        server.disablePlugin(plugin);
        // The listener is set through a static method, so it is cleared here to keep it from
        // reaching the next test.
        PriceManager.setChangeListener(null);
    }

    /** Disables the plugin and enables it again on the same data folder. */
    void restart() throws Exception {
        // Same folder, so the saved files are read back in.
        server.disablePlugin(plugin);
        plugin = server.enablePlugin(dataFolder.toFile());
    }

    String read(String file) throws IOException {
        return Files.readString(dataFolder.resolve(file));
    }

    void write(String file, String text) throws IOException {
        Files.writeString(dataFolder.resolve(file), text);
    }

    /** The console: a sender that is not a player. */
    static class Console implements CommandSender {
        final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            // The console counts as an operator.
            return true;
        }
    }
}
