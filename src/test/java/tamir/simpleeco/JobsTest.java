/*
 * Runs one test for each job of the plugin against the server and data folder the fixture
 * provides. Each test drives the plugin through joins, quits, ticks, restarts and its static
 * methods, then checks in-memory data, files in the data folder and messages players get. Tests
 * change static plugin state, so each expects fresh data where a new player holds 1000 and a
 * diamond sells for 1250.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.junit.jupiter.api.Test;

import standin.StandInItemMeta;
import standin.StandInPlayer;

/**
 * One test a job of the plugin, each through the plugin as the stand-in server enables it.
 */
class JobsTest extends PluginFixture {
    /**
     * Looks a player up in one per-player stat map by UUID, keeping the assertions short.
     */
    private static long stat(Map<String, Long> map, StandInPlayer player) {
        return SimpleEco.stat(map, player.getUniqueId());
    }

    @Test
    void startWritesTheDataFolderTicksAndStopSaves() throws Exception {
        // Enabling the plugin must already have written each of these files, plus a backup folder
        // whose copy includes prices.json.
        for (String file : List.of("config.json", "messages.json", "prices.json", "price-tooltips.json",
                "economy-bot.json", "economy-history.json", "economy.json")) {
            assertTrue(Files.exists(dataFolder.resolve(file)), file);
        }
        try (Stream<Path> backups = Files.list(dataFolder.resolve("backups"))) {
            assertTrue(Files.exists(backups.findFirst().orElseThrow().resolve("prices.json")));
        }

        // A map nulled in memory must be rebuilt by a single tick.
        SimpleEco.DATA.balances = null;
        server.tick(1);
        assertNotNull(SimpleEco.DATA.balances);

        // A value set only in memory must survive restart, which holds only if stopping saves
        // economy.json and starting reads it back.
        SimpleEco.DATA.economyName = "Saved On Stop";
        restart();
        assertEquals("Saved On Stop", SimpleEco.DATA.economyName);
    }

    @Test
    void joinAndQuitTrackThePlayer() throws Exception {
        // A join records the name, marks the player online with a session start time and opens a
        // wallet of 1000.
        StandInPlayer alice = server.join("Alice");
        String id = alice.getUniqueId().toString();
        assertEquals("Alice", SimpleEco.nameFor(id));
        assertTrue(SimpleEco.isOnline(id));
        assertTrue(SimpleEco.sessionStartedAt(alice.getUniqueId()) > 0);
        assertEquals(1000L, SimpleEco.DATA.balances.get(id));
        long firstSeen = SimpleEco.DATA.firstSeen.get(id);

        // After a quit the session time reads 0 while the name stays known, and lastSeen is not
        // before firstSeen. Economy.json already holds the name, so a quit saves.
        server.quit(alice);
        assertFalse(SimpleEco.isOnline(id));
        assertEquals(0L, SimpleEco.sessionStartedAt(alice.getUniqueId()));
        assertEquals("Alice", SimpleEco.nameFor(id));
        assertTrue(SimpleEco.DATA.lastSeen.get(id) >= firstSeen);
        assertTrue(read("economy.json").contains("\"Alice\""));

        server.join("Alice");
        assertEquals(firstSeen, SimpleEco.DATA.firstSeen.get(id));
    }

    @Test
    void walletCreatesAddsRemovesAndTakes() {
        UUID id = UUID.randomUUID();
        // An unseen UUID reads 1000. Then 1000 + 250 = 1250, counted as earned; taking 2000 fails;
        // taking 50 leaves 1200; removing 5000 takes only those 1200 and returns them; setting -7
        // stores 0.
        assertEquals(1000L, SimpleEco.balance(id));
        SimpleEco.add(id, 250);
        assertEquals("$1,250", SimpleEco.balanceText(id));
        assertEquals(250L, SimpleEco.stat(SimpleEco.DATA.totalEarned, id));
        assertFalse(SimpleEco.take(id, 2000));
        assertTrue(SimpleEco.take(id, 50));
        assertEquals(1200L, SimpleEco.remove(id, 5000));
        assertEquals(0L, SimpleEco.balance(id));
        SimpleEco.setBalance(id, -7);
        assertEquals(0L, SimpleEco.balance(id));
        assertEquals("$12,345,678", SimpleEco.formatMoney(12_345_678));
    }

