package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Reads and writes economy.json; the other new data files are written through write as well.
 */
public class EconomyStorage {
    /**
     * Shared by every file written through write, so all of them are pretty-printed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;

    public EconomyStorage(Path file) {
        this.file = file;
    }

    public Path file() {
        return file;
    }

    /**
     * Returns null when the file is missing, or when it could not be read and was backed up.
     */
    public EconomyData load() {
        if (!Files.exists(file)) return null;
        try {
            // Gson returns null for an empty file, which callers see the same as a missing file.
            return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), EconomyData.class);
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(file, "economy data");
            SimpleEco.LOGGER.error("Failed to load economy data from {}. Starting empty. Backup: {}", file, backup, e);
            return null;
        }
    }

    /**
     * Returns false when the write failed; the old file is then left in place.
     */
    public boolean save(EconomyData data) {
        return write(file, data);
    }

    /**
     * Writes the value as pretty JSON to a sibling temp file and moves it over the file, so a
     * failed write leaves the old file intact.
     */
    static boolean write(Path file, Object value) {
        try {
            Files.createDirectories(file.getParent());
            // The temp file sits in the same folder, so the move never crosses file systems.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                // Any IOException from the atomic move, such as AtomicMoveNotSupportedException,
                // leads to a retry as a plain replacing move. If that also fails, the temp file
                // stays behind and false is returned.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            SimpleEco.LOGGER.error("Failed to save {}.", file, e);
            return false;
        }
    }
}
