// Stand-in for a Paper server (the host of the Bukkit API stand-in), written for Simple Eco; not a real server.
package standin;

import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item meta with a display name, lore, an enchanted flag and a glint override.
 */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private boolean enchanted;
    private Boolean glintOverride;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLore(List<String> lore) {
        // Keeps the list itself, where a server copies it.
        this.lore = lore;
    }

    public void setEnchanted(boolean enchanted) {
        this.enchanted = enchanted;
    }

    public void setEnchantmentGlintOverride(Boolean glintOverride) {
        this.glintOverride = glintOverride;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public boolean hasEnchants() {
        return enchanted;
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return glintOverride != null;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }
}
