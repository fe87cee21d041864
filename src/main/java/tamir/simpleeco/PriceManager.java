/*
 * Keeps the in-memory map of per-item prices, keyed by namespaced item id and backed by a
 * pretty-printed JSON file. load must run first: until it sets the file, save writes nothing.
 * Load, reset, bulk updates and allPrices fill in defaults for every non-legacy, non-air item
 * material and zero blocked items. The setters, reset and the update paths then save and call the
 * optional change listener. adjustPricesForEconomy scales default prices by the square root of the
 * average balance over the starting money, moving each current price at most about a quarter of
 * the way per call.
 */
package tamir.simpleeco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class PriceManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Deserializing into a LinkedHashMap keeps the file's key order, which putAll then carries
     * into prices.
     */
    private static final Type PRICE_MAP_TYPE = new TypeToken<LinkedHashMap<String, Long>>() {}.getType();
    private static final LinkedHashMap<String, Long> prices = new LinkedHashMap<>();
    private static Path file;
    private static Runnable changeListener;
    private static List<Material> itemMaterialsCache;

    /**
     * Saved entries come first, in file order, and items missing from the file are appended after
     * them. Any failure while reading or parsing backs up the file through FileRecovery and
     * rebuilds the map from defaults alone.
     */
    public static void load(Path pricesFile) {
        file = pricesFile;
        prices.clear();
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                Map<String, Long> loaded = GSON.fromJson(json, PRICE_MAP_TYPE);
                if (loaded != null) prices.putAll(loaded);
            }
            boolean changed = addMissingVanillaItems();
            changed |= forceBlockedItemsToZero();
            // Also writes the file when none existed yet, so the first load leaves a complete
            // price list on disk.
            if (!Files.exists(file) || changed) save();
        } catch (Exception e) {
            Path backup = FileRecovery.backupCorrupt(file, "prices");
            SimpleEco.LOGGER.error("Failed to load prices from {}. Rebuilding safe defaults. Backup: {}", file, backup, e);
            prices.clear();
            addMissingVanillaItems();
            forceBlockedItemsToZero();
            save();
        }
    }

    private static List<Material> itemMaterials() {
        // The material list is built on the first call and reused afterwards, since every fill and
        // adjustment pass walks it.
        if (itemMaterialsCache != null) return itemMaterialsCache;

        List<Material> out = new ArrayList<>();
        for (Material material : Material.values()) {
            if (!material.isLegacy() && !material.isAir() && material.isItem()) {
                out.add(material);
            }
        }
        itemMaterialsCache = out;
        return out;
    }

    /**
     * Returns 0 for null, air or a non-item material. An id with no entry gets its default price,
     * which is stored and written to disk at once but does not notify the listener. A stored
     * negative value is reported as 0.
     */
    public static long getPrice(Material material) {
        if (material == null || material.isAir() || !material.isItem()) return 0;
        String id = Materials.idOf(material);
        Long price = prices.get(id);
        if (price == null) {
            price = defaultPrice(id);
            prices.put(id, price);
            save();
        }
        return Math.max(0, price);
    }

    public static long getPrice(ItemStack stack) {
        if (Materials.isEmpty(stack)) return 0;
        return getPrice(stack.getType());
    }

    /**
     * Returns false for null, air or a non-item material. Otherwise it stores the price, clamped
     * to at least 0 and forced to 0 for blocked items, then saves and notifies.
     */
    public static boolean setPrice(Material material, long price) {
        if (material == null || material.isAir() || !material.isItem()) return false;
        String id = Materials.idOf(material);
        if (blockedItem(id)) price = 0;
        prices.put(id, Math.max(0, price));
        save();
        notifyPricesChanged();
        return true;
    }

    /**
     * The text id is resolved to a Material, and the key is rebuilt from that Material. This keeps
     * it matching the keys getPrice looks up. A result of AIR or a non-item is refused with false.
     */
    public static boolean setPrice(String itemId, long price) {
        Material material = Materials.material(itemId);
        if (material == Material.AIR || !material.isItem()) return false;
        String id = Materials.idOf(material);
        if (blockedItem(id)) price = 0;
        prices.put(id, Math.max(0, price));
        save();
        notifyPricesChanged();
        return true;
    }

    /**
     * Drops every stored entry, including ids outside the current item list, before refilling from
     * defaults.
     */
    public static void resetToDefaults() {
        prices.clear();
        addMissingVanillaItems();
        forceBlockedItemsToZero();
        save();
        notifyPricesChanged();
    }

    /**
     * Returns how many item prices changed. With an average balance four times the starting money,
     * the multiplier is 2, so a diamond's target is 2500. From 1250, one call moves it by
     * round(312.5) = 313 to 1563, and the next call moves it by 391 to 1954.
     */
    public static int adjustPricesForEconomy(Map<String, Long> balances) {
        long averageBalance = averageBalance(balances);
        double multiplier = priceMultiplier(averageBalance);
        boolean changed = addMissingVanillaItems();
        int adjusted = 0;
        for (Material material : itemMaterials()) {
            String id = Materials.idOf(material);
            long basePrice = defaultPrice(id);
            long currentPrice = Math.max(0, prices.getOrDefault(id, basePrice));
            long targetPrice = scaledPrice(basePrice, multiplier);
            long newPrice = moveToward(currentPrice, targetPrice);
            // Blocked items are zeroed after the move, so they never drift toward a scaled target.
            if (blockedItem(id)) newPrice = 0;
            if (newPrice != currentPrice) {
                prices.put(id, newPrice);
                adjusted++;
                changed = true;
            }
        }
        // Also catches blocked ids that are stored but not in the item material list.
        changed |= forceBlockedItemsToZero();
        if (changed) {
            save();
            notifyPricesChanged();
        }
        return adjusted;
    }

    /**
     * Returns a copy, so callers can modify it without touching the stored prices.
     */
    public static Map<String, Long> allPrices() {
        boolean changed = addMissingVanillaItems();
        changed |= forceBlockedItemsToZero();
        if (changed) save();
        return new LinkedHashMap<>(prices);
    }

    /**
     * Gives the built-in default, ignoring stored overrides and the economy multiplier. An
     * unprefixed id such as diamond is read as minecraft:diamond and returns 1250.
     */
    public static long getBasePrice(String itemId) {
        itemId = normalizeItemId(itemId);
        if (itemId == null || !itemId.contains(":")) return 0;
        return defaultPrice(itemId);
    }

    /**
     * The buy price is derived from the current sell price through the tooltip formatter and its
     * config.
     */
    public static long getBuyPrice(Material material) {
        long sellPrice = getPrice(material);
        return TooltipPriceFormatter.buyPrice(sellPrice, PriceTooltipManager.config());
    }

    /**
     * A null value counts as 0, and negative values are clamped to 0. An id with no stored entry
     * is compared against its default price, so a new price equal to that default is not stored.
     */
    public static void applyPriceChanges(Map<String, Long> newPrices) {
        if (newPrices == null || newPrices.isEmpty()) return;
        boolean changed = addMissingVanillaItems();
        for (Map.Entry<String, Long> entry : newPrices.entrySet()) {
            if (entry.getKey() == null) continue;
            String id = normalizeItemId(entry.getKey());
            if (id == null) continue;
            long newPrice = Math.max(0, entry.getValue() == null ? 0 : entry.getValue());
            if (blockedItem(id)) newPrice = 0;
            long oldPrice = Math.max(0, prices.getOrDefault(id, defaultPrice(id)));
            if (oldPrice != newPrice) {
                prices.put(id, newPrice);
                changed = true;
            }
        }
        changed |= forceBlockedItemsToZero();
        if (changed) {
            save();
            notifyPricesChanged();
        }
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null removes it.
     */
    public static void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    /**
     * Items whose price is 0, such as blocked items and potions, are left out. The rest are sorted
     * by namespaced id. Each getPrice call here may add a default and save.
     */
    public static List<Material> sortedItems() {
        List<Material> items = new ArrayList<>();
        for (Material material : itemMaterials()) {
            if (getPrice(material) <= 0) continue;
            items.add(material);
        }
        items.sort((a, b) -> Materials.idOf(a).compareTo(Materials.idOf(b)));
        return items;
    }

    /**
     * Matches the query against the full id or against the name with underscores as spaces. For
     * example, golden apple finds minecraft:golden_apple. A null query becomes empty and matches
     * every priced item.
     */
    public static List<Material> searchItems(String query) {
        String q = query == null ? "" : query.toLowerCase();
        List<Material> items = new ArrayList<>();
        for (Material material : sortedItems()) {
            String id = Materials.idOf(material);
            String name = id.substring(id.indexOf(':') + 1).replace('_', ' ');
            if (!id.toLowerCase().contains(q) && !name.toLowerCase().contains(q)) continue;
            items.add(material);
        }
        return items;
    }

    /**
     * Writes to a sibling .tmp file first and then moves it over the target. If an atomic move
     * throws, it retries as a plain replace. Failures are logged, not thrown.
     */
    public static void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(prices), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            SimpleEco.LOGGER.error("Failed to save prices to {}.", file, e);
        }
    }

    private static void notifyPricesChanged() {
        if (changeListener != null) changeListener.run();
    }

    /**
     * Only adds ids that are absent and never overwrites an existing price. It returns true if
     * anything was added.
     */
    private static boolean addMissingVanillaItems() {
        boolean changed = false;
        for (Material material : itemMaterials()) {
            String id = Materials.idOf(material);
            if (!prices.containsKey(id)) {
                prices.put(id, defaultPrice(id));
                changed = true;
            }
        }
        return changed;
    }

    private static boolean forceBlockedItemsToZero() {
        boolean changed = false;
        // Walks a copy of the keys, so the pass covers every stored id, including ones outside the
        // item material list.
        for (String id : new ArrayList<>(prices.keySet())) {
            if (blockedItem(id) && prices.getOrDefault(id, 0L) != 0) {
                prices.put(id, 0L);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Checks only the part after the colon, so the namespace is ignored. Null or blank ids count
     * as blocked. Every netherite_ item except the ingot and the scrap is blocked.
     */
    public static boolean blockedItem(String id) {
        id = normalizeItemId(id);
        if (id == null || !id.contains(":")) return true;

        String name = id.substring(id.indexOf(':') + 1);
        return name.contains("spawn_egg")
                || name.equals("elytra")
                || name.endsWith("shulker_box")
                || (name.startsWith("netherite_")
                && !name.equals("netherite_ingot")
                && !name.equals("netherite_scrap"))
                || name.equals("command_block")
                || name.equals("chain_command_block")
                || name.equals("repeating_command_block")
                || name.equals("structure_block")
                || name.equals("jigsaw")
                || name.equals("barrier")
                || name.equals("bedrock")
                || name.equals("debug_stick");
    }

    private static long averageBalance(Map<String, Long> balances) {
        // With no usable balances the average is the starting money, which yields a multiplier of
        // 1.0.
        if (balances == null || balances.isEmpty()) return SimpleEco.START_MONEY;
        double total = 0;
        int count = 0;
        // Null balances are skipped and negative ones count as 0. For example, the balances 100,
        // -50 and null give a total of 100 over 2 values, so the average is 50.
        for (Long balance : balances.values()) {
            if (balance == null) continue;
            total += Math.max(0, balance);
            count++;
        }
        if (count == 0) return SimpleEco.START_MONEY;
        return Math.max(0, Math.round(total / count));
    }

    /**
     * Takes the square root of the average divided by the starting money, clamped to the range 0.5
     * to 8. A ratio of 1 gives 1.0, a ratio of 100 gives 10, clamped to 8, and a ratio of 0.09
     * gives 0.3, raised to 0.5. A starting amount of 0 or less is divided as 1.
     */
    private static double priceMultiplier(long averageBalance) {
        double ratio = averageBalance / (double) Math.max(1, SimpleEco.START_MONEY);
        double multiplier = Math.sqrt(Math.max(0.0, ratio));
        return Math.max(0.5, Math.min(8.0, multiplier));
    }

    /**
     * A positive base price never scales below 1, so it cannot be rounded to 0.
     */
    private static long scaledPrice(long basePrice, double multiplier) {
        if (basePrice <= 0) return 0;
        return Math.max(1, Math.round(basePrice * multiplier));
    }

    /**
     * Each step is a quarter of the current price, rounded and at least 1, and it stops at the
     * target instead of overshooting. From 3 the step is round(0.75) = 1. A current price of 0
     * jumps straight to the target.
     */
    private static long moveToward(long currentPrice, long targetPrice) {
        if (currentPrice == targetPrice) return currentPrice;
        if (currentPrice <= 0) return targetPrice;
        long maxMove = Math.max(1, Math.round(currentPrice * 0.25));
        if (targetPrice > currentPrice) return Math.min(targetPrice, currentPrice + maxMove);
        return Math.max(targetPrice, currentPrice - maxMove);
    }

    /**
     * Rules are checked in order and the first match wins. For example, diamond_ore hits the
     * diamond_ prefix rule and gets 4500 before the ore rule could give it 130.
     */
    private static long defaultPrice(String id) {
        id = normalizeItemId(id);
        if (id == null || !id.contains(":")) return 0;
        String name = id.substring(id.indexOf(':') + 1);
        if (blockedItem(id)) return 0;

        if (name.equals("dragon_egg")) return 1_000_000;
        if (name.equals("elytra")) return 250_000;
        if (name.equals("nether_star")) return 125_000;
        if (name.equals("beacon")) return 90_000;
        if (name.equals("enchanted_golden_apple")) return 75_000;
        if (name.equals("totem_of_undying")) return 45_000;
        if (name.equals("heart_of_the_sea")) return 30_000;
        if (name.equals("trident")) return 25_000;
        if (name.equals("mace")) return 22_000;
        if (name.equals("end_crystal")) return 8_000;

        if (name.equals("netherite_ingot")) return 35_000;
        if (name.equals("netherite_scrap")) return 8_000;
        if (name.equals("ancient_debris")) return 7_500;
        if (name.contains("netherite")) return 18_000;

        if (name.equals("diamond")) return 1_250;
        if (name.equals("diamond_block")) return 11_250;
        if (name.startsWith("diamond_")) return 4_500;

        if (name.equals("emerald")) return 850;
        if (name.equals("emerald_block")) return 7_650;

        if (name.equals("gold_ingot")) return 260;
        if (name.equals("gold_block")) return 2_340;
        if (name.equals("raw_gold")) return 210;

        if (name.equals("iron_ingot")) return 120;
        if (name.equals("iron_block")) return 1_080;
        if (name.equals("raw_iron")) return 95;

        if (name.equals("copper_ingot")) return 35;
        if (name.equals("copper_block")) return 315;

        if (name.equals("coal")) return 20;
        if (name.equals("charcoal")) return 12;
        if (name.equals("coal_block")) return 180;

        if (name.equals("redstone")) return 18;
        if (name.equals("redstone_block")) return 162;

        if (name.equals("lapis_lazuli")) return 35;
        if (name.equals("lapis_block")) return 315;

        if (name.equals("quartz")) return 22;
        if (name.equals("amethyst_shard")) return 40;

        // Any name containing _ore that no earlier rule matched, such as deepslate_iron_ore, is
        // priced at 130.
        if (name.endsWith("_ore") || name.contains("_ore")) return 130;

        if (name.equals("shulker_shell")) return 6_000;
        if (name.endsWith("shulker_box")) return 14_000;

        if (name.equals("ender_pearl")) return 120;
        if (name.equals("blaze_rod")) return 220;
        if (name.equals("ghast_tear")) return 950;
        if (name.equals("phantom_membrane")) return 350;
        if (name.equals("slime_ball")) return 55;
        if (name.equals("magma_cream")) return 90;
        if (name.equals("gunpowder")) return 65;

        if (name.equals("bone")) return 15;
        if (name.equals("string")) return 12;
        if (name.equals("rotten_flesh")) return 4;
        if (name.equals("spider_eye")) return 20;
        if (name.equals("leather")) return 28;
        if (name.equals("rabbit_foot")) return 500;
        if (name.equals("nautilus_shell")) return 1_200;

        if (name.equals("golden_apple")) return 4_500;
        if (name.equals("apple")) return 15;
        if (name.equals("bread")) return 20;
        if (name.equals("wheat")) return 6;
        if (name.equals("carrot")) return 7;
        if (name.equals("potato")) return 7;
        if (name.equals("beetroot")) return 6;
        if (name.equals("sugar_cane")) return 10;
        if (name.equals("pumpkin")) return 35;
        if (name.equals("melon_slice")) return 4;
        if (name.equals("cactus")) return 8;
        if (name.equals("bamboo")) return 3;
        if (name.equals("kelp")) return 2;
        if (name.equals("cooked_beef") || name.equals("cooked_porkchop")) return 35;
        if (name.equals("beef") || name.equals("porkchop")) return 22;
        if (name.equals("cooked_chicken") || name.equals("cooked_mutton") || name.equals("cooked_rabbit")) return 25;
        if (name.equals("chicken") || name.equals("mutton") || name.equals("rabbit")) return 16;
        if (name.contains("fish") || name.equals("cod") || name.equals("salmon")) return 18;

        if (name.endsWith("_log") || name.endsWith("_stem") || name.endsWith("_wood") || name.endsWith("_hyphae")) return 12;
        if (name.endsWith("_planks")) return 4;
        if (name.endsWith("_sapling")) return 18;
        if (name.contains("leaves")) return 2;

        if (name.equals("obsidian")) return 180;
        if (name.equals("crying_obsidian")) return 220;
        if (name.equals("end_stone")) return 25;
        if (name.equals("netherrack")) return 2;
        if (name.equals("dirt") || name.equals("coarse_dirt") || name.equals("rooted_dirt")) return 1;
        if (name.equals("sand") || name.equals("red_sand") || name.equals("gravel")) return 2;
        // Catches the many stone and deepslate variants, such as cobbled_deepslate, at 3.
        if (name.contains("stone") || name.contains("deepslate") || name.contains("blackstone")) return 3;
        if (name.contains("glass")) return 6;
        if (name.contains("terracotta")) return 10;
        if (name.contains("concrete")) return 8;
        if (name.contains("wool")) return 7;
        if (name.contains("music_disc")) return 2_500;
        // A price of 0 keeps these items out of sortedItems and searchItems.
        if (name.contains("potion")) return 0;
        // Reached only by tools that no earlier rule matched, so iron_sword gets 150 while
        // diamond_sword already got 4500.
        if (name.contains("sword") || name.contains("axe") || name.contains("pickaxe") || name.contains("shovel") || name.contains("hoe")) return 150;
        if (name.contains("helmet") || name.contains("chestplate") || name.contains("leggings") || name.contains("boots")) return 200;

        // String.hashCode depends only on the characters, so each unmatched name gets the same
        // small price on every run, typically from 3 to 35.
        int hash = Math.abs(name.hashCode());
        return 3L + (hash % 33L);
    }

    /**
     * Null or blank input gives null. Otherwise the id is trimmed, lowercased and given the
     * minecraft namespace when it has none, so " Diamond " becomes minecraft:diamond.
     */
    private static String normalizeItemId(String itemId) {
        if (itemId == null || itemId.isBlank()) return null;

        String id = itemId.trim().toLowerCase();
        if (!id.contains(":")) id = "minecraft:" + id;
        return id;
    }
}
