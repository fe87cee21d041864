/*
 * Keeps player-facing texts in one static map that starts out holding the defaults, so get works
 * even before load. Load replaces the map from messages.json, tops up missing keys from the
 * defaults and writes the result back.
 */
package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Player-facing texts by key, stored in messages.json; keys missing from the file are filled from
 * the defaults and written back.
 */
public class EcoMessages {
    private static final Gson GSON = new Gson();
    private static final Type MESSAGE_MAP_TYPE = new TypeToken<LinkedHashMap<String, String>>() {}.getType();
    private static final Map<String, String> messages = defaults();

    public static void load(Path messagesFile) {
        // Emptied first so that keys from a previously loaded file do not outlive a reload.
        messages.clear();
        try {
            if (Files.exists(messagesFile)) {
                Map<String, String> loaded = GSON.fromJson(Files.readString(messagesFile, StandardCharsets.UTF_8), MESSAGE_MAP_TYPE);
                if (loaded != null) messages.putAll(loaded);
            }
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(messagesFile, "messages");
            SimpleEco.LOGGER.error("Failed to load {}. Using defaults. Backup: {}", messagesFile, backup, e);
            messages.clear();
        }
        // Values read from the file win. A key that is absent, or null in the file, gets its
        // default, so a file holding only {"prefix": "[Eco] "} keeps that prefix and gains the
        // other three keys.
        defaults().forEach(messages::putIfAbsent);
        EconomyStorage.write(messagesFile, messages);
    }

    /**
     * Returns the key itself when it has no text.
     */
    public static String get(String key) {
        return messages.getOrDefault(key, key);
    }

    /**
     * Built fresh on each call. Insertion order sets the key order written to the file.
     */
    private static Map<String, String> defaults() {
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("prefix", "§8[§aSimple Eco§8] §7");
        defaults.put("players_only", "Only players can use this command.");
        defaults.put("not_initialized", "Simple Eco is still starting. Try again in a moment.");
        defaults.put("feature_disabled", "That feature is disabled on this server.");
        return defaults;
    }
}
