// Stand-in for the game server's plug-in API (not the real server).
package org.bukkit;

/**
 * Only five constants, so valueOf throws on most names that Bukkit's Material accepts.
 */
public enum Material {
	AIR,
	STONE,
	CHEST,
	NOTE_BLOCK,
	DIAMOND
}
