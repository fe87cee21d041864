// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.inventory;

/**
 * A player's slots: 0 to 8 the hotbar, 9 to 35 storage, 36 to 39 armour and 40 the off hand.
 */
public interface PlayerInventory {
    /** The stack in the slot, or null when it is empty. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** The stack in the selected hotbar slot; an air stack when it is empty. */
    ItemStack getItemInMainHand();

    void setHeldItemSlot(int slot);
}
