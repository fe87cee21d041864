package tamir.simpleeco;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Holds the price tooltip settings from price-tooltips.json; loading fixes them and writes them
 * back.
 */
public class PriceTooltipManager {
    private static final Gson GSON = new Gson();
    /**
     * Never null. load always replaces it with a repaired instance.
     */
    private static Settings config = new Settings();

    public static class Settings {
        /**
         * A buy price is the sell price times this; it is never below 1.
         */
        public double buyPriceMultiplier = 1.5;

        void fix() {
            // Math.max(1.0, NaN) is NaN, so non-finite values must be reset to 1.5 before the
            // floor is applied.
            if (!Double.isFinite(buyPriceMultiplier)) buyPriceMultiplier = 1.5;
            buyPriceMultiplier = Math.max(1.0, buyPriceMultiplier);
        }
    }

    public static void load(Path file) {
        Settings loaded = null;
        try {
            // Gson returns null for an empty file. Both that case and a failed read end with new
            // defaults.
            if (Files.exists(file)) loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Settings.class);
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(file, "price tooltip");
            SimpleEco.LOGGER.error("Failed to load {}. Using defaults. Backup: {}", file, backup, e);
        }
        config = loaded == null ? new Settings() : loaded;
        config.fix();
        // Written back so the file always holds the repaired values.
        EconomyStorage.write(file, config);
    }

    public static Settings config() {
        return config;
    }
}
