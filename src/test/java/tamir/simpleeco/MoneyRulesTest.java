/*
 * Tests the money rules through static SimpleEco, Commands and SellUtil calls, on a plugin the
 * fixture enables fresh before each test. Several expectations rest on a new account holding 1000,
 * which the transfer test asserts for two players who just joined. Edge cases are set up by
 * writing straight into the shared SimpleEco.DATA maps.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInItemMeta;
import standin.StandInPlayer;

/**
 * The money, configuration, lookup and sale protection rules that the jobs rest on.
 */
class MoneyRulesTest extends PluginFixture {
    @Test
    void negativeBalancesOnlyWhenAllowed() {
        // Switched on before the removal takes the balance below zero: from 1000, removing 1500
        // takes all of it and leaves -500. A take of even 1 is then refused, the text puts the
        // minus before the symbol, and setBalance writes -7 as given.
        EcoConfig.current().allowNegativeBalances = true;
        UUID id = UUID.randomUUID();
        assertEquals(1500L, SimpleEco.remove(id, 1500));
        assertEquals(-500L, SimpleEco.balance(id));
        assertFalse(SimpleEco.take(id, 1));
        assertEquals("-$500", SimpleEco.balanceText(id));
        SimpleEco.setBalance(id, -7);
        assertEquals(-7L, SimpleEco.balance(id));
    }

    @Test
    void transferRefusesSelfNonPositiveAndUnaffordableAmounts() {
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        // The refused cases are sending to oneself, 0, a negative amount, 1001 against a balance
        // of 1000, and a null receiver. The checks below show a refusal moves no money and logs
        // nothing.
        assertFalse(SimpleEco.transfer(alice, alice, 10));
        assertFalse(SimpleEco.transfer(alice, bob, 0));
        assertFalse(SimpleEco.transfer(alice, bob, -5));
        assertFalse(SimpleEco.transfer(alice, bob, 1001));
        assertFalse(SimpleEco.transfer(alice, null, 10));
        assertEquals(1000L, SimpleEco.balance(alice.getUniqueId()));
        assertEquals(1000L, SimpleEco.balance(bob.getUniqueId()));
        assertTrue(SimpleEco.DATA.recentTransactions.isEmpty());
        assertTrue(SimpleEco.DATA.moneySent.isEmpty());
    }

    @Test
    void bankMovesStopAtTheLongLimit() {
        UUID id = server.join("Alice").getUniqueId();
        // The bank sits 10 below Long.MAX_VALUE, so a deposit of 100 moves only 10 and the wallet
        // drops from 1000 to 990.
        SimpleEco.DATA.bankBalances.put(id.toString(), Long.MAX_VALUE - 10);
        assertEquals(10L, SimpleEco.depositToBank(id, 100));
        assertEquals(990L, SimpleEco.balance(id));

        SimpleEco.DATA.bankBalances.put(id.toString(), 100L);
        // Mirror case: the wallet is 5 below the limit, so withdrawing 100 moves only 5 and leaves
        // 95 banked.
        SimpleEco.setBalance(id, Long.MAX_VALUE - 5);
        assertEquals(5L, SimpleEco.withdrawFromBank(id, 100));
        assertEquals(95L, SimpleEco.stat(SimpleEco.DATA.bankBalances, id));
    }

    @Test
    void saleTotalsRollOverWithTheDayAndWeek() {
        StandInPlayer alice = server.join("Alice");
        String id = alice.getUniqueId().toString();
        // Stale day and week keys make the first sale restart both totals and drop the stored
        // 999s. The two sales then sum to 10 + 5 = 15, and the wallet gains the same 15.
        SimpleEco.DATA.todayKey = "2000-01-01";
        SimpleEco.DATA.weekKey = "2000-W1";
        SimpleEco.DATA.todayEarned.put(id, 999L);
        SimpleEco.DATA.weeklyEarned.put(id, 999L);

        SimpleEco.recordSale(alice, "Coal", 1, 10);
        SimpleEco.recordSale(alice, "Coal", 1, 5);
        assertEquals(15L, SimpleEco.DATA.todayEarned.get(id));
        assertEquals(15L, SimpleEco.DATA.weeklyEarned.get(id));
        assertEquals(1015L, SimpleEco.balance(alice.getUniqueId()));
        assertEquals("Coal", SimpleEco.DATA.lastSaleItem.get(id));
    }

