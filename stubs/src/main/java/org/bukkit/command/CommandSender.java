// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.command;

/**
 * Anything that can send commands and receive messages: a player or the console.
 */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();
}
