/*
 * Drives automatic price rebalancing from shared static state. load reads the bot config and price
 * history; tick is meant to be called repeatedly, and on every 20th call, once nextUpdateMillis
 * has passed, it runs an update. An update turns current balances into a snapshot and asks
 * DynamicPriceCalculator for changes. Unless it is a simulation, it then applies the prices,
 * commits smoothed statistics into SimpleEco.DATA, clears the since-rebalance market counters,
 * saves, and appends the snapshot to history. Before any update, data below the Smart Balance
 * version is backed up and migrated.
 */
package tamir.simpleeco;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class EconomyBotManager {
 /**
  * Starts as a default instance so config() and tick() work before load; load and reload replace
  * it.
  */
 private static EconomyBotConfig config = new EconomyBotConfig();
 private static Path configFile;
 /**
  * Wall-clock time in milliseconds at which the next automatic update is due; tick compares the
  * current time against it.
  */
 private static long nextUpdateMillis;
 /**
  * Counts tick calls, so the clock is read only on every 20th call while the bot is enabled.
  */
 private static int tickCounter;
 /**
  * Last applied snapshot. load seeds it from history, clearServerState resets it, and simulations
  * never set it.
  */
 private static EconomySnapshot lastSnapshot;
 /**
  * Saved into DATA.smartBalanceDataVersion once migration finishes; any stored value below this
  * triggers backup and repair.
  */
 private static final int SMART_BALANCE_DATA_VERSION = 2;

 /**
  * History must load before recent(1) can seed lastSnapshot. Scheduling uses the freshly loaded
  * interval, so the first automatic update comes a full interval after load.
  */
 public static void load(Path configDir) {
  configFile = configDir.resolve("economy-bot.json");
  config = EconomyBotConfig.load(configFile);
  PriceHistoryStorage.load(configDir.resolve("economy-history.json"));
  List<EconomySnapshot> recent = PriceHistoryStorage.recent(1);
  lastSnapshot = recent.isEmpty() ? null : recent.get(0);
  scheduleNext(System.currentTimeMillis());
 }

 public static EconomyBotConfig config() { return config; }
 /**
  * Does nothing until load has set configFile; fix() normalizes values before they are written.
  */
 public static void saveConfig() {
  if (configFile != null) {
   config.fix();
   config.save(configFile);
  }
 }
 /**
  * Re-reads only the config, not the history, and restarts the schedule from now using the
  * possibly new interval.
  */
 public static void reload() {
  if (configFile != null) {
   config = EconomyBotConfig.load(configFile);
   scheduleNext(System.currentTimeMillis());
  }
 }
 /**
  * Resets runtime counters and the cached snapshot but keeps config and stored history.
  */
 public static void clearServerState() {
  tickCounter = 0;
  lastSnapshot = null;
  scheduleNext(System.currentTimeMillis());
 }

 /**
  * If the backup fails, it returns before any repair and leaves the version unchanged, so
  * runUpdate retries migration and refuses to run. The floor repair runs on every call, not only
  * during migration.
  */
 public static void onServerDataLoaded() {
  if (SimpleEco.DATA == null) return;
  SimpleEco.DATA.fixNulls();

  boolean migration = SimpleEco.DATA.smartBalanceDataVersion < SMART_BALANCE_DATA_VERSION;
  if (migration) {
   try {
    Path backup = BackupManager.createSmartBalanceMigrationBackup();
    SimpleEco.LOGGER.info("Backed up economy and price data before Smart Balance migration: {}", backup);
   } catch (IOException e) {
    SimpleEco.LOGGER.error("Smart Balance migration was postponed because its safety backup failed.", e);
    return;
   }
  }

  List<PriceChangeResult> repairs = DynamicPriceCalculator.repairBelowOriginalPrices(PriceManager.allPrices(), config);
  if (!repairs.isEmpty()) {
   // Only repaired items go to applyPriceChanges, in the order the calculator returned them.
   Map<String, Long> repairedPrices = new LinkedHashMap<>();
   for (PriceChangeResult repair : repairs) repairedPrices.put(repair.itemId, repair.newPrice);
   PriceManager.applyPriceChanges(repairedPrices);
   SimpleEco.LOGGER.info("Repaired {} automatic prices below their configured original-price floor.", repairs.size());
  }

  // Bumping the version last means migration counts as done only after both the backup and the
  // repair have run.
  if (migration) {
   SimpleEco.DATA.smartBalanceDataVersion = SMART_BALANCE_DATA_VERSION;
   SimpleEco.save();
  }
 }

 /**
  * The next due time is measured from the moment of the check, not from the previous due time, so
  * late checks are not caught up. For example, with a 30-minute interval, an update checked 5
  * minutes late sets the next one 30 minutes after that check.
  */
 public static void tick() {
  if (!config.enabled) return;
  tickCounter++;
  if (tickCounter < 20) return;
  tickCounter = 0;
  long now = System.currentTimeMillis();
  if (now >= nextUpdateMillis) {
   // Rescheduling happens even when runUpdate skipped for too few players, so a skipped cycle
   // waits a whole interval.
   runUpdate(false, false);
   scheduleNext(now);
  }
 }

 /**
  * Forced, so the player minimum is ignored. It fills the changes and pricesAfter but writes
  * nothing and leaves the schedule alone.
  */
 public static EconomySnapshot simulate() { return runUpdate(true, true); }
 /**
  * A real forced update that bypasses the player minimum and restarts the schedule from now.
  */
 public static EconomySnapshot runNow() {
  EconomySnapshot snapshot = runUpdate(false, true);
  scheduleNext(System.currentTimeMillis());
  return snapshot;
 }

 /**
  * Returns null when there is no data or migration is still pending. When an unforced run lacks
  * players, it returns the analysis without changes.
  */
 private static EconomySnapshot runUpdate(boolean simulate, boolean forced) {
  if (SimpleEco.DATA == null) return null;
  SimpleEco.DATA.fixNulls();
  if (SimpleEco.DATA.smartBalanceDataVersion < SMART_BALANCE_DATA_VERSION) {
   onServerDataLoaded();
   // The version is still low here only when onServerDataLoaded returned early because its backup
   // failed.
   if (SimpleEco.DATA.smartBalanceDataVersion < SMART_BALANCE_DATA_VERSION) return null;
  }
  Map<String, Long> beforePrices = PriceManager.allPrices();
  EconomySnapshot snapshot = analyze(beforePrices);
  // For example, with minimumPlayersForUpdate 3 and 2 sampled players, a timed update logs if
  // enabled and returns with no price changes.
  if (!forced && snapshot.playerCount < config.minimumPlayersForUpdate) {
   if (config.logEveryUpdate) SimpleEco.LOGGER.info("Skipped economy update. Players in active economy sample: {}/{}", snapshot.playerCount, config.minimumPlayersForUpdate);
   return snapshot;
  }
  List<PriceChangeResult> changes = DynamicPriceCalculator.calculate(snapshot, beforePrices, config);
  // Starts from a copy of every price, so unchanged items keep their old price and
  // applyPriceChanges receives the full map.
  Map<String, Long> newPrices = new LinkedHashMap<>(beforePrices);
  for (PriceChangeResult change : changes) newPrices.put(change.itemId, change.newPrice);
  snapshot.changes.addAll(changes);
  snapshot.changedPrices = changes.size();
  snapshot.pricesAfter.putAll(newPrices);
  // Prices, statistics and counter resets all happen before save, so the saved data holds the new
  // baseline; history is appended after that.
  if (!simulate) {
   PriceManager.applyPriceChanges(newPrices);
   SimpleEco.DATA.lastAutoPriceAdjustmentMillis = snapshot.timestampMillis;
   SimpleEco.DATA.lastAutoPriceAverageBalance = snapshot.averageBalance;
   SimpleEco.DATA.lastAutoPricePlayerCount = snapshot.playerCount;
   commitEconomyStatistics(snapshot);
   // Clearing these makes the next cycle count only market trades made after this rebalance.
   SimpleEco.DATA.marketItemsSoldSinceRebalance.clear();
   SimpleEco.DATA.marketItemsBoughtSinceRebalance.clear();
   SimpleEco.save();
   PriceHistoryStorage.add(snapshot);
   lastSnapshot = snapshot;
   log(snapshot);
  }
  return snapshot;
 }

 public static void setEnabled(boolean enabled) { config.enabled = enabled; saveConfig(); }
 /**
  * Clamped to at least one minute. Rescheduling applies the new interval at once.
  */
 public static void setIntervalMinutes(int minutes) { config.updateIntervalMinutes = Math.max(1, minutes); saveConfig(); scheduleNext(System.currentTimeMillis()); }
 public static void setTargetAverageBalance(long amount) { config.targetAverageBalance = Math.max(1L, amount); saveConfig(); }
 /**
  * The percent is clamped to 0.1–100 and stored as a fraction for both directions. For example,
  * 250 becomes 100 and gives limits of 1.0; 0.05 becomes 0.1 and gives 0.001.
  */
 public static void setMaxChangePercent(double percent) { config.maxPriceChangePercentPerCycle = Math.max(0.1, Math.min(100.0, percent)); config.maximumIncreasePerCycle = config.maxPriceChangePercentPerCycle / 100.0; config.maximumDecreasePerCycle = config.maxPriceChangePercentPerCycle / 100.0; saveConfig(); }
 /**
  * Marks the item in both frozenItems and its item rule, creating a rule if none exists.
  */
 public static void freeze(String itemId) { config.frozenItems.add(itemId); EconomyBotConfig.ItemRule rule = config.itemRules.computeIfAbsent(itemId, EconomyBotConfig::newRule); rule.dynamic = false; saveConfig(); }
 public static void unfreeze(String itemId) { config.frozenItems.remove(itemId); EconomyBotConfig.ItemRule rule = config.itemRules.computeIfAbsent(itemId, EconomyBotConfig::newRule); rule.dynamic = true; saveConfig(); }

 public static long nextUpdateMillis() { return nextUpdateMillis; }
 public static EconomySnapshot lastSnapshot() { return lastSnapshot; }
 public static List<EconomySnapshot> recentHistory(int limit) { return PriceHistoryStorage.recent(limit); }
 public static EconomySnapshot analyzeCurrent() { return analyze(PriceManager.allPrices()); }

 /**
  * Minutes are multiplied as a long, so large intervals do not overflow int. For example, 30
  * minutes is 1,800,000 ms.
  */
 private static void scheduleNext(long now) { nextUpdateMillis = now + config.updateIntervalMinutes * 60000L; }

 /**
  * Builds a fresh excluded set and timestamp on each call, so config changes apply at once.
  */
 private static EconomySnapshot analyze(Map<String, Long> prices) {
  return EconomyAnalyzer.snapshot(SimpleEco.DATA, prices, config, excludedAccounts(), System.currentTimeMillis());
 }

 /**
  * Called only for applied updates, so simulations never move these stored baselines.
  */
 private static void commitEconomyStatistics(EconomySnapshot snapshot) {
  SimpleEco.DATA.autoPriceStatsInitialized = true;
  SimpleEco.DATA.smoothedAutoPriceMedianBalance = snapshot.smoothedMedianBalance;
  SimpleEco.DATA.smoothedAutoPriceAverageBalance = snapshot.smoothedAverageBalance;
  SimpleEco.DATA.smoothedAutoPriceRobustAverageBalance = snapshot.smoothedRobustAverageBalance;
  SimpleEco.DATA.smoothedAutoPriceWealthyPercentage = snapshot.smoothedWealthyPlayerPercentage;
  SimpleEco.DATA.smoothedAutoPriceHighWealthScore = snapshot.smoothedHighWealthScore;
  SimpleEco.DATA.smoothedAutoPriceNetFlowRatio = snapshot.smoothedNetMoneyFlowRatio;
  SimpleEco.DATA.previousAutoPriceTotalEarned = snapshot.activeCumulativeEarned;
  SimpleEco.DATA.previousAutoPriceTotalSpent = snapshot.activeCumulativeSpent;
 }

 /**
  * Entries are lower-cased, and ignoredPlayers entries are also trimmed. An account ID that is not
  * a UUID, such as "abc", is excluded only when excludeOperators and
  * excludeLikelyNonPlayerAccounts are both on, because UUID.fromString throws on it.
  */
 private static Set<String> excludedAccounts() {
  Set<String> excluded = new HashSet<>();
  if (SimpleEco.DATA == null) return excluded;
  for (String ignored : config.ignoredPlayers) if (ignored != null && !ignored.isBlank()) excluded.add(ignored.trim().toLowerCase(Locale.ROOT));
  for (String accountId : SimpleEco.DATA.balances.keySet()) {
   if (accountId == null) continue;
   // A missing name becomes "", which looksLikeNonPlayer never matches.
   String name = SimpleEco.DATA.playerNames.getOrDefault(accountId, "");
   if (config.excludeLikelyNonPlayerAccounts && looksLikeNonPlayer(name)) {
    excluded.add(accountId.toLowerCase(Locale.ROOT));
    continue;
   }
   if (config.excludeOperators) {
    try {
     UUID uuid = UUID.fromString(accountId);
     if (Bukkit.getOfflinePlayer(uuid).isOp()) excluded.add(accountId.toLowerCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
     if (config.excludeLikelyNonPlayerAccounts) excluded.add(accountId.toLowerCase(Locale.ROOT));
    }
   }
  }
  return excluded;
 }

 /**
  * Matches exact names or known prefixes after trimming and lower-casing. For example, " NPC_Bob "
  * becomes "npc_bob" and matches, while "npcbob" does not.
  */
 private static boolean looksLikeNonPlayer(String name) {
  if (name == null) return false;
  String value = name.trim().toLowerCase(Locale.ROOT);
  return value.equals("npc") || value.equals("test") || value.equals("console") || value.equals("server") || value.startsWith("npc_") || value.startsWith("test_") || value.startsWith("[npc]");
 }

 /**
  * Reports the change with the largest absolute delta; on a tie the first one is kept, and with no
  * changes it reports "none".
  */
 private static void log(EconomySnapshot snapshot) {
  if (!config.logEveryUpdate || snapshot == null) return;
  String largest = "none";
  long largestDelta = 0L;
  for (PriceChangeResult change : snapshot.changes) {
   long delta = Math.abs(change.newPrice - change.oldPrice);
   if (delta > largestDelta) {
    largestDelta = delta;
    largest = change.itemId + " " + change.oldPrice + " -> " + change.newPrice;
   }
  }
  SimpleEco.LOGGER.info("Economy update completed. Total money: {}, average: {}, median: {} (smoothed {}), wealthy {}/{}, multiplier {}, inflation {}, changed prices {}, largest change {}, next update in {}m", snapshot.totalMoney, snapshot.averageBalance, snapshot.medianBalance, snapshot.smoothedMedianBalance, snapshot.wealthyPlayerCount, snapshot.playerCount, snapshot.economyMultiplier, snapshot.inflationLevel, snapshot.changedPrices, largest, config.updateIntervalMinutes);
 }

 /**
  * Analyzes live data rather than reusing lastSnapshot. Minutes round down and never go below 0:
  * 90,000 ms left shows 1m, and an overdue update shows 0m.
  */
 public static void sendStatus(Player player) {
  EconomySnapshot snapshot = analyzeCurrent();
  long minutes = Math.max(0L, (nextUpdateMillis - System.currentTimeMillis()) / 60000L);
  player.sendMessage(SimpleEco.prefix("Bot: " + (config.enabled ? "§aON" : "§cOFF") + " §7next update in §e" + minutes + "m"));
  player.sendMessage(SimpleEco.prefix("Total money: §a" + TooltipPriceFormatter.money(snapshot.totalMoney, PriceTooltipManager.config()) + " §7avg §e" + TooltipPriceFormatter.money(snapshot.averageBalance, PriceTooltipManager.config()) + " §7median §e" + TooltipPriceFormatter.money(snapshot.medianBalance, PriceTooltipManager.config())));
  // maximumIncreasePerCycle is stored as a fraction, so it is multiplied by 100 for display.
  player.sendMessage(SimpleEco.prefix("Target average: §e" + TooltipPriceFormatter.money(config.targetAverageBalance, PriceTooltipManager.config()) + " §7inflation §e" + snapshot.inflationLevel + " §7max increase §e" + (config.maximumIncreasePerCycle * 100.0) + "%"));
 }
}
