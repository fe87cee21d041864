package tamir.simpleeco;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Keeps a copy of a data file that could not be read before it is replaced by defaults.
 */
public final class FileRecovery {
    /**
     * Down to milliseconds, so two backups made in the same second get different names.
     * BackupManager folder names use it too.
     */
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private FileRecovery() {
    }

    /**
     * Copies the file beside itself under a name with a timestamp and returns the copy; null when
     * there was nothing to copy or the copy failed.
     */
    public static Path backupCorrupt(Path file, String label) {
        if (file == null || !Files.isRegularFile(file)) {
            SimpleEco.LOGGER.error("No unreadable {} file to back up at {}.", label, file);
            return null;
        }
        // The copy keeps the original name as its prefix, e.g. config.json.corrupt- followed by
        // the timestamp. It is a copy, not a move, because callers then write defaults over the
        // original.
        Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + LocalDateTime.now().format(TIMESTAMP));
        try {
            // Without REPLACE_EXISTING this throws if a backup with that name already exists, and
            // null is returned.
            return Files.copy(file, backup);
        } catch (IOException e) {
            SimpleEco.LOGGER.error("Failed to back up the unreadable {} file {}.", label, file, e);
            return null;
        }
    }
}
