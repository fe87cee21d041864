// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit;

import java.util.Locale;

/**
 * Item and block types: a few dozen real names, enough for every price and protection rule.
 */
public enum Material {
    AIR, CAVE_AIR, WATER(false), LEGACY_STONE,
    STONE, COBBLESTONE, DIRT, SAND, OBSIDIAN, OAK_LOG, OAK_PLANKS, OAK_SAPLING,
    WHEAT, CARROT, BREAD, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, COOKED_BEEF,
    COAL, IRON_ORE, DIAMOND_ORE, RAW_IRON, IRON_INGOT, IRON_BLOCK, GOLD_INGOT, COPPER_INGOT,
    EMERALD, DIAMOND, DIAMOND_BLOCK, ANCIENT_DEBRIS, NETHERITE_SCRAP, NETHERITE_INGOT,
    NETHERITE_PICKAXE, NETHERITE_CHESTPLATE,
    IRON_PICKAXE, DIAMOND_SWORD, STONE_SHOVEL, IRON_HELMET, DIAMOND_BOOTS,
    BONE, STRING, GUNPOWDER, ENDER_PEARL, BLAZE_ROD,
    NETHER_STAR, BEACON, ELYTRA, SHULKER_SHELL, SHULKER_BOX, RED_SHULKER_BOX, ZOMBIE_SPAWN_EGG,
    COMMAND_BLOCK, BARRIER, BEDROCK, DRAGON_EGG, MUSIC_DISC_CAT, POTION, PAPER;

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));
    }

    /**
     * Matches a name with or without the minecraft namespace, in any case; null when unknown or
     * legacy.
     */
    public static Material matchMaterial(String name) {
        // This trims first, so padded names match here; real Bukkit does not trim.
        String filtered = name.trim().toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) filtered = filtered.substring("MINECRAFT:".length());
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) {
            if (!material.isLegacy() && material.name().equals(filtered)) return material;
        }
        return null;
    }
}
