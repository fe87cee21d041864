package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * The rules of the price table and the price bot: table defaults, bot schedule, analysis, price
 * calculation and bot settings.
 */
class PriceRulesTest extends PluginFixture {
    /**
     * One day in milliseconds, used to place lastSeen times against the fixed clock of the
     * analyzer test.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void priceTableHoldsBlockedItemsAtZeroFillsDefaultsAndSearches() throws Exception {
        // Coal keeps its written 99. Elytra is blocked, so its 99 is held at 0 and saved back as
        // 0. Diamond, absent from the file, gets the default 1250.
        write("prices.json", "{\"minecraft:coal\": 99, \"minecraft:elytra\": 99}");
        restart();
        assertEquals(99L, PriceManager.getPrice(Material.COAL));
        assertEquals(0L, PriceManager.getPrice(Material.ELYTRA));
        assertEquals(1250L, PriceManager.getPrice(Material.DIAMOND));
        assertTrue(read("prices.json").contains("\"minecraft:elytra\": 0"));

        // Blocking holds with or without the namespace and for a blank id, while netherite scrap
        // stays sellable.
        for (String id : List.of("zombie_spawn_egg", "netherite_pickaxe", "red_shulker_box", "minecraft:command_block", " ")) {
            assertTrue(PriceManager.blockedItem(id), id);
        }
        assertFalse(PriceManager.blockedItem("netherite_scrap"));
        assertEquals(35_000L, PriceManager.getBasePrice("netherite_ingot"));
        assertEquals(4_500L, PriceManager.getBasePrice("diamond_sword"));
        assertEquals(150L, PriceManager.getBasePrice("iron_pickaxe"));
        assertEquals(130L, PriceManager.getBasePrice("iron_ore"));

        // The sorted list leaves out blocked elytra and potions. Searching by the display name
        // Iron Ingot finds one material, and a null query returns the whole list.
        List<Material> sorted = PriceManager.sortedItems();
        assertFalse(sorted.contains(Material.ELYTRA));
        assertFalse(sorted.contains(Material.POTION));
        assertEquals(Material.ANCIENT_DEBRIS, sorted.get(0));
        assertEquals(List.of(Material.IRON_INGOT), PriceManager.searchItems("Iron Ingot"));
        assertEquals(sorted, PriceManager.searchItems(null));
    }

    @Test
    void adjustForEconomyStepsAQuarterTowardTheScaledDefault() {
        // Starting from the default table, wallets of 3000 and 5000 move coal to 25 and dirt to 2,
        // while blocked elytra stays 0. An empty map then moves coal to 20.
        assertTrue(PriceManager.adjustPricesForEconomy(Map.of("a", 3000L, "b", 5000L)) > 0);
        assertEquals(25L, PriceManager.getPrice(Material.COAL));
        assertEquals(2L, PriceManager.getPrice(Material.DIRT));
        assertEquals(0L, PriceManager.getPrice(Material.ELYTRA));
        PriceManager.adjustPricesForEconomy(Map.of());
        assertEquals(20L, PriceManager.getPrice(Material.COAL));
    }

    @Test
    void loadRepairsPricesBelowTheirFloor() throws Exception {
        // Both prices are saved below their floors, and loading on restart lifts diamond to 500
        // and coal to 20.
        PriceManager.setPrice(Material.DIAMOND, 10);
        PriceManager.setPrice(Material.COAL, 3);
        restart();
        assertEquals(500L, PriceManager.getPrice(Material.DIAMOND));
        assertEquals(20L, PriceManager.getPrice(Material.COAL));
    }

    @Test
    void aFailedMigrationBackupPostponesRepairsAndUpdates() throws Exception {
        // Version 0 makes the bot migrate, which needs a backup. The backups tree is deleted in
        // reverse path order so that children go before their folders. A plain file then takes its
        // place, so the backup fails.
        SimpleEco.DATA.smartBalanceDataVersion = 0;
        PriceManager.setPrice(Material.DIAMOND, 10);
        try (var backups = Files.walk(dataFolder.resolve("backups"))) {
            backups.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
        }
        write("backups", "not a folder");

        // With the backup failing, the run returns null and diamond stays 10. Once the file is
        // removed the run succeeds, repairs diamond and records data version 2.
        assertNull(EconomyBotManager.runNow());
        assertEquals(10L, PriceManager.getPrice(Material.DIAMOND));

        Files.delete(dataFolder.resolve("backups"));
        assertNotNull(EconomyBotManager.runNow());
        assertTrue(PriceManager.getPrice(Material.DIAMOND) >= 500L);
        assertEquals(2, SimpleEco.DATA.smartBalanceDataVersion);
    }

    @Test
    void tickUpdatesOnceDueAndOnlyWithEnoughPlayers() throws Exception {
        // Reflection zeroes the private due time so that an update is due at once.
        Field due = EconomyBotManager.class.getDeclaredField("nextUpdateMillis");
        due.setAccessible(true);
        server.join("Alice");
        server.join("Bob");
        due.setLong(null, 0L);
        // Two players are too few, so twenty ticks leave the history empty.
        server.tick(20);
        assertTrue(EconomyBotManager.recentHistory(1).isEmpty());

        server.join("Carol");
        due.setLong(null, 0L);
        // With three players, the update waits for the twentieth tick, records 3 players and
        // pushes the due time into the future.
        server.tick(19);
        assertTrue(EconomyBotManager.recentHistory(1).isEmpty());
        server.tick(1);
        assertEquals(3, EconomyBotManager.recentHistory(1).get(0).playerCount);
        assertTrue(EconomyBotManager.nextUpdateMillis() > System.currentTimeMillis());
    }

    @Test
    void analyzerLeavesOutExcludedAndInactiveAccountsAndCapsOutliers() {
        // Ignoring " carol " excludes y by its stored name despite the spaces and case. The id
        // set's X excludes x, and z, last seen 40 days ago, counts as inactive, which leaves a to
        // e.
        long now = 100 * DAY;
        EconomyData data = new EconomyData();
        Map<String, Long> balances = Map.of("a", 100L, "b", 200L, "c", 300L, "d", 400L, "e", 10_000L,
                "x", 1_000_000L, "y", 1_000_000L, "z", 1_000_000L);
        data.balances.putAll(balances);
        data.bankBalances.put("a", 100L);
        data.playerNames.put("y", "Carol");
        data.lastSeen.put("z", now - 40 * DAY);
        data.lastSeen.put("b", now - DAY);
        data.totalEarned.put("a", 900L);
        EconomyBotConfig config = new EconomyBotConfig();
        config.ignoredPlayers.add(" carol ");

        // Counting a's 100 in the bank, the total is 100+200+300+400+10000+100 = 11100, or 2220
        // each over 5. The sorted 200, 200, 300, 400, 10000 give a median of 300. The robust
        // average of 300 shows e's 10000 held down, and a's 900 earned is not counted as money
        // entering.
        EconomySnapshot snapshot = EconomyAnalyzer.snapshot(data, Map.of(), config, Set.of("X"), now);
        assertEquals(5, snapshot.playerCount);
        assertEquals(2, snapshot.excludedPlayerCount);
        assertEquals(1, snapshot.inactivePlayerCount);
        assertEquals(11_100L, snapshot.totalMoney);
        assertEquals(300L, snapshot.medianBalance);
        assertEquals(2_220L, snapshot.averageBalance);
        assertEquals(300L, snapshot.robustAverageBalance);
        assertEquals(300L, snapshot.smoothedMedianBalance);
        assertEquals(0L, snapshot.moneyEntering);
    }

    @Test
    void botLeavesOutOperatorsAndNonPlayerAccounts() {
        // Only Alice counts. Operator Bob, the account named NPC_Shop and the non-UUID key
        // bank-account make the 3 excluded.
        server.join("Alice");
        server.join("Bob").setOp(true);
        String npc = UUID.randomUUID().toString();
        SimpleEco.DATA.balances.put(npc, 50_000L);
        SimpleEco.DATA.playerNames.put(npc, "NPC_Shop");
        SimpleEco.DATA.balances.put("bank-account", 7L);

        EconomySnapshot snapshot = EconomyBotManager.analyzeCurrent();
        assertEquals(1, snapshot.playerCount);
        assertEquals(3, snapshot.excludedPlayerCount);
    }

    @Test
    void flowCountsMoneySinceTheLastCommittedUpdate() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        // Money added before any committed update shows no flow. After runNow, adding 300 and
        // moving 100 from Alice to Bob gives 400 entering and 100 removed, so the net flow is the
        // 300 added.
        SimpleEco.add(alice.getUniqueId(), 500);
        assertEquals(0L, EconomyBotManager.analyzeCurrent().moneyEntering);
        EconomyBotManager.runNow();

        SimpleEco.add(alice.getUniqueId(), 300);
        SimpleEco.transfer(alice, bob, 100);
        EconomySnapshot snapshot = EconomyBotManager.analyzeCurrent();
        assertEquals(400L, snapshot.moneyEntering);
        assertEquals(100L, snapshot.moneyRemoved);
        assertEquals(300L, snapshot.netMoneyFlow);
    }

    @Test
    void calculatorRaisesFloorsCapsStepsAndSkipsFrozenAndBlacklistedItems() {
        // A wealth of 10 million gives a multiplier of 4.0. Diamond rises from 100 to 500, frozen
        // bread from 5 to 20, coal from 50 to 52, and iron falls from 2000 to 1960. Frozen apple,
        // blacklisted dirt and elytra at 0 give no change.
        EconomyBotConfig config = new EconomyBotConfig();
        config.frozenItems.add("minecraft:bread");
        config.frozenItems.add("minecraft:apple");
        config.blacklistedItems.add("minecraft:dirt");
        Map<String, Long> prices = new LinkedHashMap<>();
        prices.put("minecraft:diamond", 100L);
        prices.put("minecraft:coal", 50L);
        prices.put("minecraft:iron_ingot", 2_000L);
        prices.put("minecraft:bread", 5L);
        prices.put("minecraft:apple", 50L);
        prices.put("minecraft:dirt", 0L);
        prices.put("minecraft:elytra", 0L);
        EconomySnapshot wealthy = new EconomySnapshot();
        wealthy.playerCount = 100;
        wealthy.smoothedMedianBalance = 10_000_000L;
        wealthy.smoothedRobustAverageBalance = 10_000_000L;
        wealthy.smoothedAverageBalance = 10_000_000L;

        Map<String, Long> changed = new LinkedHashMap<>();
        for (PriceChangeResult change : DynamicPriceCalculator.calculate(wealthy, prices, config)) {
            changed.put(change.itemId, change.newPrice);
        }
        assertEquals(4.0, wealthy.economyMultiplier, 1e-9);
        assertEquals(Map.of("minecraft:diamond", 500L, "minecraft:coal", 52L, "minecraft:iron_ingot", 1_960L,
                "minecraft:bread", 20L), changed);
    }

    @Test
    void supplyAndDemandMoveTheMultiplierWithinItsCap() {
        EconomyBotConfig config = new EconomyBotConfig();
        config.useSupplyDemand = true;
        EconomySnapshot snapshot = new EconomySnapshot();
        // Supply alone gives 0.9 and demand alone gives 1.1. Equal supply and demand cancel to
        // 1.0, and with the setting off every item gets 1.0.
        snapshot.itemSupply.put("minecraft:coal", 30L);
        snapshot.itemDemand.put("minecraft:wheat", 10L);
        snapshot.itemSupply.put("minecraft:bread", 5L);
        snapshot.itemDemand.put("minecraft:bread", 5L);
        assertEquals(0.9, DynamicPriceCalculator.supplyMultiplier(snapshot, "minecraft:coal", config), 1e-9);
        assertEquals(1.1, DynamicPriceCalculator.supplyMultiplier(snapshot, "minecraft:wheat", config), 1e-9);
        assertEquals(1.0, DynamicPriceCalculator.supplyMultiplier(snapshot, "minecraft:bread", config), 1e-9);
        config.useSupplyDemand = false;
        assertEquals(1.0, DynamicPriceCalculator.supplyMultiplier(snapshot, "minecraft:wheat", config), 1e-9);
    }

    @Test
    void configFixSortsCheckpointsMigratesLegacyRulesAndAddsDefaults() {
        EconomyBotConfig config = new EconomyBotConfig();
        // The fix drops nulls, keeps one checkpoint per balance, sorts by balance and sets the
        // zero checkpoint to 1.0. The 2.0 and 1.5 at a million come out as 3.0, no lower than the
        // one before. The ranges drop null, duplicate and negative values and end as 3, 5.
        config.wealthCheckpoints = new ArrayList<>(Arrays.asList(checkpoint(1_000_000, 2.0), checkpoint(100_000, 3.0),
                null, checkpoint(1_000_000, 1.5), checkpoint(0, 5.0)));
        config.highWealthRanges = new ArrayList<>(Arrays.asList(5L, null, 3L, 3L, -1L));
        config.itemRules.put("minecraft:diamond", rule(500, 100, 5000));
        config.itemRules.put("minecraft:wheat", rule(8, 1, 30));
        config.itemRules.put("minecraft:elytra", rule(100_000, 100_000, 100_000));
        config.fix();

        assertEquals(List.of("0=1.0", "100000=3.0", "1000000=3.0"),
                config.wealthCheckpoints.stream().map(c -> c.medianBalance + "=" + c.targetMultiplier).toList());
        assertEquals(List.of(3L, 5L), config.highWealthRanges);
        // Both minimums come out equal to their bases: wheat's 1 becomes 8 and diamond's 100
        // becomes 500. Diamond's maximum of 5000 rises to 10000 and wheat's 30 stays. The missing
        // netherite ingot rule is added, and the given elytra rule leaves elytra unfrozen.
        assertEquals(10_000L, config.itemRules.get("minecraft:diamond").maximumPrice);
        assertEquals(500L, config.itemRules.get("minecraft:diamond").minimumPrice);
        assertEquals(30L, config.itemRules.get("minecraft:wheat").maximumPrice);
        assertEquals(8L, config.itemRules.get("minecraft:wheat").minimumPrice);
        assertEquals(100_000L, config.itemRules.get("minecraft:netherite_ingot").maximumPrice);
        assertFalse(config.frozenItems.contains("minecraft:elytra"));

        // A fresh config freezes elytra and has 4 checkpoints. setMin on carrot, which has no
        // rule, creates one in the farming category.
        EconomyBotConfig fresh = new EconomyBotConfig();
        fresh.fix();
        assertTrue(fresh.isFrozen("minecraft:elytra"));
        assertEquals(4, fresh.wealthCheckpoints.size());
        fresh.setMin("minecraft:carrot", 2);
        assertEquals("farming", fresh.itemRules.get("minecraft:carrot").category);
    }

    @Test
    void allInvalidHighWealthRangesFallBackToTheDefaults() throws Exception {
        // With every range invalid, the saved file ends up holding the four default ranges after
        // the run.
        write("economy-bot.json", "{\"highWealthRanges\": [0, -5]}");
        restart();
        assertNotNull(EconomyBotManager.runNow());
        assertEquals(List.of(1_000_000L, 10_000_000L, 50_000_000L, 200_000_000L),
                new Gson().fromJson(read("economy-bot.json"), EconomyBotConfig.class).highWealthRanges);
    }

    private static EconomyBotConfig.WealthCheckpoint checkpoint(long balance, double multiplier) {
        return new EconomyBotConfig.WealthCheckpoint(balance, multiplier);
    }

    private static EconomyBotConfig.ItemRule rule(long base, long minimum, long maximum) {
        EconomyBotConfig.ItemRule rule = new EconomyBotConfig.ItemRule();
        rule.basePrice = base;
        rule.minimumPrice = minimum;
        rule.maximumPrice = maximum;
        return rule;
    }
}
