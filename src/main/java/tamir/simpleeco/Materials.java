package tamir.simpleeco;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Conversions between materials, stacks and namespaced item ids such as minecraft:diamond.
 */
public final class Materials {
    private Materials() {
    }

    public static boolean isEmpty(ItemStack stack) {
        // An amount below 1 counts as empty even for a non-air type, so callers never price a
        // zero-size stack.
        return stack == null || stack.getType() == null || stack.getType().isAir() || stack.getAmount() < 1;
    }

    public static String idOf(Material material) {
        // The namespaced key, e.g. minecraft:diamond.
        return material.getKey().toString();
    }

    /**
     * An empty stack gives minecraft:air.
     */
    public static String idOf(ItemStack stack) {
        return isEmpty(stack) ? "minecraft:air" : idOf(stack.getType());
    }

    /**
     * The material for an id with or without namespace, in any case; AIR when unknown, never null.
     */
    public static Material material(String id) {
        Material material = id == null || id.isBlank() ? null : Material.matchMaterial(id);
        // AIR stands for both an unknown id and a real air id, so callers cannot tell them apart.
        return material == null ? Material.AIR : material;
    }

    /**
     * Trimmed and lowercase, with minecraft: added when there is no namespace; minecraft:air when
     * blank.
     */
    public static String normalizeId(String id) {
        if (id == null || id.isBlank()) return "minecraft:air";
        String value = id.trim().toLowerCase(Locale.ROOT);
        // Only adds the namespace and never checks that the item exists, so no_such_item becomes
        // minecraft:no_such_item.
        return value.contains(":") ? value : "minecraft:" + value;
    }
}