    @Test
    void payMovesMoneyAndRecordsIt() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        // Both start at 1000, so 300 moves Alice to 700 and Bob to 1300. It counts as sent and
        // spent for her, and received and earned for him.
        assertTrue(SimpleEco.transfer(alice, bob, 300));
        assertEquals(700L, SimpleEco.balance(alice.getUniqueId()));
        assertEquals(1300L, SimpleEco.balance(bob.getUniqueId()));
        assertEquals(300L, stat(SimpleEco.DATA.moneySent, alice));
        assertEquals(300L, stat(SimpleEco.DATA.totalSpent, alice));
        assertEquals(300L, stat(SimpleEco.DATA.moneyReceived, bob));
        assertEquals(300L, stat(SimpleEco.DATA.totalEarned, bob));
        // The newest line comes first; endsWith skips whatever text precedes the message.
        assertTrue(SimpleEco.DATA.recentTransactions.get(0).endsWith(" Alice paid Bob $300"));
    }

    @Test
    void bankMovesTheSmallestOfWalletBankAndRequest() {
        UUID id = server.join("Alice").getUniqueId();
        // Each move takes the smallest of request, wallet and bank. Depositing 80 leaves 920 and
        // 80, withdrawing 500 finds only 80, depositing 5000 with 1000 in the wallet moves 1000,
        // and an empty wallet then moves 0.
        assertEquals(80L, SimpleEco.depositToBank(id, 80));
        assertEquals(920L, SimpleEco.balance(id));
        assertEquals(80L, SimpleEco.stat(SimpleEco.DATA.bankBalances, id));
        assertEquals(80L, SimpleEco.withdrawFromBank(id, 500));
        assertEquals(1000L, SimpleEco.depositToBank(id, 5000));
        assertEquals(0L, SimpleEco.balance(id));
        assertEquals(0L, SimpleEco.depositToBank(id, 1));
    }

    @Test
    void sellingValuesTheInventoryAndRecordsTheSale() {
        StandInPlayer alice = server.join("Alice");
        PlayerInventory inventory = alice.getInventory();
        inventory.setItem(0, new ItemStack(Material.DIAMOND, 3));
        inventory.setItem(5, new ItemStack(Material.COAL, 10));
        ItemStack named = new ItemStack(Material.DIAMOND, 1);
        StandInItemMeta meta = new StandInItemMeta();
        meta.setDisplayName("Lucky");
        named.setItemMeta(meta);
        inventory.setItem(7, named);
        inventory.setItem(9, new ItemStack(Material.POTION, 1));
        inventory.setItem(40, new ItemStack(Material.DIAMOND, 64));

        // The held stack is 3 diamonds at 1250, so 3750. Only slots 0 and 5 give sale lines, and
        // 10 coal give 200, so the inventory is worth 3950; the named diamond, the potion and slot
        // 40 are not counted.
        assertEquals(3750L, SellUtil.handValue(alice));
        List<SellUtil.SaleLine> lines = SellUtil.inventorySales(alice);
        assertEquals(List.of(0, 5), lines.stream().map(SellUtil.SaleLine::slot).toList());
        assertEquals("Coal", lines.get(1).itemName());
        assertEquals(200L, lines.get(1).total());
        assertEquals(3950L, SellUtil.inventoryValue(alice));

        // Recording the sale pays 1000 + 3750 = 4750 into the wallet, adds to today's and the
        // week's earnings and names the item by display name.
        SimpleEco.recordSale(alice, "minecraft:diamond", 3, 3750);
        String id = alice.getUniqueId().toString();
        assertEquals(4750L, SimpleEco.balance(alice.getUniqueId()));
        assertEquals(3750L, stat(SimpleEco.DATA.todayEarned, alice));
        assertEquals(3750L, stat(SimpleEco.DATA.weeklyEarned, alice));
        assertEquals(3L, stat(SimpleEco.DATA.itemsSold, alice));
        assertEquals(3750L, SimpleEco.DATA.lastSaleValue.get(id));
        assertEquals("Diamond", SimpleEco.DATA.lastSaleItem.get(id));
        assertTrue(SimpleEco.DATA.recentTransactions.get(0).endsWith(" Alice sold 3 Diamond for $3,750"));
    }

    @Test
    void marketRecordsFeedSupplyAndDemand() {
        StandInPlayer alice = server.join("Alice");
        // "Diamond" and "minecraft:diamond" count under one id, 5 + 2 = 7, and a blank name is not
        // counted. Both wheat buys count as demand, 3 + 1 = 4, but only the money purchase adds to
        // totalSpent, and " Gems " shows as gems.
        SimpleEco.recordMarketSale("Diamond", 5);
        SimpleEco.recordMarketSale("minecraft:diamond", 2);
        SimpleEco.recordMarketSale(" ", 9);
        SimpleEco.recordPurchase(alice, "minecraft:wheat", 3, 30, "money");
        SimpleEco.recordPurchase(alice, "minecraft:wheat", 1, 4, " Gems ");

        assertEquals(Map.of("minecraft:diamond", 7L), SimpleEco.DATA.marketItemsSoldSinceRebalance);
        assertEquals(Map.of("minecraft:wheat", 4L), SimpleEco.DATA.marketItemsBoughtSinceRebalance);
        assertEquals(30L, stat(SimpleEco.DATA.totalSpent, alice));
        assertTrue(SimpleEco.DATA.recentTransactions.get(0).endsWith(" Alice bought 1x Wheat for 4 gems"));
        assertTrue(SimpleEco.DATA.recentTransactions.get(1).endsWith(" Alice bought 3x Wheat for $30"));

        EconomySnapshot snapshot = EconomyBotManager.analyzeCurrent();
        assertEquals(7L, snapshot.itemSupply.get("minecraft:diamond"));
        assertEquals(4L, snapshot.itemDemand.get("minecraft:wheat"));
    }

    @Test
    void leaderboardSortsByBalance() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        UUID offline = UUID.randomUUID();
        // Balances 5000, 1000 and 0 sort Bob, Alice, then the never-joined player as Unknown
        // Player. The total is 6000 and the average 6000 / 3 = 2000; there is no fourth entry, and
        // a UUID without a balance has rank 0.
        SimpleEco.setBalance(bob.getUniqueId(), 5000);
        SimpleEco.setBalance(offline, 0);

        List<LeaderboardCache.Entry> entries = LeaderboardCache.entries();
        assertEquals(List.of("Bob", "Alice", "Unknown Player"), entries.stream().map(LeaderboardCache.Entry::name).toList());
        assertTrue(entries.get(0).online());
        assertFalse(entries.get(2).online());
        assertEquals("Bob", LeaderboardCache.top(1).name());
        assertNull(LeaderboardCache.top(4));
        assertEquals(2, SimpleEco.rank(alice.getUniqueId()));
        assertEquals(0, SimpleEco.rank(UUID.randomUUID()));
        assertEquals(6000L, LeaderboardCache.totalMoney());
        assertEquals(2000L, LeaderboardCache.averageBalance());
        assertEquals(3, LeaderboardCache.playersTracked());
    }

    @Test
    void historyKeepsTheNewestFirstWithinTheLimit() {
        EcoConfig.current().performance.maxTransactionsPerPlayer = 25;
        for (int i = 1; i <= 30; i++) SimpleEco.recordTransaction("line " + i);
        assertEquals(25, SimpleEco.DATA.recentTransactions.size());
        assertTrue(SimpleEco.DATA.recentTransactions.get(0).endsWith(" line 30"));
        assertTrue(SimpleEco.DATA.recentTransactions.get(24).endsWith(" line 6"));

        // Admin actions are logged newest first under the actor's name, Console for the console,
        // and copied into transactions with an ADMIN tag. The list stays at 25 as the oldest line
        // drops out.
        SimpleEco.recordAdminAction(new Console(), "reset prices");
        SimpleEco.recordAdminAction(server.join("Alice"), "gave Bob $5");
        assertTrue(SimpleEco.DATA.adminActions.get(0).endsWith(" Alice: gave Bob $5"));
        assertTrue(SimpleEco.DATA.adminActions.get(1).endsWith(" Console: reset prices"));
        assertTrue(SimpleEco.DATA.recentTransactions.get(0).endsWith(" ADMIN Alice: gave Bob $5"));
        assertEquals(25, SimpleEco.DATA.recentTransactions.size());
    }

    @Test
    void reloadRecoversACorruptConfigAndRereadsMessagesAndData() throws Exception {
        write("config.json", "{ not json");
        write("economy-bot.json", "{\"enabled\": false,, }");
        write("messages.json", "{\"prefix\": \"[Eco] \"}");
        UUID unsaved = UUID.randomUUID();
        SimpleEco.DATA.balances.put(unsaved.toString(), 5L);

        SimpleEco.reloadConfigs();

        // Each bad file is copied beside itself under a .corrupt- name holding its exact text.
        try (Stream<Path> files = Files.list(dataFolder)) {
            Path backup = files.filter(file -> file.getFileName().toString().startsWith("config.json.corrupt-")).findFirst().orElseThrow();
            assertEquals("{ not json", Files.readString(backup));
        }
        try (Stream<Path> files = Files.list(dataFolder)) {
            Path backup = files.filter(file -> file.getFileName().toString().startsWith("economy-bot.json.corrupt-")).findFirst().orElseThrow();
            assertEquals("{\"enabled\": false,, }", Files.readString(backup));
        }
        // The config is rewritten with defaults, including a starting balance of 1000. The file's
        // prefix is used and missing message keys are written back. The in-memory balance is gone,
        // so reload rereads saved data; by default bank is on and hud off.
        assertEquals(1000L, new Gson().fromJson(read("config.json"), EcoConfig.class).startingMoney);
        assertEquals("[Eco] hi", SimpleEco.prefix("hi"));
        assertTrue(read("messages.json").contains("\"players_only\""));
        assertFalse(SimpleEco.DATA.balances.containsKey(unsaved.toString()));
        assertTrue(SimpleEco.moduleEnabled("bank"));
        assertFalse(SimpleEco.moduleEnabled("hud"));
    }

    @Test
    void priceTableSetsResetsAndNotifies() throws Exception {
        // Elytra accepts a price yet reads 0, and an unknown id is refused while " Diamond " is
        // trimmed and matched. A stack's price is per item, the buy price is 2000 × 1.5 = 3000,
        // and the base price stays 1250.
        assertEquals(1250L, PriceManager.getPrice(Material.DIAMOND));
        assertTrue(PriceManager.setPrice(Material.ELYTRA, 500));
        assertEquals(0L, PriceManager.getPrice(Material.ELYTRA));
        assertTrue(PriceManager.setPrice(" Diamond ", 2000));
        assertFalse(PriceManager.setPrice("no_such_item", 5));
        assertEquals(2000L, PriceManager.getPrice(new ItemStack(Material.DIAMOND, 2)));
        assertEquals(3000L, PriceManager.getBuyPrice(Material.DIAMOND));
        assertEquals(1250L, PriceManager.getBasePrice("DIAMOND"));
        assertTrue(read("prices.json").contains("\"minecraft:diamond\": 2000"));

        AtomicInteger notified = new AtomicInteger();
        PriceManager.setChangeListener(notified::incrementAndGet);
        // Two changes in one call notify the listener once; dirt takes 9 while bedrock stays 0.
        PriceManager.applyPriceChanges(Map.of("minecraft:dirt", 9L, "minecraft:bedrock", 9L));
        assertEquals(1, notified.get());
        assertEquals(9L, PriceManager.getPrice(Material.DIRT));
        assertEquals(0L, PriceManager.getPrice(Material.BEDROCK));

        // A reset notifies again, restores 1250 for diamond and 1 for dirt, and leaves water out
        // of the table.
        PriceManager.resetToDefaults();
        assertEquals(2, notified.get());
        assertEquals(1250L, PriceManager.getPrice(Material.DIAMOND));
        assertEquals(1L, PriceManager.allPrices().get("minecraft:dirt"));
        assertFalse(PriceManager.allPrices().containsKey("minecraft:water"));
    }

    @Test
    void priceBotRunsSimulatesSavesSettingsAndReports() throws Exception {
        StandInPlayer alice = server.join("Alice");
        server.join("Bob");
        SimpleEco.setBalance(alice.getUniqueId(), 50_000_000);

        // A simulation reports changes but applies none and records no history.
        EconomySnapshot simulated = EconomyBotManager.simulate();
        assertFalse(simulated.changes.isEmpty());
        assertEquals(1250L, PriceManager.getPrice(Material.DIAMOND));
        assertTrue(EconomyBotManager.recentHistory(5).isEmpty());

        // A real run with 2 players applies the changes, taking diamond from 1250 to 1225. It
        // records the snapshot as newest in history, which restart must read back.
        EconomySnapshot snapshot = EconomyBotManager.runNow();
        assertEquals(2, snapshot.playerCount);
        assertEquals(1225L, PriceManager.getPrice(Material.DIAMOND));
        assertSame(snapshot, EconomyBotManager.lastSnapshot());
        assertEquals(List.of(snapshot), EconomyBotManager.recentHistory(5));
        restart();
        assertEquals(snapshot.timestampMillis, EconomyBotManager.lastSnapshot().timestampMillis);
        assertEquals(snapshot.changedPrices, EconomyBotManager.recentHistory(1).get(0).changes.size());

        // Each setter is saved to economy-bot.json: an interval of 0 is stored as 1 and 5 percent
        // as 0.05. Freezing lists the item and gives it a non-dynamic rule with weight 1.25.
        EconomyBotManager.setEnabled(false);
        EconomyBotManager.setIntervalMinutes(0);
        EconomyBotManager.setTargetAverageBalance(5000);
        EconomyBotManager.setMaxChangePercent(5);
        EconomyBotManager.freeze("minecraft:dirt");
        EconomyBotConfig saved = new Gson().fromJson(read("economy-bot.json"), EconomyBotConfig.class);
        assertFalse(saved.enabled);
        assertEquals(1, saved.updateIntervalMinutes);
        assertEquals(5000L, saved.targetAverageBalance);
        assertEquals(0.05, saved.maximumIncreasePerCycle, 1e-9);
        assertTrue(saved.frozenItems.contains("minecraft:dirt"));
        assertFalse(saved.itemRules.get("minecraft:dirt").dynamic);
        assertEquals(1.25, saved.itemRules.get("minecraft:dirt").changeWeight, 1e-9);
        EconomyBotManager.unfreeze("minecraft:dirt");
        assertFalse(EconomyBotManager.config().isFrozen("minecraft:dirt"));

        // The status has three lines; total money is 50,000,000 + 1000 = 50,001,000.
        EconomyBotManager.sendStatus(alice);
        assertEquals(3, alice.messages().size());
        assertTrue(alice.messages().get(0).contains("Bot: §cOFF"));
        assertTrue(alice.messages().get(1).contains("Total money: §a$50,001,000"));
    }

    @Test
    void hudShowsTheSidebarEveryHundredTicks() throws Exception {
        // Turns on the hud module, which is off by default; depositing 250 then leaves 750 in the
        // wallet.
        write("config.json", "{\"modules\": {\"hud\": true}}");
        SimpleEco.reloadConfigs();
        StandInPlayer alice = server.join("Alice");
        SimpleEco.depositToBank(alice.getUniqueId(), 250);

        // The sidebar first appears on tick 100, with balance, bank and rank scored 3, 2 and 1
        // from top to bottom.
        server.tick(99);
        assertNull(alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        server.tick(1);
        Objective sidebar = alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        assertEquals("Simple Eco", sidebar.getDisplayName());
        assertEquals(List.of("Balance: $750", "Bank: $250", "Rank: #1"), List.copyOf(alice.getScoreboard().getEntries()));
        assertEquals(3, sidebar.getScore("Balance: $750").getScore());

        // With the player's HUD turned off, the next refresh must take the sidebar away.
        SimpleEco.DATA.hudEnabled.put(alice.getUniqueId().toString(), false);
        server.tick(100);
        assertNull(alice.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
    }

    @Test
    void autosaveWritesAfterTheIntervalInTicks() throws Exception {
        SimpleEco.DATA.economyName = "Autosaved";
        server.tick(5999);
        assertFalse(read("economy.json").contains("Autosaved"));
        server.tick(1);
        assertTrue(read("economy.json").contains("Autosaved"));
    }

    @Test
    void commandHelpersMessageCheckLookUpCompleteAndParse() {
        StandInPlayer alice = server.join("Alice");
        server.quit(server.join("Bob"));
        Console console = new Console();
        String prefix = EcoMessages.get("prefix");

        // Messages get the prefix. The console is refused as a player and told so, a disabled
        // module is refused with the feature_disabled text, and a menu that opened reports it.
        Commands.send(alice, "hello");
        assertEquals(prefix + "hello", alice.messages().get(0));
        assertNull(Commands.requirePlayer(console, "sell"));
        assertEquals(List.of(prefix + EcoMessages.get("players_only")), console.messages);
        assertSame(alice, Commands.requirePlayer(alice, "sell"));
        assertTrue(Commands.requireModule(alice, "bank"));
        assertFalse(Commands.requireModule(alice, "jobs"));
        assertEquals(prefix + EcoMessages.get("feature_disabled"), alice.messages().get(1));
        assertTrue(Commands.menuResult(alice, "shop", "shop", true));
        assertEquals(prefix + "Opening the Simple Eco shop...", alice.messages().get(2));
        assertFalse(Commands.menuResult(alice, "shop", "shop", false));

        // Names resolve in any case, and an offline player comes back with a name but no online
        // player. Updating a target records the name of a UUID never seen before.
        assertSame(alice, Commands.resolveTarget("Alice").online());
        Commands.PlayerTarget bob = Commands.resolveTarget("BOB");
        assertEquals("Bob", bob.name());
        assertNull(bob.online());
        UUID stranger = UUID.randomUUID();
        Commands.updateOnlineTarget(new Commands.PlayerTarget(stranger, "Zed", null));
        assertEquals("Zed", SimpleEco.nameFor(stranger.toString()));

        // Completion matches prefixes in any case, and known names include offline players.
        // Elytra, priced 0 above, is not offered. Numbers are trimmed, while trailing text or an
        // int overflow gives null.
        assertEquals(List.of("Alice"), Commands.onlinePlayerNames("al"));
        assertEquals(List.of("Bob"), Commands.knownPlayerNames("b"));
        assertTrue(Commands.sellableItemIds("diamond").contains("minecraft:diamond"));
        assertEquals(List.of(), Commands.sellableItemIds("elytra"));
        assertEquals(List.of("pay", "price"), Commands.filter(List.of("pay", "price", "bank"), "P"));
        assertEquals(12L, Commands.parseLong(" 12 "));
        assertNull(Commands.parseLong("12x"));
        assertNull(Commands.parseInt("99999999999"));
    }
}
