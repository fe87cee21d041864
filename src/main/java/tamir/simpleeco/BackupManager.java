package tamir.simpleeco;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Copies the plugin's data files into timestamped folders under the data folder's backups/.
 */
public final class BackupManager {
    private BackupManager() {
    }

    /**
     * Copies economy.json and prices.json, those that exist, into a new folder and returns it;
     * throws when a copy fails.
     */
    public static Path createSmartBalanceMigrationBackup() throws IOException {
        Path dataFolder = SimpleEco.configDir();
        // Named smart-balance-yyyyMMdd-HHmmss-SSS, so folders sort by time and two runs in
        // different milliseconds never share one.
        Path folder = dataFolder.resolve("backups").resolve("smart-balance-" + LocalDateTime.now().format(FileRecovery.TIMESTAMP));
        Files.createDirectories(folder);
        for (String name : new String[] {"economy.json", "prices.json"}) {
            Path source = dataFolder.resolve(name);
            // Without REPLACE_EXISTING the copy throws if the folder already holds that file, and
            // the exception reaches the caller.
            if (Files.exists(source)) Files.copy(source, folder.resolve(name));
        }
        return folder;
    }
}
