// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.inventory.meta;

/**
 * Extra data on an item stack: name, lore, enchantments and glint.
 */
public interface ItemMeta {
    boolean hasDisplayName();

    boolean hasLore();

    boolean hasEnchants();

    boolean hasEnchantmentGlintOverride();

    /** True or false when overridden, null otherwise. */
    Boolean getEnchantmentGlintOverride();
}
