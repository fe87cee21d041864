/*
 * Prices a player's held item and main inventory for selling, using PriceManager prices and
 * StackValueCalculator stack values. inventorySales walks the inventory slots and skips empty,
 * protected and zero-value stacks. It builds SaleLine records, which inventoryValue sums.
 * cleanName turns namespaced item IDs into display names, and isProtectedFromBulkSell decides
 * which stacks a bulk sale must leave alone.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public class SellUtil {
  /**
   * One sellable stack found by inventorySales: its slot index, the stack itself, its ID, its
   * display name, its amount at scan time and its total sell value.
   */
  public record SaleLine(int slot, ItemStack stack, String itemId, String itemName, int count, long total) {}

  public static long handValue(Player player) {
    if (player == null) return 0;

    ItemStack held = player.getInventory().getItemInMainHand();
    // The held stack is priced directly and is not screened by isProtectedFromBulkSell, so a named
    // or enchanted item in hand still gets a value here.
    return StackValueCalculator.stackSellValue(PriceManager.getPrice(held), held);
  }

  public static long inventoryValue(Player player) {
    long total = 0;

    for (SaleLine line : inventorySales(player)) {
      total = StackValueCalculator.addNonNegative(total, line.total());
    }

    return total;
  }

  public static List<SaleLine> inventorySales(Player player) {
    List<SaleLine> lines = new ArrayList<>();
    if (player == null) return lines;

    PlayerInventory inv = player.getInventory();

    // Slots 0 to 35 are the hotbar and main storage of a Bukkit player inventory, so armor and
    // offhand slots are not scanned.
    for (int slot = 0; slot < 36; slot++) {
      ItemStack stack = inv.getItem(slot);
      if (Materials.isEmpty(stack)) continue;
      if (isProtectedFromBulkSell(stack)) continue;

      long price = PriceManager.getPrice(stack);
      long value = StackValueCalculator.stackSellValue(price, stack);

      // Stacks without a positive value are left out, so every returned line has a total above
      // zero.
      if (value <= 0) continue;

      String itemId = Materials.idOf(stack);

      lines.add(new SaleLine(
          slot,
          stack,
          itemId,
          cleanName(itemId),
          stack.getAmount(),
          value
      ));
    }

    return lines;
  }

  public static Material materialFromId(String id) {
    return Materials.material(id);
  }

  public static String normalizeItemId(String id) {
    return Materials.normalizeId(id);
  }

  public static String cleanName(String id) {
    if (id == null || id.isBlank()) return "Unknown Item";

    // Everything up to the first colon is dropped, then underscores become spaces and only the
    // first letter is capitalized: "minecraft:oak_log" becomes "oak log", then "Oak log".
    String clean = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;

    clean = clean.replace('_', ' ');

    if (clean.length() <= 1) return clean.toUpperCase();

    return clean.substring(0, 1).toUpperCase() + clean.substring(1);
  }

  public static boolean isProtectedFromBulkSell(ItemStack stack) {
    // An empty stack counts as protected, so callers that check only this method skip it too.
    if (Materials.isEmpty(stack)) return true;

    if (stack.hasItemMeta()) {
      ItemMeta meta = stack.getItemMeta();
      if (meta != null) {
        if (meta.hasDisplayName()) return true;
        if (meta.hasLore()) return true;
        if (meta.hasEnchants()) return true;
        // The glint protects the stack only when its override is explicitly set to true; an
        // override of false does not.
        if (meta.hasEnchantmentGlintOverride() && Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) {
          return true;
        }
      }
    }

    String id = Materials.idOf(stack);
    String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;

    // endsWith matches every shulker box variant, and contains matches any ID with netherite
    // anywhere in its path.
    return path.endsWith("shulker_box")
        || path.equals("elytra")
        || path.contains("netherite");
  }
}
