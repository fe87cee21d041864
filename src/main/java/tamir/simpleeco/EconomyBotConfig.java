/*
 * Holds the settings of an automatic price-adjusting economy bot and keeps them in a
 * pretty-printed JSON file through Gson. load reads the file, or falls back to defaults when it is
 * missing, parses to null or throws, and every path then runs fix and save, so the file is
 * rewritten in normalized form. fix clamps the numeric settings, replaces null collections,
 * normalizes wealth checkpoints and high-wealth ranges, inserts default item rules and upgrades
 * old default bounds. Item queries combine stored ItemRule entries with base prices and block
 * checks from PriceManager, while setMin and setMax store a rule on demand.
 */
package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EconomyBotConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean enabled = true;

    public int updateIntervalMinutes = 60;

    public long targetAverageBalance = 100_000;

    public double maxPriceChangePercentPerCycle = 10.0;

    public int minimumPlayersForUpdate = 3;

    public boolean useMedianBalance = true;

    public boolean ignoreInactivePlayers = true;

    /**
     * The alternate name lets Gson read a file keyed inactivePlayerDays into this field, while
     * saving always writes activePlayerDays.
     */
    @SerializedName(value = "activePlayerDays", alternate = "inactivePlayerDays")
    public int activePlayerDays = 30;

    public boolean excludeOperators = true;

    public boolean excludeLikelyNonPlayerAccounts = true;

    public boolean allowSellPriceChanges = true;

    public boolean allowBuyPriceChanges = true;

    public boolean logEveryUpdate = true;

    public boolean announcePriceChanges = true;

    public boolean allowZeroPrices = false;

    public boolean useSupplyDemand = false;
    public double supplyDemandStrength = 0.25;

    public double statisticsSmoothingFactor = 0.20;
    public double priceSmoothingFactor = 0.15;
    public double maximumIncreasePerCycle = 0.05;
    public double maximumDecreasePerCycle = 0.02;
    public double maximumSupplyAdjustment = 0.10;
    public double maximumPriceMultiplier = 20.0;
    public double averageOutlierPercentile = 0.90;
    public double wealthyPlayerBoost = 0.10;

    public double moneyFlowStrength = 0.10;

    public int fullConfidencePlayerCount = 100;

    public List<WealthCheckpoint> wealthCheckpoints = new ArrayList<>();
    public List<Long> highWealthRanges = new ArrayList<>();

    public Set<String> ignoredPlayers = new LinkedHashSet<>();

    public Set<String> frozenItems = new LinkedHashSet<>();

    public Set<String> blacklistedItems = new LinkedHashSet<>();

    public Map<String, ItemRule> itemRules = new LinkedHashMap<>();

    public static EconomyBotConfig load(Path file) {
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Gson returns null for an empty file, which skips this branch and ends in the
                // defaults below.
                EconomyBotConfig config = GSON.fromJson(json, EconomyBotConfig.class);
                if (config != null) {
                    config.fix();
                    // Saving right after fix writes back the clamped values and added default
                    // rules, and any keys absent from the file appear at their field defaults.
                    config.save(file);
                    return config;
                }
            }
        } catch (Exception exception) {
            // The unreadable file goes to FileRecovery before the defaults below are saved over
            // the same path.
            Path backup = FileRecovery.backupCorrupt(file, "economy bot config");
            System.out.println("[SimpleEco Bot] Failed to load config. Using defaults. Backup: " + backup);
            exception.printStackTrace();
        }

        EconomyBotConfig config = new EconomyBotConfig();
        config.fix();
        config.save(file);
        return config;
    }

    public void save(Path file) {
        try {
            Files.createDirectories(file.getParent());

            // Writing the JSON to a sibling .tmp file first means a failed write leaves the
            // existing config untouched until the move.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);

            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                // When the file system refuses an atomic move, a plain replacing move is tried,
                // and a failure there reaches the outer catch.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            System.out.println("[SimpleEco Bot] Failed to save config.");
            exception.printStackTrace();
        }
    }

    public void fix() {
        updateIntervalMinutes = Math.max(1, updateIntervalMinutes);
        targetAverageBalance = Math.max(1, targetAverageBalance);
        // NaN or an infinity becomes 10.0, and a finite value is clamped, so 250 becomes 100.0 and
        // 0 becomes 0.1.
        maxPriceChangePercentPerCycle = finiteClamp(maxPriceChangePercentPerCycle, 0.1, 100.0, 10.0);
        minimumPlayersForUpdate = Math.max(0, minimumPlayersForUpdate);
        activePlayerDays = Math.max(1, activePlayerDays);

        supplyDemandStrength = finiteClamp(supplyDemandStrength, 0.0, 1.0, 0.25);
        statisticsSmoothingFactor = finiteClamp(statisticsSmoothingFactor, 0.01, 1.0, 0.20);
        priceSmoothingFactor = finiteClamp(priceSmoothingFactor, 0.01, 1.0, 0.15);
        maximumIncreasePerCycle = finiteClamp(maximumIncreasePerCycle, 0.001, 1.0, 0.05);
        maximumDecreasePerCycle = finiteClamp(maximumDecreasePerCycle, 0.001, 1.0, 0.02);
        maximumSupplyAdjustment = finiteClamp(maximumSupplyAdjustment, 0.0, 0.5, 0.10);
        maximumPriceMultiplier = finiteClamp(maximumPriceMultiplier, 1.0, 1_000_000.0, 20.0);
        averageOutlierPercentile = finiteClamp(averageOutlierPercentile, 0.50, 1.0, 0.90);
        wealthyPlayerBoost = finiteClamp(wealthyPlayerBoost, 0.0, 1.0, 0.10);
        moneyFlowStrength = finiteClamp(moneyFlowStrength, 0.0, 1.0, 0.10);
        fullConfidencePlayerCount = Math.max(1, fullConfidencePlayerCount);

        // An explicit null in the JSON overwrites the initialized collection, so each one is
        // recreated before the helpers below iterate over it.
        if (wealthCheckpoints == null) wealthCheckpoints = new ArrayList<>();
        if (highWealthRanges == null) highWealthRanges = new ArrayList<>();
        if (ignoredPlayers == null) ignoredPlayers = new LinkedHashSet<>();
        if (frozenItems == null) frozenItems = new LinkedHashSet<>();
        if (blacklistedItems == null) blacklistedItems = new LinkedHashSet<>();
        if (itemRules == null) itemRules = new LinkedHashMap<>();

        fixWealthCheckpoints();
        fixHighWealthRanges();
        addDefaultRules();
        // Migration runs before the rules are fixed because fix would raise wheat's old minimum of
        // 1 to its base of 8, and the exact match on old bounds would then never succeed.
        migrateLegacyDefaultRules();

        for (ItemRule rule : itemRules.values()) {
            // Null map values are skipped and stay in the map.
            if (rule != null) rule.fix();
        }
    }

    private void addDefaultRules() {
        // putIfAbsent keeps a rule already read from the file, and the constructor's fix leaves
        // each default with its minimum equal to its base.
        itemRules.putIfAbsent("minecraft:diamond", new ItemRule(500, 500, 10000, "mining", true, 1.0));
        itemRules.putIfAbsent("minecraft:wheat", new ItemRule(8, 8, 160, "farming", true, 1.5));
        itemRules.putIfAbsent("minecraft:netherite_ingot", new ItemRule(5000, 5000, 100000, "rare", true, 0.4));
        // Elytra is added to frozenItems only when its rule is first created, so a later removal
        // from that set is not undone on the next load.
        boolean newElytraRule = !itemRules.containsKey("minecraft:elytra");
        itemRules.putIfAbsent("minecraft:elytra", new ItemRule(100000, 100000, 100000, "luxury", false, 0.0));
        if (newElytraRule) frozenItems.add("minecraft:elytra");
    }

    /**
     * Older SimpleEco config versions used different default bounds
     * for diamond, wheat, and netherite.
     */
    private void migrateLegacyDefaultRules() {
        migrateLegacyRule("minecraft:diamond", 500, 100, 5000, 500, 10000);
        migrateLegacyRule("minecraft:wheat", 8, 1, 25, 8, 160);
        migrateLegacyRule("minecraft:netherite_ingot", 5000, 2500, 20000, 5000, 100000);
    }

    private void migrateLegacyRule(String itemId, long base, long oldMin, long oldMax, long newMin, long newMax) {
        ItemRule rule = itemRules.get(itemId);
        if (rule == null) return;
        // Only a rule still holding all three old values is changed, so customised bounds stay,
        // while wheat at base 8, 1 to 25 becomes 8 to 160.
        if (rule.basePrice != base || rule.minimumPrice != oldMin || rule.maximumPrice != oldMax) return;
        rule.minimumPrice = newMin;
        rule.maximumPrice = newMax;
    }

    /**
     * Drops null entries, fixes the rest, uses four defaults when none remain, sorts by balance
     * and forces multipliers never to fall as balance rises.
     */
    private void fixWealthCheckpoints() {
        List<WealthCheckpoint> valid = new ArrayList<>();

        for (WealthCheckpoint checkpoint : wealthCheckpoints) {
            if (checkpoint == null) continue;
            checkpoint.fix();
            valid.add(checkpoint);
        }

        if (valid.isEmpty()) {
            valid.add(new WealthCheckpoint(100_000, 1.2));
            valid.add(new WealthCheckpoint(1_000_000, 2.0));
            valid.add(new WealthCheckpoint(10_000_000, 4.0));
            valid.add(new WealthCheckpoint(200_000_000, 6.5));
        }

        // List.sort is stable, so entries with equal balances keep their file order and the later
        // one wins in the merge below.
        valid.sort(Comparator.comparingLong(checkpoint -> checkpoint.medianBalance));

        List<WealthCheckpoint> normalized = new ArrayList<>();
        double previousMultiplier = 1.0;

        for (WealthCheckpoint checkpoint : valid) {
            // Zero balances sort first while previousMultiplier is still 1.0, so a zero-balance
            // checkpoint always ends at 1.0.
            if (checkpoint.medianBalance == 0) {
                checkpoint.targetMultiplier = 1.0;
            }

            // The running maximum lifts a lower multiplier, so (1000, 3.0) then (5000, 2.0)
            // becomes (5000, 3.0).
            checkpoint.targetMultiplier = Math.max(previousMultiplier, checkpoint.targetMultiplier);
            previousMultiplier = checkpoint.targetMultiplier;

            if (!normalized.isEmpty() && normalized.get(normalized.size() - 1).medianBalance == checkpoint.medianBalance) {
                // The replacing entry already carries the running maximum, so (1000, 2.0) then
                // (1000, 1.5) leaves one checkpoint at 2.0.
                normalized.set(normalized.size() - 1, checkpoint);
            } else {
                normalized.add(checkpoint);
            }
        }

        wealthCheckpoints = normalized;
    }

    /**
     * Leaves the list strictly ascending with unique positive values, so [50, null, 10, 50, -3]
     * becomes [10, 50].
     */
    private void fixHighWealthRanges() {
        // Nulls and non-positive values are dropped first, so a list holding only invalid values
        // gets the defaults as an empty one does.
        highWealthRanges = new ArrayList<>(highWealthRanges.stream()
                .filter(value -> value != null && value > 0)
                .distinct()
                .sorted()
                .toList());

        // The stream result is copied into an ArrayList because toList gives an unmodifiable list,
        // and these adds need a mutable one.
        if (highWealthRanges.isEmpty()) {
            highWealthRanges.add(1_000_000L);
            highWealthRanges.add(10_000_000L);
            highWealthRanges.add(50_000_000L);
            highWealthRanges.add(200_000_000L);
        }
    }

    /**
     * Non-finite values take the fallback before clamping, and every call passes a fallback inside
     * its own range, so finiteClamp(-5, 0, 1, 0.25) gives 0.
     */
    private static double finiteClamp(double value, double min, double max, double fallback) {
        if (!Double.isFinite(value)) {
            value = fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A stored rule is fixed in place and returned, while an unknown item gets a fresh rule based
     * on PriceManager's price that is not added to itemRules.
     */
    public ItemRule rule(String itemId) {
        ItemRule rule = itemRules.get(itemId);
        if (rule == null) {
            rule = newRule(itemId);
            rule.basePrice = PriceManager.getBasePrice(itemId);
        }
        rule.fix();
        return rule;
    }

    public long originalPrice(String itemId) {
        ItemRule rule = rule(itemId);
        long configured = rule.basePrice;
        // A stored rule's base of 0, which fix makes from the default -1 and which setMin or
        // setMax leaves, falls back to PriceManager's price.
        if (configured <= 0) configured = PriceManager.getBasePrice(itemId);
        return Math.max(0, configured);
    }

    public boolean isFrozen(String itemId) {
        ItemRule rule = itemRules.get(itemId);
        // An item with no stored rule counts as frozen only through the frozenItems set.
        return frozenItems.contains(itemId) || (rule != null && !rule.dynamic);
    }

    public boolean isBlacklisted(String itemId) {
        // Either the configured set or PriceManager's own check is enough to block an item.
        return blacklistedItems.contains(itemId) || PriceManager.blockedItem(itemId);
    }

    public void setMin(String itemId, long minPrice) {
        // Setting a bound on an unknown item stores a new rule with the item's category and weight,
        // whose base stays at zero after fix.
        ItemRule rule = itemRules.computeIfAbsent(itemId, EconomyBotConfig::newRule);
        rule.minimumPrice = Math.max(0, minPrice);
        // With the base at zero, fix leaves the new minimum alone and raises the maximum to at
        // least it, so setMin(500) with a maximum of 100 makes the maximum 500.
        rule.fix();
    }

    public void setMax(String itemId, long maxPrice) {
        ItemRule rule = itemRules.computeIfAbsent(itemId, EconomyBotConfig::newRule);
        // fix keeps the maximum at or above the minimum, so setMax(100) on a rule with a minimum
        // of 500 ends with a maximum of 500.
        rule.maximumPrice = Math.max(0, maxPrice);
        rule.fix();
    }

    /**
     * A rule to store for an item that has none, with the category and weight derived from its id.
     */
    static ItemRule newRule(String itemId) {
        ItemRule rule = new ItemRule();
        rule.category = categoryFor(itemId);
        rule.changeWeight = defaultWeight(rule.category);
        return rule;
    }

    public static String categoryFor(String itemId) {
        // An id with no colon gives indexOf -1, so the whole id is used as the name, and a null id
        // falls through to common.
        String name = itemId == null ? "" : itemId.substring(itemId.indexOf(':') + 1);

        // The rare check runs first, so netherite_ingot is rare even though its _ingot suffix
        // matches the mining test below.
        if (name.contains("netherite") || name.equals("elytra") || name.equals("dragon_egg") || name.equals("nether_star")) {
            return "rare";
        }
        if (name.equals("diamond") || name.equals("emerald") || name.contains("ore") || name.endsWith("_ingot")) {
            return "mining";
        }
        if (name.equals("wheat") || name.equals("carrot") || name.equals("potato") || name.equals("sugar_cane")
                || name.equals("pumpkin") || name.equals("melon_slice") || name.equals("bamboo") || name.equals("cactus")) {
            return "farming";
        }
        if (name.equals("gunpowder") || name.equals("bone") || name.equals("string")
                || name.equals("rotten_flesh") || name.equals("ender_pearl") || name.equals("blaze_rod")) {
            return "mob_drops";
        }
        if (name.equals("dirt") || name.equals("stone") || name.equals("cobblestone") || name.equals("netherrack")) {
            return "common";
        }

        return "common";
    }

    public static double defaultWeight(String category) {
        // A null category is weighted as common at 1.25, while any unlisted name gets 1.0.
        return switch (category == null ? "common" : category) {
            case "farming" -> 1.5;
            case "common" -> 1.25;
            case "mining", "mob_drops" -> 1.0;
            case "rare" -> 0.45;
            case "luxury" -> 0.25;
            default -> 1.0;
        };
    }

    /**
     * Stored under each item id in itemRules; the basePrice default of -1 becomes 0 in fix,
     * meaning no configured base.
     */
    public static class ItemRule {
        public long basePrice = -1;
        public long minimumPrice = 1;
        public long maximumPrice = 1_000_000_000L;
        public String category = "common";

        /**
         * When false, the item is treated as frozen.
         */
        public boolean dynamic = true;

        public double changeWeight = 1.0;

        public ItemRule() {
        }

        public ItemRule(long basePrice, long minimumPrice, long maximumPrice, String category, boolean dynamic, double changeWeight) {
            this.basePrice = basePrice;
            this.minimumPrice = minimumPrice;
            this.maximumPrice = maximumPrice;
            this.category = category;
            this.dynamic = dynamic;
            this.changeWeight = changeWeight;
            fix();
        }

        /**
         * Afterwards 0 <= minimum <= maximum, a positive base is a floor for the minimum, and the
         * weight is finite within 0 to 5, so base 500, min 100, max 50 becomes min 500, max 500.
         */
        public void fix() {
            if (basePrice < 0) basePrice = 0;
            minimumPrice = Math.max(0, minimumPrice);
            if (basePrice > 0) minimumPrice = Math.max(basePrice, minimumPrice);
            maximumPrice = Math.max(minimumPrice, maximumPrice);
            if (category == null || category.isBlank()) category = "common";
            if (Double.isNaN(changeWeight) || Double.isInfinite(changeWeight)) {
                changeWeight = 1.0;
            }
            changeWeight = Math.max(0.0, Math.min(5.0, changeWeight));
        }
    }

    /**
     * One point on a balance-to-multiplier scale, which fixWealthCheckpoints keeps sorted by
     * balance with non-decreasing multipliers.
     */
    public static class WealthCheckpoint {
        public long medianBalance;
        public double targetMultiplier;

        public WealthCheckpoint() {
        }

        public WealthCheckpoint(long medianBalance, double targetMultiplier) {
            this.medianBalance = medianBalance;
            this.targetMultiplier = targetMultiplier;
            fix();
        }

        /**
         * Keeps the balance at zero or above and the multiplier finite and at least 1.0, with NaN
         * or infinity turned into 1.0.
         */
        public void fix() {
            medianBalance = Math.max(0, medianBalance);
            if (!Double.isFinite(targetMultiplier)) targetMultiplier = 1.0;
            targetMultiplier = Math.max(1.0, targetMultiplier);
        }
    }
}
