// Stand-in for the Bukkit server API, written from what Simple Eco calls; not the real Bukkit.
package org.bukkit.event;

/**
 * Something that happened on the server.
 */
public abstract class Event {
}
