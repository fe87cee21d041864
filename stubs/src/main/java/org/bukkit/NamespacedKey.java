// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit;

/**
 * A namespaced id such as minecraft:diamond.
 */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Unlike Bukkit, never validates.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
