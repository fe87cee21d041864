/*
 * Holds the economy's global state and the operations on it: the loaded EconomyData, the storage
 * it is saved to, and the per-player balance, bank, sale and purchase bookkeeping. init loads the
 * config files and then the data, and must run before isReady turns true. serverTick drives the
 * dynamic market, refreshes sidebars and autosaves, while shutdown saves and then clears state.
 * Most balance-changing methods are synchronized on the class, update the stat maps, invalidate
 * LeaderboardCache and save at once. Daily and weekly earnings are cleared by ensurePeriodKeys
 * whenever the date or week key changes.
 */
package tamir.simpleeco;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class SimpleEco {
  public static final String MOD_ID = "simpleeco";
  public static final String PLACEHOLDER_ID = "simpleeco";
  public static final long START_MONEY = 1000L;

  public static PluginLogger LOGGER = new PluginLogger(Logger.getLogger(MOD_ID));
  public static EconomyData DATA = new EconomyData();

  /**
   * Null until init runs; save returns false and isReady reports not ready while it is null.
   */
  private static EconomyStorage storage;
  private static Path configDir;

  /**
   * Tick counters for autosave and sidebar refresh; they only advance while isReady is true and
   * are reset to zero on shutdown.
   */
  private static int autosaveTicks;
  private static int hudTicks;
  /**
   * Join time in milliseconds for each online player, keyed by UUID string; it lives only in
   * memory, not in DATA, so it is empty after a restart.
   */
  private static final Map<String, Long> sessionStarts = new HashMap<>();

  private SimpleEco() {
  }

  public static void init(Path data) {
    configDir = data;
    // Config is loaded first because the code after it, such as startingMoney, reads
    // EcoConfig.current().
    EcoConfig.load(configDir.resolve("config.json"));
    EcoMessages.load(configDir.resolve("messages.json"));
    PriceManager.load(configDir.resolve("prices.json"));
    PriceTooltipManager.load(configDir.resolve("price-tooltips.json"));
    EconomyBotManager.load(configDir);

    storage = new EconomyStorage(configDir.resolve("economy.json"));
    DATA = storage.load();

    // A null load result falls back to empty data, and fixNulls plus ensurePeriodKeys prepare the
    // maps and day and week keys before the bot manager is told the data is loaded.
    if (DATA == null) DATA = new EconomyData();
    DATA.fixNulls();
    ensurePeriodKeys();
    EconomyBotManager.onServerDataLoaded();
    LeaderboardCache.invalidate();

    LOGGER.info("Initialized Simple Eco data at {} ({} tracked balances).",
        storage.file().toAbsolutePath(), DATA.balances.size());
  }

  public static void shutdown() {
    // Saving comes before the state is cleared so the last changes are written out.
    save();
    sessionStarts.clear();
    autosaveTicks = 0;
    hudTicks = 0;
    CurrencyManager.clearServerState();
    TeleportManager.clearServerState();
    EconomyBotManager.clearServerState();
    LeaderboardCache.invalidate();
  }

  public static void serverTick() {
    // Nothing runs, not even the counters, until init has set both storage and DATA.
    if (!isReady()) return;

    autosaveTicks++;
    if (DATA != null) DATA.fixNulls();

    if (moduleEnabled("dynamic_market")) {
      EconomyBotManager.tick();
    }

    hudTicks++;
    // Sidebars refresh every 100 ticks, which is five seconds at the standard 20 ticks per second.
    if (hudTicks >= 100) {
      hudTicks = 0;
      if (moduleEnabled("hud") && DATA != null) {
        for (Player player : Bukkit.getOnlinePlayers()) {
          SidebarManager.update(player);
        }
      }
    }

    // The autosave interval is at least 30 seconds: a configured 10 gives max(30, 10) * 20 = 600
    // ticks, while 120 gives 2400.
    int intervalTicks = Math.max(30, EcoConfig.current().autosaveSeconds) * 20;

    if (autosaveTicks >= intervalTicks) {
      autosaveTicks = 0;
      save();
    }
  }

  public static boolean save() {
    if (storage == null || DATA == null) return false;
    DATA.fixNulls();
    // Period keys are checked on every save so a day or week rollover clears the earnings maps
    // even when no sale happens.
    ensurePeriodKeys();
    return storage.save(DATA);
  }

  public static Path configDir() {
    return configDir;
  }

  public static Path worldDataFile() {
    return storage == null ? null : storage.file();
  }

  public static boolean isReady() {
    return storage != null && DATA != null;
  }

  public static void reloadConfigs() {
    if (configDir == null) return;

    EcoConfig.load(configDir.resolve("config.json"));
    EcoMessages.load(configDir.resolve("messages.json"));
    // Economy data is reloaded from storage as well; with no storage the current DATA is kept.
    DATA = storage == null ? DATA : storage.load();

    if (DATA == null) DATA = new EconomyData();
    DATA.fixNulls();
    ensurePeriodKeys();
    PriceManager.load(configDir.resolve("prices.json"));
    PriceTooltipManager.load(configDir.resolve("price-tooltips.json"));
    EconomyBotManager.reload();
    EconomyBotManager.onServerDataLoaded();
    LeaderboardCache.invalidate();

    LOGGER.info("Reloaded Simple Eco configuration and economy data from {}.",
        storage == null ? "no active storage" : storage.file());
  }

  public static long startingMoney() {
    return EcoConfig.current().startingMoney;
  }

  public static synchronized long balance(UUID id) {
    if (id == null) return 0L;

    if (DATA == null) DATA = new EconomyData();
    DATA.fixNulls();

    String key = id.toString();
    // A first lookup creates the account with the configured starting money and saves, so reading
    // a balance can write to disk.
    if (!DATA.balances.containsKey(key)) {
      DATA.getOrCreateBalance(id, startingMoney());
      LeaderboardCache.invalidate();
      save();
    }

    return DATA.balances.getOrDefault(key, startingMoney());
  }

  public static String balanceText(UUID id) {
    return MoneyUtil.money(balance(id));
  }

  public static String formatMoney(long amount) {
    return MoneyUtil.money(amount);
  }

  public static synchronized void setBalance(UUID id, long amount) {
    if (id == null) return;

    if (DATA == null) DATA = new EconomyData();
    DATA.fixNulls();

    // Negative amounts are clamped to zero unless negative balances are allowed.
    long value = EcoConfig.current().allowNegativeBalances ? amount : Math.max(0L, amount);
    DATA.balances.put(id.toString(), value);
    LeaderboardCache.invalidate();
    save();
  }

  public static synchronized void add(UUID id, long amount) {
    // Zero and negative amounts are ignored; remove is the way to lower a balance.
    if (amount <= 0L) return;

    addRaw(id, amount);
    bumpStat(DATA.totalEarned, id, amount);
    save();
  }

  public static synchronized long remove(UUID id, long amount) {
    if (amount <= 0L) return 0L;

    long before = balance(id);
    // The method returns what was actually taken: with a balance of 30, removing 50 with negatives
    // disallowed gives after = 0 and returns 30.
    long after = EcoConfig.current().allowNegativeBalances ? before - amount : Math.max(0L, before - amount);

    setBalance(id, after);
    return before - after;
  }

  public static synchronized boolean take(UUID id, long amount) {
    if (amount <= 0L) return false;
    // take is all-or-nothing: it fails without touching the balance when funds are short, so the
    // following remove never has to clamp.
    if (balance(id) < amount) return false;

    remove(id, amount);
    return true;
  }

  public static synchronized boolean transfer(Player sender, Player target, long amount) {
    if (amount <= 0L || sender == null || target == null) return false;
    // Paying yourself is rejected before any data changes.
    if (sender.getUniqueId().equals(target.getUniqueId())) return false;
    // Stats, the transaction log and the save happen only after transferBalance reports success.
    if (!DATA.transferBalance(sender.getUniqueId(), target.getUniqueId(), amount, startingMoney())) return false;
    LeaderboardCache.invalidate();

    bumpStat(DATA.totalSpent, sender.getUniqueId(), amount);
    bumpStat(DATA.moneySent, sender.getUniqueId(), amount);
    bumpStat(DATA.totalEarned, target.getUniqueId(), amount);
    bumpStat(DATA.moneyReceived, target.getUniqueId(), amount);
    recordTransaction(sender.getName() + " paid " + target.getName() + " " + MoneyUtil.money(amount));
    save();
    return true;
  }

  public static synchronized long depositToBank(UUID id, long requested) {
    if (id == null || requested <= 0L) return 0L;

    DATA.fixNulls();
    String key = id.toString();
    long wallet = balance(id);
    long bank = Math.max(0L, DATA.bankBalances.getOrDefault(key, 0L));
    // room keeps bank + amount from overflowing: amount is the smallest of wallet, request and
    // room, so with 500 in the wallet a request of 800 moves 500.
    long room = Long.MAX_VALUE - bank;
    long amount = Math.min(Math.min(wallet, requested), room);

    if (amount <= 0L) return 0L;

    DATA.balances.put(key, wallet - amount);
    DATA.bankBalances.put(key, bank + amount);
    LeaderboardCache.invalidate();
    save();
    return amount;
  }

  public static synchronized long withdrawFromBank(UUID id, long requested) {
    if (id == null || requested <= 0L) return 0L;

    DATA.fixNulls();
    String key = id.toString();
    long wallet = balance(id);
    long bank = Math.max(0L, DATA.bankBalances.getOrDefault(key, 0L));
    // This mirrors depositToBank, with room measured on the wallet side so the wallet cannot
    // overflow.
    long room = Long.MAX_VALUE - wallet;
    long amount = Math.min(Math.min(bank, requested), room);

    if (amount <= 0L) return 0L;

    DATA.bankBalances.put(key, bank - amount);
    DATA.balances.put(key, wallet + amount);
    LeaderboardCache.invalidate();
    save();
    return amount;
  }

  public static synchronized void recordSale(Player player, String itemName, long itemCount, long value) {
    if (player == null || value <= 0L) return;

    UUID id = player.getUniqueId();
    String key = id.toString();
    String cleanItem = itemName == null || itemName.isBlank()
        ? "Unknown Item"
        : itemName.contains(":") ? SellUtil.cleanName(itemName) : itemName;

    // Period keys are checked before the today and weekly maps are bumped, so the first sale of a
    // new day starts a fresh total.
    ensurePeriodKeys();
    addRaw(id, value);
    bumpStat(DATA.totalEarned, id, value);
    bumpStat(DATA.todayEarned, id, value);
    bumpStat(DATA.weeklyEarned, id, value);
    // itemsSold counts items, not money, and a zero or negative count is skipped by bumpStat.
    bumpStat(DATA.itemsSold, id, itemCount);

    DATA.lastSaleValue.put(key, value);
    DATA.lastSaleItem.put(key, cleanItem);
    recordTransaction(player.getName() + " sold " + itemCount + " " + cleanItem + " for " + MoneyUtil.money(value));
    save();
  }

  public static synchronized void recordMarketSale(String itemId, long amount) {
    if (DATA == null || amount <= 0L) return;

    DATA.fixNulls();
    String id = SellUtil.normalizeItemId(itemId);
    // Air is never counted. This method does not save, so the counts are written by the next save.
    if ("minecraft:air".equals(id)) return;

    DATA.marketItemsSoldSinceRebalance.merge(id, amount, StackValueCalculator::addNonNegative);
  }

  public static synchronized void recordPurchase(Player player, String itemName, int itemCount, long value, String currencyId) {
    if (player == null || itemCount <= 0 || value < 0L) return;

    DATA.fixNulls();
    String resolvedId = SellUtil.normalizeItemId(itemName);
    if (!"minecraft:air".equals(resolvedId)) {
      // Counts bought since the last rebalance are kept per normalized ID, and air is skipped.
      DATA.marketItemsBoughtSinceRebalance.merge(resolvedId, (long) itemCount, StackValueCalculator::addNonNegative);
    }

    String normalizedCurrency = CurrencyManager.normalize(currencyId);
    // Only money purchases add to totalSpent; other currencies and a value of 0 are still logged
    // but not counted.
    if ("money".equals(normalizedCurrency) && value > 0L) {
      bumpStat(DATA.totalSpent, player.getUniqueId(), value);
    }

    String item = itemName == null || itemName.isBlank() ? "Unknown Item" : SellUtil.cleanName(itemName);
    recordTransaction(player.getName() + " bought " + itemCount + "x " + item + " for "
        + CurrencyManager.format(currencyId, value));
    save();
  }

  public static long stat(Map<String, Long> map, UUID id) {
    return map == null || id == null ? 0L : map.getOrDefault(id.toString(), 0L);
  }

  public static String stringStat(Map<String, String> map, UUID id, String fallback) {
    if (map == null || id == null) return fallback;
    String value = map.get(id.toString());
    return value == null || value.isBlank() ? fallback : value;
  }

  public static boolean moduleEnabled(String id) {
    EcoConfig.Modules modules = EcoConfig.current().modules;

    return switch (id) {
      case "selling" -> modules.selling;
      case "dynamic_market" -> modules.dynamicMarket;
      case "auction_house" -> modules.auctionHouse;
      case "buy_orders" -> modules.buyOrders;
      case "player_shops" -> modules.playerShops;
      case "jobs" -> modules.jobs;
      case "daily_rewards" -> modules.dailyRewards;
      case "bank" -> modules.bank;
      case "teams" -> modules.teams;
      case "homes" -> modules.homes;
      case "teleport" -> modules.teleport;
      case "leaderboards" -> modules.leaderboards;
      case "placeholders" -> modules.placeholders;
      case "admin_panel" -> modules.adminPanel;
      case "backups" -> modules.backups;
      case "transaction_history" -> modules.transactionHistory;
      case "economy_health" -> modules.economyHealth;
      case "hud" -> modules.hud;
      // Any ID not listed, including "economy" itself, falls back to the economy module flag.
      default -> modules.economy;
    };
  }

  public static void recordPlayer(Player player) {
    if (player == null || DATA == null) return;
    DATA.fixNulls();

    long ts = System.currentTimeMillis();
    String key = player.getUniqueId().toString();

    DATA.playerNames.put(key, player.getName());
    // firstSeen is set only on the first join, while lastSeen and the session start are refreshed
    // at each join.
    DATA.firstSeen.putIfAbsent(key, ts);
    DATA.lastSeen.put(key, ts);
    sessionStarts.put(key, ts);

    // Calling balance makes sure the account exists with the starting money.
    balance(player.getUniqueId());
    LeaderboardCache.invalidate();
    save();
  }

  public static void recordDisconnect(Player player) {
    if (player == null || DATA == null) return;
    DATA.fixNulls();
    DATA.lastSeen.put(player.getUniqueId().toString(), System.currentTimeMillis());
    sessionStarts.remove(player.getUniqueId().toString());
    save();
  }

  public static long sessionStartedAt(UUID id) {
    return id == null ? 0L : sessionStarts.getOrDefault(id.toString(), 0L);
  }

  public static String nameFor(String uuidText) {
    if (uuidText == null || uuidText.isBlank()) return "Unknown Player";

    // Online players are checked first; text that is not a UUID skips this lookup and falls
    // through to the cached name.
    try {
      Player online = Bukkit.getPlayer(UUID.fromString(uuidText));
      if (online != null) return online.getName();
    } catch (IllegalArgumentException ignored) {
    }

    if (DATA != null) {
      DATA.fixNulls();
      String cached = DATA.playerNames.get(uuidText);
      if (cached != null && !cached.isBlank()) return cached;
    }

    return "Unknown Player";
  }

  public static boolean isOnline(String uuidText) {
    if (uuidText == null) return false;

    try {
      return Bukkit.getPlayer(UUID.fromString(uuidText)) != null;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  public static int rank(UUID id) {
    return LeaderboardCache.rank(id);
  }

  public static String prefix(String message) {
    return EcoMessages.get("prefix") + message;
  }

  public static void msg(CommandSender sender, String message) {
    if (sender != null) sender.sendMessage(prefix(message));
  }

  public static void recordTransaction(String line) {
    if (DATA == null || line == null || line.isBlank()) return;

    DATA.fixNulls();
    // Newest entries go to index 0 and the oldest are trimmed from the end; this method does not
    // save, so callers do.
    DATA.recentTransactions.add(0, Instant.now() + " " + line);
    int max = EcoConfig.current().performance.maxTransactionsPerPlayer;

    while (DATA.recentTransactions.size() > max) {
      DATA.recentTransactions.remove(DATA.recentTransactions.size() - 1);
    }
  }

  public static void recordAdminAction(CommandSender sender, String line) {
    if (DATA == null || line == null || line.isBlank()) return;

    DATA.fixNulls();
    String actor = sender instanceof Player player ? player.getName() : "Console";

    DATA.adminActions.add(0, Instant.now() + " " + actor + ": " + line);
    // Admin actions share the transaction cap and are also copied into the transaction log with an
    // ADMIN prefix.
    int max = EcoConfig.current().performance.maxTransactionsPerPlayer;

    while (DATA.adminActions.size() > max) {
      DATA.adminActions.remove(DATA.adminActions.size() - 1);
    }

    recordTransaction("ADMIN " + actor + ": " + line);
    save();
  }

  public static boolean isOp(CommandSender sender) {
    return sender == null || sender.isOp();
  }

  private static void addRaw(UUID id, long delta) {
    DATA.fixNulls();
    String key = id.toString();
    // A player without an entry starts from the starting money.
    long current = DATA.balances.getOrDefault(key, startingMoney());

    long updated;
    try {
      updated = Math.addExact(current, delta);
    } catch (ArithmeticException overflow) {
      // On overflow the balance saturates at the long limit in the direction of delta.
      updated = delta >= 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
    }

    if (!EcoConfig.current().allowNegativeBalances) {
      updated = Math.max(0L, updated);
    }

    DATA.balances.put(key, updated);
    LeaderboardCache.invalidate();
  }

  private static void bumpStat(Map<String, Long> map, UUID id, long amount) {
    if (map == null || id == null || amount <= 0L) return;
    // Non-positive amounts never touch a stat, and an existing total is combined with the new
    // amount through addNonNegative.
    map.merge(id.toString(), amount, StackValueCalculator::addNonNegative);
  }

  private static void ensurePeriodKeys() {
    if (DATA == null) return;
    DATA.fixNulls();

    // The server's default time zone is used, so the day rolls over at local midnight.
    LocalDate today = LocalDate.now(ZoneId.systemDefault());
    String day = today.toString();
    WeekFields fields = WeekFields.ISO;

    // The week key is the ISO week-based year, "-W" and the unpadded week number, so week 5 ends
    // in "-W5".
    String week = today.get(fields.weekBasedYear()) + "-W" + today.get(fields.weekOfWeekBasedYear());

    if (!day.equals(DATA.todayKey)) {
      DATA.todayKey = day;
      DATA.todayEarned.clear();
    }

    if (!week.equals(DATA.weekKey)) {
      DATA.weekKey = week;
      DATA.weeklyEarned.clear();
    }
  }
}
