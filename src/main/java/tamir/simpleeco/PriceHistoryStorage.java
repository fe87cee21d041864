/*
 * Holds the price snapshot history in one static list, loaded from a file whose path is remembered
 * for every later save. Save does nothing while that path is null, so adds made before load are
 * not persisted. Each add rewrites the whole file.
 */
package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The price bot's committed snapshots, oldest first, stored in economy-history.json.
 */
public class PriceHistoryStorage {
    private static final Gson GSON = new Gson();
    private static final Type SNAPSHOT_LIST_TYPE = new TypeToken<ArrayList<EconomySnapshot>>() {}.getType();
    private static final List<EconomySnapshot> history = new ArrayList<>();
    private static Path file;

    public static void load(Path historyFile) {
        file = historyFile;
        history.clear();
        try {
            if (Files.exists(file)) {
                List<EconomySnapshot> loaded = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), SNAPSHOT_LIST_TYPE);
                // Null entries in the JSON array are dropped, so the loaded list holds no nulls.
                if (loaded != null) for (EconomySnapshot snapshot : loaded) if (snapshot != null) history.add(snapshot);
            }
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(file, "price history");
            SimpleEco.LOGGER.error("Failed to load price history from {}. Starting empty. Backup: {}", file, backup, e);
            history.clear();
        }
        // Writing back at once replaces an unreadable file, already copied aside, with the cleaned
        // list.
        save();
    }

    public static void add(EconomySnapshot snapshot) {
        history.add(snapshot);
        save();
    }

    /**
     * At most limit snapshots, newest first.
     */
    public static List<EconomySnapshot> recent(int limit) {
        List<EconomySnapshot> recent = new ArrayList<>();
        // Walks back from the end, where the newest snapshot sits. With 5 stored and a limit of 3
        // it returns entries 4, 3 and 2; a limit of 0 or less returns an empty list.
        for (int i = history.size() - 1; i >= 0 && recent.size() < limit; i--) recent.add(history.get(i));
        return recent;
    }

    private static void save() {
        if (file != null) EconomyStorage.write(file, history);
    }
}