    @Test
    void configFixesValuesAndLegacySwitchesOnlyDisable() throws Exception {
        // Old top-level switches set to false turn off selling and leaderboards, while
        // placeholders and unknown modules stay on. Out-of-range values are fixed: 0 autosave
        // minutes becomes 60 seconds, a cap of 3 becomes 25, starting money of -5 becomes 0 and a
        // blank symbol formats as $.
        write("config.json", "{\"enableSellSystem\": false, \"enableLeaderboard\": false, \"startingMoney\": -5,"
                + " \"currencySymbol\": \" \", \"modules\": {\"economy\": false, \"dynamicMarket\": false,"
                + " \"auction_house\": true}, \"performance\": {\"autosaveMinutes\": 0, \"maxTransactionsPerPlayer\": 3}}");
        SimpleEco.reloadConfigs();

        assertFalse(SimpleEco.moduleEnabled("selling"));
        assertFalse(SimpleEco.moduleEnabled("leaderboards"));
        assertTrue(SimpleEco.moduleEnabled("placeholders"));
        assertFalse(SimpleEco.moduleEnabled("dynamic_market"));
        assertTrue(SimpleEco.moduleEnabled("auction_house"));
        assertTrue(SimpleEco.moduleEnabled("no_such_module"));
        EcoConfig config = EcoConfig.current();
        assertEquals(60, config.autosaveSeconds);
        assertEquals(25, config.performance.maxTransactionsPerPlayer);
        assertEquals(0L, SimpleEco.startingMoney());
        assertEquals("$0", SimpleEco.formatMoney(0));
        assertTrue(read("config.json").contains("\"dynamic_market\": false"));
    }

    @Test
    void resolveTargetLooksOnlineThenStoredThenUuidThenServer() {
        // Bob goes offline and another account is stored as lowercase alice. A non-UUID key also
        // carries the name Carol, beside the UUID-keyed Carol.
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        server.quit(bob);
        UUID other = UUID.randomUUID();
        SimpleEco.DATA.playerNames.put(other.toString(), "alice");
        SimpleEco.DATA.balances.put(other.toString(), 5L);
        SimpleEco.DATA.playerNames.put("not-a-uuid", "Carol");
        UUID carol = UUID.randomUUID();
        SimpleEco.DATA.playerNames.put(carol.toString(), "Carol");

        // An online exact name wins over the stored alice. Stored names match in any case and pass
        // over the non-UUID key. A UUID string returns that account with its stored name.
        assertEquals(alice.getUniqueId(), Commands.resolveTarget("Alice").uuid());
        assertEquals(carol, Commands.resolveTarget("carol").uuid());
        assertEquals(other, Commands.resolveTarget(other.toString()).uuid());
        assertEquals("alice", Commands.resolveTarget(other.toString()).name());

        // With his stored name gone, offline Bob is still found through the server. An unknown
        // UUID, an unknown name and a blank string all give null.
        SimpleEco.DATA.playerNames.remove(bob.getUniqueId().toString());
        assertEquals(bob.getUniqueId(), Commands.resolveTarget("bob").uuid());
        assertNull(Commands.resolveTarget(UUID.randomUUID().toString()));
        assertNull(Commands.resolveTarget("Nobody"));
        assertNull(Commands.resolveTarget(" "));
    }

    @Test
    void bulkSellSkipsMarkedAndValuableStacks() {
        // Plain diamonds are sellable, while air, a zero-size stack, shulker boxes of any color,
        // elytra and the listed netherite items are protected.
        assertFalse(SellUtil.isProtectedFromBulkSell(new ItemStack(Material.DIAMOND, 5)));
        assertTrue(SellUtil.isProtectedFromBulkSell(new ItemStack(Material.AIR, 1)));
        assertTrue(SellUtil.isProtectedFromBulkSell(new ItemStack(Material.DIAMOND, 0)));
        for (Material valuable : List.of(Material.SHULKER_BOX, Material.RED_SHULKER_BOX, Material.ELYTRA,
                Material.NETHERITE_INGOT, Material.NETHERITE_PICKAXE)) {
            assertTrue(SellUtil.isProtectedFromBulkSell(new ItemStack(valuable, 1)), valuable.name());
        }

        // Lore, an enchantment or a glint override set to true protects a stack, but an override
        // set to false does not.
        StandInItemMeta lore = new StandInItemMeta();
        lore.setLore(List.of("Quest item"));
        StandInItemMeta enchanted = new StandInItemMeta();
        enchanted.setEnchanted(true);
        StandInItemMeta glint = new StandInItemMeta();
        glint.setEnchantmentGlintOverride(true);
        StandInItemMeta noGlint = new StandInItemMeta();
        noGlint.setEnchantmentGlintOverride(false);
        assertTrue(SellUtil.isProtectedFromBulkSell(withMeta(lore)));
        assertTrue(SellUtil.isProtectedFromBulkSell(withMeta(enchanted)));
        assertTrue(SellUtil.isProtectedFromBulkSell(withMeta(glint)));
        assertFalse(SellUtil.isProtectedFromBulkSell(withMeta(noGlint)));
    }

    /**
     * Four iron ingots pass with the no-glint meta, so each meta alone decides the result.
     */
    private static ItemStack withMeta(StandInItemMeta meta) {
        ItemStack stack = new ItemStack(Material.IRON_INGOT, 4);
        stack.setItemMeta(meta);
        return stack;
    }
}
