/*
 * Holds the persisted economy state: per-account maps keyed by account ID string, auctions,
 * orders, shops, teams, homes, ID counters, and the auto-price statistics that EconomyBotManager
 * commits. fixNulls replaces fields left null or out of range after loading, trims the transaction
 * lists, fixes nested objects, and copies single homes into multiHomes. The synchronized balance
 * methods call it before touching balances, create missing accounts, and move money under the
 * instance lock.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EconomyData {
 /**
  * Keyed by UUID string through getOrCreateBalance; new entries start at the starting balance
  * clamped to zero or more.
  */
 public Map<String, Long> balances = new HashMap<>();
 public Map<String, String> playerNames = new HashMap<>();
 public Map<String, Long> totalEarned = new HashMap<>();
 public Map<String, Long> totalSpent = new HashMap<>();
 public Map<String, Long> moneySent = new HashMap<>();
 public Map<String, Long> moneyReceived = new HashMap<>();
 public Map<String, Long> itemsSold = new HashMap<>();
 public Map<String, Long> bankBalances = new HashMap<>();
 public Map<String, String> currentJobs = new HashMap<>();
 public Map<String, Long> jobXp = new HashMap<>();
 public Map<String, Long> auctionsCompleted = new HashMap<>();
 public Map<String, Long> ordersCompleted = new HashMap<>();
 public Map<String, Long> dailyStreak = new HashMap<>();
 public Map<String, Long> lastDailyClaim = new HashMap<>();
 public Map<String, Boolean> hudEnabled = new HashMap<>();
 public Map<String, Long> lastSaleValue = new HashMap<>();
 public Map<String, String> lastSaleItem = new HashMap<>();
 public Map<String, Long> todayEarned = new HashMap<>();
 public Map<String, Long> weeklyEarned = new HashMap<>();
 public Map<String, Long> firstSeen = new HashMap<>();
 public Map<String, Long> lastSeen = new HashMap<>();
 /**
  * Per-item trade counts since the last applied auto-price update; EconomyBotManager clears both
  * after each one.
  */
 public Map<String, Long> marketItemsSoldSinceRebalance = new HashMap<>();
 public Map<String, Long> marketItemsBoughtSinceRebalance = new HashMap<>();
 public String todayKey = "";
 public String weekKey = "";
 public String economyName = "Simple Eco";

 public List<Auction> auctions = new ArrayList<>();
 public List<Order> orders = new ArrayList<>();
 public Map<String, Map<String, Long>> currencyBalances = new HashMap<>();
 public Map<String, CurrencyDefinition> currencies = new HashMap<>();
 public Map<String, CustomShop> customShops = new HashMap<>();
 public Map<String, FriendProfile> friends = new HashMap<>();
 public Map<String, TeamData> teams = new HashMap<>();
 public Map<String, String> playerTeams = new HashMap<>();
 public Map<String, Boolean> teamChatMode = new HashMap<>();
 public Map<String, String> privateChatTargets = new HashMap<>();
 public SidebarConfig sidebar = new SidebarConfig();
 public TeleportConfig teleport = new TeleportConfig();
 public boolean sellingEnabled = true;
 public boolean shopEnabled = true;
 public List<String> recentTransactions = new ArrayList<>();
 public List<String> adminActions = new ArrayList<>();
 public Map<String, HomePosition> homes = new HashMap<>();
 public Map<String, Map<String, HomePosition>> multiHomes = new HashMap<>();

 /**
  * Next IDs to assign; fixNulls raises any value below 1 to 1.
  */
 public int nextAuctionId = 1;
 public int nextOrderId = 1;
 public int nextCustomShopId = 1;
 public int nextTeamId = 1;
 public int maxTeamMembers = 5;
 /**
  * Written by EconomyBotManager after each applied update; fixNulls clamps negative values to
  * zero.
  */
 public long lastAutoPriceAdjustmentMillis = 0L;
 public long lastAutoPriceAverageBalance = 0L;
 public int lastAutoPricePlayerCount = 0;
 /**
  * Zero means no Smart Balance migration has run; EconomyBotManager compares this with its own
  * version constant.
  */
 public int smartBalanceDataVersion = 0;

 /**
  * Set to true when the first applied update commits the smoothed statistics below.
  */
 public boolean autoPriceStatsInitialized = false;
 public long smoothedAutoPriceMedianBalance = 0L;
 public long smoothedAutoPriceAverageBalance = 0L;
 public long smoothedAutoPriceRobustAverageBalance = 0L;
 /**
  * fixNulls keeps the two scores within 0–1 and the net flow ratio within -1 to 1.
  */
 public double smoothedAutoPriceWealthyPercentage = 0.0D;
 public double smoothedAutoPriceHighWealthScore = 0.0D;
 public double smoothedAutoPriceNetFlowRatio = 0.0D;
 /**
  * Cumulative earned and spent totals from the last applied update, stored as the baseline for the
  * next cycle.
  */
 public long previousAutoPriceTotalEarned = 0L;
 public long previousAutoPriceTotalSpent = 0L;

 /**
  * Each check replaces only null or out-of-range values, so repeated calls leave fixed fields as
  * they are.
  */
 public void fixNulls() {
  if (balances == null) balances = new HashMap<>();
  if (playerNames == null) playerNames = new HashMap<>();
  if (totalEarned == null) totalEarned = new HashMap<>();
  if (totalSpent == null) totalSpent = new HashMap<>();
  if (moneySent == null) moneySent = new HashMap<>();
  if (moneyReceived == null) moneyReceived = new HashMap<>();
  if (itemsSold == null) itemsSold = new HashMap<>();
  if (bankBalances == null) bankBalances = new HashMap<>();
  if (currentJobs == null) currentJobs = new HashMap<>();
  if (jobXp == null) jobXp = new HashMap<>();
  if (auctionsCompleted == null) auctionsCompleted = new HashMap<>();
  if (ordersCompleted == null) ordersCompleted = new HashMap<>();
  if (dailyStreak == null) dailyStreak = new HashMap<>();
  if (lastDailyClaim == null) lastDailyClaim = new HashMap<>();
  if (hudEnabled == null) hudEnabled = new HashMap<>();
  if (lastSaleValue == null) lastSaleValue = new HashMap<>();
  if (lastSaleItem == null) lastSaleItem = new HashMap<>();
  if (todayEarned == null) todayEarned = new HashMap<>();
  if (weeklyEarned == null) weeklyEarned = new HashMap<>();
  if (firstSeen == null) firstSeen = new HashMap<>();
  if (lastSeen == null) lastSeen = new HashMap<>();
  if (marketItemsSoldSinceRebalance == null) marketItemsSoldSinceRebalance = new HashMap<>();
  if (marketItemsBoughtSinceRebalance == null) marketItemsBoughtSinceRebalance = new HashMap<>();
  if (todayKey == null) todayKey = "";
  if (weekKey == null) weekKey = "";
  // A blank name is treated like a missing one and restored to the default.
  if (economyName == null || economyName.isBlank()) economyName = "Simple Eco";
  if (auctions == null) auctions = new ArrayList<>();
  if (orders == null) orders = new ArrayList<>();
  if (currencyBalances == null) currencyBalances = new HashMap<>();
  if (currencies == null) currencies = new HashMap<>();
  if (customShops == null) customShops = new HashMap<>();
  if (friends == null) friends = new HashMap<>();
  if (teams == null) teams = new HashMap<>();
  if (playerTeams == null) playerTeams = new HashMap<>();
  if (teamChatMode == null) teamChatMode = new HashMap<>();
  if (privateChatTargets == null) privateChatTargets = new HashMap<>();
  if (sidebar == null) sidebar = new SidebarConfig();
  if (teleport == null) teleport = new TeleportConfig();
  if (recentTransactions == null) recentTransactions = new ArrayList<>();
  if (adminActions == null) adminActions = new ArrayList<>();
  if (homes == null) homes = new HashMap<>();
  if (multiHomes == null) multiHomes = new HashMap<>();
  if (nextAuctionId < 1) nextAuctionId = 1;
  if (nextOrderId < 1) nextOrderId = 1;
  if (nextCustomShopId < 1) nextCustomShopId = 1;
  if (nextTeamId < 1) nextTeamId = 1;
  if (maxTeamMembers < 1) maxTeamMembers = 1;
  if (lastAutoPriceAdjustmentMillis < 0L) lastAutoPriceAdjustmentMillis = 0L;
  if (lastAutoPriceAverageBalance < 0L) lastAutoPriceAverageBalance = 0L;
  if (lastAutoPricePlayerCount < 0) lastAutoPricePlayerCount = 0;
  if (smartBalanceDataVersion < 0) smartBalanceDataVersion = 0;
  if (smoothedAutoPriceMedianBalance < 0L) smoothedAutoPriceMedianBalance = 0L;
  if (smoothedAutoPriceAverageBalance < 0L) smoothedAutoPriceAverageBalance = 0L;
  if (smoothedAutoPriceRobustAverageBalance < 0L) smoothedAutoPriceRobustAverageBalance = 0L;
  // NaN has to be reset before clamping, because Math.max and Math.min return NaN when given NaN.
  if (!Double.isFinite(smoothedAutoPriceWealthyPercentage)) smoothedAutoPriceWealthyPercentage = 0.0D;
  smoothedAutoPriceWealthyPercentage = Math.max(0.0D, Math.min(1.0D, smoothedAutoPriceWealthyPercentage));
  if (!Double.isFinite(smoothedAutoPriceHighWealthScore)) smoothedAutoPriceHighWealthScore = 0.0D;
  smoothedAutoPriceHighWealthScore = Math.max(0.0D, Math.min(1.0D, smoothedAutoPriceHighWealthScore));
  if (!Double.isFinite(smoothedAutoPriceNetFlowRatio)) smoothedAutoPriceNetFlowRatio = 0.0D;
  smoothedAutoPriceNetFlowRatio = Math.max(-1.0D, Math.min(1.0D, smoothedAutoPriceNetFlowRatio));
  if (previousAutoPriceTotalEarned < 0L) previousAutoPriceTotalEarned = 0L;
  if (previousAutoPriceTotalSpent < 0L) previousAutoPriceTotalSpent = 0L;
  sidebar.fix();
  teleport.fix();

  // Both lists are cut to the same limit by removing entries from the end. For example, with a
  // limit of 100, 120 entries keep the first 100.
  int transactionLimit = EcoConfig.current().performance.maxTransactionsPerPlayer;
  while (recentTransactions.size() > transactionLimit) recentTransactions.remove(recentTransactions.size() - 1);
  while (adminActions.size() > transactionLimit) adminActions.remove(adminActions.size() - 1);

  for (CurrencyDefinition currency : currencies.values()) if (currency != null) currency.fix();
  for (CustomShop shop : customShops.values()) if (shop != null) shop.fix();
  for (FriendProfile profile : friends.values()) if (profile != null) profile.fix();
  for (TeamData team : teams.values()) if (team != null) team.fix();
  // A non-null single home becomes home "1" only when that player has no "1" yet; homes itself is
  // left unchanged.
  for (Map.Entry<String, HomePosition> entry : homes.entrySet()) {
   if (entry.getValue() == null) continue;
   Map<String, HomePosition> map = multiHomes.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
   map.putIfAbsent("1", entry.getValue());
  }
 }

 /**
  * Only a missing account is stored, at max(0, startingBalance); an existing balance is returned
  * unchanged. A null UUID returns 0 without creating an entry.
  */
 public synchronized long getOrCreateBalance(UUID uuid, long startingBalance) {
  if (uuid == null) return 0L;
  fixNulls();
  return balances.computeIfAbsent(uuid.toString(), k -> Math.max(0L, startingBalance));
 }

 /**
  * Both accounts are created before the checks, so a rejected transfer can still add entries. The
  * overflow check rejects, for example, a target at Long.MAX_VALUE - 5 receiving 10.
  */
 public synchronized boolean transferBalance(UUID sender, UUID target, long amount, long startingBalance) {
  if (sender == null || target == null || sender.equals(target) || amount <= 0L) return false;
  long senderBalance = getOrCreateBalance(sender, startingBalance);
  long targetBalance = getOrCreateBalance(target, startingBalance);
  if (senderBalance < amount) return false;
  if (targetBalance > Long.MAX_VALUE - amount) return false;
  balances.put(sender.toString(), senderBalance - amount);
  balances.put(target.toString(), targetBalance + amount);
  return true;
 }
}
