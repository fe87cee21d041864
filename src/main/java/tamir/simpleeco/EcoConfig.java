/*
 * Holds the plugin configuration as one shared static instance, read from JSON with Gson,
 * normalized by fix, and written back. load reads the file. If reading or parsing fails, it backs
 * up the file and falls back to defaults. Each path through load ends in save, so the file
 * afterwards holds the normalized values and any fields it lacked. save does nothing until load
 * has supplied a path.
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

public class EcoConfig {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * load replaces this object outright, so a reference taken from current() before a reload
	 * keeps the old values.
	 */
	private static EcoConfig current = new EcoConfig();
	private static Path file;

	public long startingMoney = SimpleEco.START_MONEY;
	public String currencySymbol = "$";
	public String currencyName = "Coins";
	public boolean allowNegativeBalances = false;
	public long maxPaymentAmount = 1_000_000_000L;
	public boolean enableLeaderboard = true;
	public boolean enablePlaceholderApi = true;
	public boolean enableSellSystem = true;
	public boolean debugMode = false;
	/**
	 * fix overwrites this with performance.autosaveMinutes converted to seconds.
	 */
	public int autosaveSeconds = 300;
	public Modules modules = new Modules();
	public Performance performance = new Performance();

	public static class Modules {
		public boolean economy = true;
		public boolean selling = true;
		/**
		 * Written under the snake_case name; the camelCase name is also accepted when reading.
		 */
		@SerializedName(value = "dynamic_market", alternate = "dynamicMarket") public boolean dynamicMarket = true;
		@SerializedName(value = "auction_house", alternate = "auctionHouse") public boolean auctionHouse = false;
		@SerializedName(value = "buy_orders", alternate = "buyOrders") public boolean buyOrders = false;
		@SerializedName(value = "player_shops", alternate = "playerShops") public boolean playerShops = false;
		public boolean jobs = false;
		@SerializedName(value = "daily_rewards", alternate = "dailyRewards") public boolean dailyRewards = true;
		public boolean bank = true;
		public boolean teams = false;
		public boolean homes = true;
		public boolean teleport = true;
		public boolean leaderboards = true;
		public boolean placeholders = true;
		@SerializedName(value = "admin_panel", alternate = "adminPanel") public boolean adminPanel = true;
		public boolean backups = true;
		@SerializedName(value = "transaction_history", alternate = "transactionHistory") public boolean transactionHistory = true;
		@SerializedName(value = "economy_health", alternate = "economyHealth") public boolean economyHealth = true;
		public boolean hud = false;

		/**
		 * The economy module cannot be disabled; fix forces it back on.
		 */
		public void fix() {
			economy = true;
		}
	}

	public static class Performance {
		public int leaderboardUpdateSeconds = 60;
		public int marketUpdateMinutes = 30;
		public int autosaveMinutes = 5;
		public int maxTransactionsPerPlayer = 500;
		public int maxAuctionListingsPerPlayer = 20;

		/**
		 * Raises each value to its minimum so that zero, negative or too-small settings still
		 * work.
		 */
		public void fix() {
			if (leaderboardUpdateSeconds < 10) leaderboardUpdateSeconds = 10;
			if (marketUpdateMinutes < 1) marketUpdateMinutes = 1;
			if (autosaveMinutes < 1) autosaveMinutes = 1;
			if (maxTransactionsPerPlayer < 25) maxTransactionsPerPlayer = 25;
			if (maxAuctionListingsPerPlayer < 1) maxAuctionListingsPerPlayer = 1;
		}
	}

	public static void load(Path configFile) {
		file = configFile;

		try {
			if (Files.exists(file)) {
				String json = Files.readString(file, StandardCharsets.UTF_8);
				EcoConfig loaded = GSON.fromJson(json, EcoConfig.class);
				// Gson returns null for empty content, which falls through to the defaults below.
				if (loaded != null) {
					current = loaded;
					current.fix();
					save();
					return;
				}
			}
		} catch (Exception e) {
				// Copies the unreadable file aside before the save of the defaults below
				// overwrites it.
				Path backup = FileRecovery.backupCorrupt(file, "configuration");
				SimpleEco.LOGGER.error("Failed to load {}. Using defaults. Backup: {}", file, backup, e);
		}

		current = new EcoConfig();
		current.fix();
		save();
	}

	public static EcoConfig current() {
		return current;
	}

	public static void save() {
		if (file == null) return;

		try {
			Files.createDirectories(file.getParent());
			// Writes to a sibling temp file and then moves it over the real file, so a failed
			// write does not truncate it. If an atomic move is not supported, it falls back to a
			// plain replace.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.writeString(tmp, GSON.toJson(current), StandardCharsets.UTF_8);
			try {
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException ignored) {
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			SimpleEco.LOGGER.error("Failed to save configuration to {}.", file, e);
		}
	}

	private void fix() {
		if (modules == null) modules = new Modules();
		if (performance == null) performance = new Performance();

		if (startingMoney < 0) startingMoney = 0;
		if (currencySymbol == null || currencySymbol.isBlank()) currencySymbol = "$";
		if (currencyName == null || currencyName.isBlank()) currencyName = "Coins";
		if (maxPaymentAmount < 1) maxPaymentAmount = 1;
		if (autosaveSeconds < 30) autosaveSeconds = 30;

		modules.fix();
		performance.fix();

		// These top-level flags can only switch modules off, never on.
		if (!enableLeaderboard) modules.leaderboards = false;
		if (!enablePlaceholderApi) modules.placeholders = false;
		if (!enableSellSystem) modules.selling = false;

		// For example, autosaveMinutes 5 gives 300 seconds. Since minutes are at least 1, the
		// result is at least 60, and any autosaveSeconds read from the file is replaced.
		autosaveSeconds = Math.max(30, performance.autosaveMinutes * 60);
	}
}
