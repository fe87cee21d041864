/*
 * Reduces stored account balances, lifetime earn and spend totals and market counters into one
 * EconomySnapshot of wealth statistics and an inflation rating. The core snapshot method filters
 * accounts by exclusion, configured ignores and inactivity, sums wallet plus bank per account, and
 * sorts those totals. From them it derives the mean, median, an outlier-capped mean,
 * wealth-threshold shares and money flow since the previous auto-price totals. Smoothed values
 * carried in EconomyData are blended with the new figures, and the result is compared with the
 * configured target average to give an inflation ratio and label. Long arithmetic saturates at
 * Long.MAX_VALUE and clamps negatives to zero instead of throwing.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EconomyAnalyzer {

    private static final long DAY_MILLIS = 86_400_000L;

    /**
     * Wraps a bare balance map in a fresh EconomyData, so bank balances, activity times and
     * earn/spend history are all absent; no accounts are excluded and the clock is read now.
     */
    public static EconomySnapshot snapshot(Map<String, Long> balances, Map<String, Long> prices, EconomyBotConfig config) {
        EconomyData data = new EconomyData();
        if (balances != null) {
            data.balances.putAll(balances);
        }
        return snapshot(data, prices, config, Set.of(), System.currentTimeMillis());
    }

    public static EconomySnapshot snapshot(EconomyData data, Map<String, Long> prices, EconomyBotConfig config) {
        return snapshot(data, prices, config, Set.of(), System.currentTimeMillis());
    }

    /**
     * Core computation; the explicit exclusion set and time make results reproducible. Note that
     * fix() and fixNulls() are run on the caller's own config and data objects when they are
     * non-null.
     */
    static EconomySnapshot snapshot(EconomyData data, Map<String, Long> prices, EconomyBotConfig config,
                                    Set<String> excludedAccounts, long now) {
        EconomySnapshot snapshot = new EconomySnapshot();
        snapshot.timestampMillis = now;
        if (prices != null) snapshot.pricesBefore.putAll(prices);

        EconomyBotConfig safeConfig = config == null ? new EconomyBotConfig() : config;
        safeConfig.fix();

        EconomyData safeData = data == null ? new EconomyData() : data;
        safeData.fixNulls();
        Set<String> excluded = normalized(excludedAccounts);
        Set<String> activeIds = new LinkedHashSet<>();
        List<Long> values = new ArrayList<>();
        // Math.min keeps the cutoff at or above zero, e.g. 30 days is 2,592,000,000 ms subtracted
        // from now.
        long activeCutoff = now - Math.min(now, safeConfig.activePlayerDays * DAY_MILLIS);

        for (Map.Entry<String, Long> entry : safeData.balances.entrySet()) {
            String accountId = entry.getKey();
            // Excluded accounts and inactive accounts are counted separately and neither
            // contributes to any statistic below.
            if (accountId == null || ignored(accountId, safeData, safeConfig, excluded)) {
                snapshot.excludedPlayerCount++;
                continue;
            }
            Long lastSeen = safeData.lastSeen.get(accountId);
            // A missing or non-positive last-seen time counts as active, so accounts with no
            // activity record are never dropped here.
            if (safeConfig.ignoreInactivePlayers && lastSeen != null && lastSeen > 0L && lastSeen < activeCutoff) {
                snapshot.inactivePlayerCount++;
                continue;
            }
            // Negative or null wallet and bank amounts count as zero, and their sum saturates
            // instead of wrapping.
            long wallet = nonNegative(entry.getValue());
            long bank = nonNegative(safeData.bankBalances.get(accountId));
            long balance = safeAdd(wallet, bank);
            values.add(balance);
            activeIds.add(accountId);
            snapshot.totalMoney = safeAdd(snapshot.totalMoney, balance);
        }

        snapshot.playerCount = values.size();
        // Sorting is required by median and percentile, which index into the list by rank.
        Collections.sort(values);
        // With no counted accounts, every balance statistic falls back to the starting money.
        if (values.isEmpty()) {
            long startingBalance = Math.max(0L, SimpleEco.START_MONEY);
            snapshot.averageBalance = startingBalance;
            snapshot.medianBalance = startingBalance;
            snapshot.robustAverageBalance = startingBalance;
        } else {
            snapshot.averageBalance = average(values, Long.MAX_VALUE);
            snapshot.medianBalance = median(values);
            // Example: totals 10, 20, 30, 40, 1000 with percentile 0.8 give index floor(0.8 * 4) =
            // 3, a cap of 40, and a robust average of (10+20+30+40+40)/5 = 28.
            long outlierCap = percentile(values, safeConfig.averageOutlierPercentile);
            snapshot.robustAverageBalance = average(values, outlierCap);
        }

        // The first stored high-wealth range doubles as the wealthy threshold; with no ranges the
        // target average (at least 1) is used.
        long wealthyThreshold = safeConfig.highWealthRanges.isEmpty()
                ? Math.max(1L, safeConfig.targetAverageBalance) : safeConfig.highWealthRanges.get(0);
        for (long value : values) {
            if (value >= wealthyThreshold) snapshot.wealthyPlayerCount++;
        }
        // Stored as a fraction between 0 and 1, not a percentage.
        snapshot.wealthyPlayerPercentage = values.isEmpty() ? 0.0 : (double) snapshot.wealthyPlayerCount / values.size();

        double weightedHighWealthShares = 0.0;
        double highWealthWeights = 0.0;
        int rangeIndex = 0;
        // Each range's share is weighted by its 1-based position, so later ranges count more:
        // shares 0.5 and 0.1 give (0.5*1 + 0.1*2) / 3 ≈ 0.233.
        for (long threshold : safeConfig.highWealthRanges) {
            int count = 0;
            for (long value : values) if (value >= threshold) count++;
            snapshot.highWealthPlayerCounts.put(threshold, count);
            rangeIndex++;
            double weight = rangeIndex;
            double share = values.isEmpty() ? 0.0 : (double) count / values.size();
            weightedHighWealthShares += share * weight;
            highWealthWeights += weight;
        }
        snapshot.highWealthScore = highWealthWeights <= 0.0 ? 0.0 : weightedHighWealthShares / highWealthWeights;

        // Only counted accounts contribute, so excluded and inactive players do not affect money
        // flow.
        long cumulativeEarned = sumForAccounts(safeData.totalEarned, activeIds);
        long cumulativeSpent = sumForAccounts(safeData.totalSpent, activeIds);
        snapshot.activeCumulativeEarned = cumulativeEarned;
        snapshot.activeCumulativeSpent = cumulativeSpent;
        // Flow is the growth of the totals since the last auto-price baseline; before a baseline
        // exists the entering and removed fields are left untouched, and a drop in totals reads as
        // zero.
        if (safeData.autoPriceStatsInitialized) {
            snapshot.moneyEntering = nonNegativeDifference(cumulativeEarned, safeData.previousAutoPriceTotalEarned);
            snapshot.moneyRemoved = nonNegativeDifference(cumulativeSpent, safeData.previousAutoPriceTotalSpent);
        }
        snapshot.netMoneyFlow = snapshot.moneyEntering - snapshot.moneyRemoved;

        // Flow is measured against whichever is larger, actual total money or target average times
        // player count (at least one player).
        double flowDenominator = Math.max(1.0, Math.max(snapshot.totalMoney,
                (double) safeConfig.targetAverageBalance * Math.max(1, snapshot.playerCount)));
        double periodScale = 1.0;
        // Scales flow to one configured update interval: an interval of 10 minutes with 20 minutes
        // elapsed gives 600,000 / 1,200,000 = 0.5, limited to the range 0.25 to 4.
        if (safeData.lastAutoPriceAdjustmentMillis > 0L && now > safeData.lastAutoPriceAdjustmentMillis) {
            double expectedPeriod = safeConfig.updateIntervalMinutes * 60_000.0;
            double elapsed = now - safeData.lastAutoPriceAdjustmentMillis;
            periodScale = clamp(expectedPeriod / elapsed, 0.25, 4.0);
        }
        snapshot.netMoneyFlowRatio = clamp((snapshot.netMoneyFlow / flowDenominator) * periodScale, -1.0, 1.0);

        // Exponential smoothing: previous 1000, current 2000 and alpha 0.25 give 1000*0.75 +
        // 2000*0.25 = 1250.
        double alpha = safeConfig.statisticsSmoothingFactor;
        if (safeData.autoPriceStatsInitialized) {
            snapshot.smoothedMedianBalance = smoothLong(safeData.smoothedAutoPriceMedianBalance, snapshot.medianBalance, alpha);
            snapshot.smoothedAverageBalance = smoothLong(safeData.smoothedAutoPriceAverageBalance, snapshot.averageBalance, alpha);
            snapshot.smoothedRobustAverageBalance = smoothLong(safeData.smoothedAutoPriceRobustAverageBalance, snapshot.robustAverageBalance, alpha);
            snapshot.smoothedWealthyPlayerPercentage = smooth(safeData.smoothedAutoPriceWealthyPercentage, snapshot.wealthyPlayerPercentage, alpha);
            snapshot.smoothedHighWealthScore = smooth(safeData.smoothedAutoPriceHighWealthScore, snapshot.highWealthScore, alpha);
            snapshot.smoothedNetMoneyFlowRatio = smooth(safeData.smoothedAutoPriceNetFlowRatio, snapshot.netMoneyFlowRatio, alpha);
        } else {
            // Without stored history the raw values seed the smoothed ones, and flow is taken as
            // neutral.
            snapshot.smoothedMedianBalance = snapshot.medianBalance;
            snapshot.smoothedAverageBalance = snapshot.averageBalance;
            snapshot.smoothedRobustAverageBalance = snapshot.robustAverageBalance;
            snapshot.smoothedWealthyPlayerPercentage = snapshot.wealthyPlayerPercentage;
            snapshot.smoothedHighWealthScore = snapshot.highWealthScore;
            snapshot.smoothedNetMoneyFlowRatio = 0.0;
        }

        snapshot.itemSupply.putAll(validMarketCounts(safeData.marketItemsSoldSinceRebalance));
        snapshot.itemDemand.putAll(validMarketCounts(safeData.marketItemsBoughtSinceRebalance));

        double effective = effectiveWealth(snapshot, safeConfig);
        // Dividing by at least 1 avoids division by zero for a zero or negative target.
        snapshot.inflationRatio = Math.max(0.0, effective / Math.max(1L, safeConfig.targetAverageBalance));
        snapshot.inflationLevel = inflationLevel(snapshot.inflationRatio);
        return snapshot;
    }

    /**
     * Blends 70% median, 20% robust average and 10% plain average, the last capped at the larger
     * of the target and three times the robust average. Example: median 100k, robust 120k, average
     * 1M and target 100k give a cap of 360k and 70k + 24k + 36k = 130k.
     */
    static double effectiveWealth(EconomySnapshot snapshot, EconomyBotConfig config) {
        if (snapshot == null) return 0.0;
        long reference = Math.max(1L, config == null ? 100_000L : config.targetAverageBalance);
        double averageCap = Math.max(reference, snapshot.smoothedRobustAverageBalance * 3.0);
        double cappedAverage = Math.min(snapshot.smoothedAverageBalance, averageCap);
        return snapshot.smoothedMedianBalance * 0.70
                + snapshot.smoothedRobustAverageBalance * 0.20
                + cappedAverage * 0.10;
    }

    /**
     * Checks run top-down, so 1.15 is RISING, 0.85 is LOW, anything strictly between them is
     * NORMAL, and NaN fails every test and also lands on NORMAL.
     */
    public static String inflationLevel(double ratio) {
        if (ratio >= 5.00) return "EXTREME";
        if (ratio >= 2.00) return "HIGH";
        if (ratio >= 1.15) return "RISING";
        if (ratio <= 0.50) return "VERY_LOW";
        if (ratio <= 0.85) return "LOW";
        return "NORMAL";
    }

    /**
     * Matches on the lowercased account id, or on the trimmed lowercased player name when one is
     * known, against both the pre-normalized exclusion set and the configured ignore list. The id
     * itself is not trimmed, and an empty name never matches.
     */
    private static boolean ignored(String accountId, EconomyData data, EconomyBotConfig config, Set<String> excluded) {
        String id = accountId.toLowerCase(Locale.ROOT);
        String name = data.playerNames.getOrDefault(accountId, "").trim().toLowerCase(Locale.ROOT);
        if (excluded.contains(id) || (!name.isEmpty() && excluded.contains(name))) return true;
        for (String configured : config.ignoredPlayers) {
            if (configured == null) continue;
            String value = configured.trim().toLowerCase(Locale.ROOT);
            if (value.equals(id) || (!name.isEmpty() && value.equals(name))) return true;
        }
        return false;
    }

    /**
     * Returns a new set with null and blank entries dropped and the rest trimmed and lowercased;
     * null input yields an empty set.
     */
    private static Set<String> normalized(Set<String> values) {
        Set<String> normalized = new HashSet<>();
        if (values == null) return normalized;
        for (String value : values) {
            if (value != null && !value.isBlank()) normalized.add(value.trim().toLowerCase(Locale.ROOT));
        }
        return normalized;
    }

    /**
     * Drops entries with a null key or a null, zero or negative count, keeping insertion order.
     */
    private static Map<String, Long> validMarketCounts(Map<String, Long> counts) {
        Map<String, Long> valid = new LinkedHashMap<>();
        if (counts == null) return valid;
        for (Map.Entry<String, Long> entry : counts.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0L) continue;
            valid.put(entry.getKey(), entry.getValue());
        }
        return valid;
    }

    /**
     * Summing in double avoids long overflow; passing Long.MAX_VALUE as the cap leaves values
     * uncapped.
     */
    private static long average(List<Long> sortedValues, long cap) {
        if (sortedValues.isEmpty()) return 0L;
        double total = 0.0;
        for (long value : sortedValues) total += Math.min(value, cap);
        return finiteLong(total / sortedValues.size());
    }

    private static long median(List<Long> sortedValues) {
        if (sortedValues.isEmpty()) return 0L;
        int middle = sortedValues.size() / 2;
        if ((sortedValues.size() & 1) == 1) return sortedValues.get(middle);
        // Halving each middle value before adding keeps the sum from overflowing: 10 and 21 give 5
        // + 10.5 = 15.5, rounded to 16.
        return finiteLong((sortedValues.get(middle - 1) / 2.0) + (sortedValues.get(middle) / 2.0));
    }

    /**
     * Nearest-lower rank: the fraction is clamped to 0..1 and scaled to the last index, then
     * floored.
     */
    private static long percentile(List<Long> sortedValues, double percentile) {
        if (sortedValues.isEmpty()) return 0L;
        int index = (int) Math.floor(clamp(percentile, 0.0, 1.0) * (sortedValues.size() - 1));
        return sortedValues.get(Math.max(0, Math.min(sortedValues.size() - 1, index)));
    }

    /**
     * Accounts missing from the map add zero, and the total saturates at Long.MAX_VALUE.
     */
    private static long sumForAccounts(Map<String, Long> values, Set<String> accountIds) {
        long total = 0L;
        if (values == null) return total;
        for (String accountId : accountIds) total = safeAdd(total, nonNegative(values.get(accountId)));
        return total;
    }

    private static long smoothLong(long previous, long current, double alpha) {
        return finiteLong(smooth(previous, current, alpha));
    }

    private static double smooth(double previous, double current, double alpha) {
        double result = previous * (1.0 - alpha) + current * alpha;
        return Double.isFinite(result) ? result : current;
    }

    private static long nonNegative(Long value) {
        return value == null ? 0L : Math.max(0L, value);
    }

    private static long nonNegativeDifference(long current, long previous) {
        return current <= previous ? 0L : current - previous;
    }

    /**
     * Callers pass non-negative operands, for which this check detects overflow and returns
     * Long.MAX_VALUE instead.
     */
    private static long safeAdd(long left, long right) {
        if (right > Long.MAX_VALUE - left) return Long.MAX_VALUE;
        return left + right;
    }

    /**
     * NaN, infinities and values at or above Long.MAX_VALUE map to Long.MAX_VALUE; zero and
     * negatives map to 0; the rest are rounded.
     */
    private static long finiteLong(double value) {
        if (!Double.isFinite(value) || value >= Long.MAX_VALUE) return Long.MAX_VALUE;
        if (value <= 0.0) return 0L;
        return Math.round(value);
    }

    /**
     * Any non-finite input, including positive infinity and NaN, returns the lower bound, so a NaN
     * flow ratio becomes -1.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
