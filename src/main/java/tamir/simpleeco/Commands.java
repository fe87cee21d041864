/*
 * Static helpers that the command handlers share. They send prefixed messages, gate commands by
 * sender type and module state, and resolve a typed player name to a target record. They also
 * build tab-completion lists and parse numbers leniently. Several helpers read the shared
 * SimpleEco.DATA store and call fixNulls before touching its maps. updateOnlineTarget writes back
 * what resolveTarget found. For an offline target, it stores the name, clears the leaderboard
 * cache and saves.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Commands {
	/**
	 * online is null whenever the player was resolved from stored data or is not currently online.
	 */
	public record PlayerTarget(UUID uuid, String name, Player online) {}

	private Commands() {}
	public static void send(CommandSender sender, String message) { if (sender != null) sender.sendMessage(EcoMessages.get("prefix") + message); }
	/**
	 * Returns null for consoles and other non-player senders after telling them why, so callers
	 * must check for null before using the result.
	 */
	public static Player requirePlayer(CommandSender sender, String command) { if (sender instanceof Player player) return player; send(sender, EcoMessages.get("players_only")); if (SimpleEco.LOGGER != null) SimpleEco.LOGGER.info("Rejected player-only Simple Eco command /{} from a non-player source.", command); return null; }
	/**
	 * Readiness is checked first, so an uninitialized plugin reports not_initialized rather than
	 * feature_disabled.
	 */
	public static boolean requireModule(CommandSender sender, String module) { if (!SimpleEco.isReady()) { send(sender, EcoMessages.get("not_initialized")); return false; } if (SimpleEco.moduleEnabled(module)) return true; send(sender, EcoMessages.get("feature_disabled")); return false; }
	/**
	 * When the menu failed to open, it returns false without messaging, which leaves any error
	 * reporting to the caller.
	 */
	public static boolean menuResult(Player player, String command, String menu, boolean opened) { if (!opened) return false; player.sendMessage(SimpleEco.prefix("Opening the Simple Eco " + menu + "...")); return true; }

	/**
	 * Tries, in order: an exact online name, a case-insensitive match among stored names, a UUID
	 * string that already has a balance entry, then the server's offline-player lookup. Returns
	 * null on blank input or when nothing matches.
	 */
	public static PlayerTarget resolveTarget(String input) {
		if (input == null || input.isBlank()) return null;
		Player online = Bukkit.getPlayerExact(input);
		if (online != null) { SimpleEco.recordPlayer(online); return new PlayerTarget(online.getUniqueId(), online.getName(), online); }

		if (SimpleEco.DATA != null) {
			SimpleEco.DATA.fixNulls();
			for (var entry : SimpleEco.DATA.playerNames.entrySet()) {
				String name = entry.getValue();
				if (name == null || !name.equalsIgnoreCase(input)) continue;
				// A stored key that is not a valid UUID is skipped and the search continues. The
				// first matching entry in map iteration order wins.
				try { return new PlayerTarget(UUID.fromString(entry.getKey()), name, null); } catch (IllegalArgumentException ignored) {}
			}
		}

		try {
			UUID uuid = UUID.fromString(input);
			if (SimpleEco.DATA != null && SimpleEco.DATA.balances.containsKey(uuid.toString())) return new PlayerTarget(uuid, SimpleEco.nameFor(uuid.toString()), null);
		} catch (IllegalArgumentException ignored) {}

		// Last resort. It is only accepted if the server has seen the player, so unknown names
		// yield null.
		OfflinePlayer offline = Bukkit.getOfflinePlayer(input);
		if (offline.hasPlayedBefore() || offline.isOnline()) return new PlayerTarget(offline.getUniqueId(), offline.getName() == null ? input : offline.getName(), offline.getPlayer());
		return null;
	}

	/**
	 * An online target is refreshed through recordPlayer. Otherwise its name is written to
	 * playerNames, and the leaderboard cache is invalidated and saved so the new name shows up.
	 */
	public static void updateOnlineTarget(PlayerTarget target) {
		if (target.online() != null) SimpleEco.recordPlayer(target.online());
		else if (SimpleEco.DATA != null) { SimpleEco.DATA.fixNulls(); SimpleEco.DATA.playerNames.put(target.uuid().toString(), target.name()); LeaderboardCache.invalidate(); SimpleEco.save(); }
	}

	public static List<String> onlinePlayerNames(String partial) {
		String lower = partial == null ? "" : partial.toLowerCase();
		return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(lower)).collect(Collectors.toList());
	}

	/**
	 * Online names come first, then stored names with the same prefix. The duplicate check is
	 * case-sensitive, so two names differing only in case both appear.
	 */
	public static List<String> knownPlayerNames(String partial) {
		String lower = partial == null ? "" : partial.toLowerCase();
		List<String> names = new ArrayList<>(onlinePlayerNames(partial));
		if (SimpleEco.DATA != null) {
			SimpleEco.DATA.fixNulls();
			for (String name : SimpleEco.DATA.playerNames.values()) if (name != null && !name.isBlank() && name.toLowerCase().startsWith(lower) && !names.contains(name)) names.add(name);
		}
		return names;
	}

	/**
	 * Unlike the other completers, it matches the partial text anywhere in the id. It keeps only
	 * items with a positive price and returns at most 50.
	 */
	public static List<String> sellableItemIds(String partial) {
		String lower = partial == null ? "" : partial.toLowerCase();
		return PriceManager.allPrices().entrySet().stream()
				.filter(entry -> entry.getValue() != null && entry.getValue() > 0)
				.map(Map.Entry::getKey)
				.filter(id -> id.toLowerCase().contains(lower))
				.limit(50)
				.collect(Collectors.toList());
	}

	public static List<String> filter(List<String> options, String partial) {
		String lower = partial == null ? "" : partial.toLowerCase();
		return options.stream().filter(option -> option.toLowerCase().startsWith(lower)).collect(Collectors.toList());
	}

	/**
	 * The value must be non-null. Text that is not a number or is out of range returns null
	 * instead of throwing.
	 */
	public static Long parseLong(String value) { try { return Long.parseLong(value.trim()); } catch (NumberFormatException ignored) { return null; } }
	public static Integer parseInt(String value) { try { return Integer.parseInt(value.trim()); } catch (NumberFormatException ignored) { return null; } }
}
