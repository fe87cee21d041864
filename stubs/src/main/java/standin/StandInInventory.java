// Stand-in for a Paper server (the host of the Bukkit API stand-in), written for Simple Eco; not a real server.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 36 storage slots, four armour slots and the off hand; the main hand is the selected hotbar slot.
 */
public class StandInInventory implements PlayerInventory {
    private final ItemStack[] slots = new ItemStack[41];
    private int heldSlot;

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stores the stack itself, where a server stores a copy.
        slots[slot] = stack;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack held = slots[heldSlot];
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slots are 0 to 8: " + slot);
        heldSlot = slot;
    }
}
