/*
 * Keeps a lazily rebuilt list of accounts from SimpleEco.DATA.balances, sorted by balance, along
 * with the sum of their balances, for rank and top-N lookups. invalidate only raises a flag, and
 * the next call to any reading method rebuilds the list. Callers must therefore invalidate after
 * balances change, or reads return stale data. Every public method is static and synchronized on
 * the class, so a rebuild and a read never interleave.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;

public class LeaderboardCache {
    public record Entry(String uuid, String name, long balance, boolean online) {}

    private static final List<Entry> entries = new ArrayList<>();
    private static boolean dirty = true;
    private static long totalMoney;

    public static synchronized void invalidate() {
        dirty = true;
    }

    public static synchronized List<Entry> entries() {
        rebuildIfNeeded();
        return List.copyOf(entries);
    }

    /**
     * Ranks start at 1, so rank 1 reads index 0. Rank 0, a negative rank or a rank past the end
     * returns null.
     */
    public static synchronized Entry top(int rank) {
        rebuildIfNeeded();
        int index = rank - 1;
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    /**
     * Returns 0 for a null id or an id not in the list. Otherwise it returns the 1-based position,
     * found by a linear scan.
     */
    public static synchronized int rank(UUID uuid) {
        if (uuid == null) return 0;
        rebuildIfNeeded();
        String key = uuid.toString();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).uuid.equals(key)) return i + 1;
        }
        return 0;
    }

    public static synchronized long totalMoney() {
        rebuildIfNeeded();
        return totalMoney;
    }

    public static synchronized long averageBalance() {
        rebuildIfNeeded();
        return entries.isEmpty() ? 0 : Math.round((double) totalMoney / entries.size());
    }

    public static synchronized int playersTracked() {
        rebuildIfNeeded();
        return entries.size();
    }

    private static void rebuildIfNeeded() {
        if (!dirty) return;
        // The flag clears before the null check, so with no data loaded the list stays empty until
        // the next invalidate.
        dirty = false;
        entries.clear();
        totalMoney = 0;
        if (SimpleEco.DATA == null) return;
        SimpleEco.DATA.fixNulls();
        for (Map.Entry<String, Long> entry : SimpleEco.DATA.balances.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            long balance = entry.getValue();
            // A negative balance adds nothing to the total but keeps its real value in the entry,
            // so it still sorts below zero balances.
            totalMoney = StackValueCalculator.addNonNegative(totalMoney, Math.max(0, balance));
            boolean online = false;
            try {
                // A key that is not a valid UUID string is treated as offline instead of aborting
                // the rebuild.
                online = Bukkit.getPlayer(UUID.fromString(entry.getKey())) != null;
            } catch (IllegalArgumentException ignored) {}
            entries.add(new Entry(entry.getKey(), SimpleEco.nameFor(entry.getKey()), balance, online));
        }
        // Highest balance comes first, and equal balances fall back to a case-insensitive name
        // order.
        entries.sort(Comparator.comparingLong(Entry::balance).reversed()
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
    }
}
