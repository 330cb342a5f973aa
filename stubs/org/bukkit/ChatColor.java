// Stand-in for the game server's plug-in API (not the real server): colour codes for log text.
package org.bukkit;

/**
 * Only three colours here; Bukkit's ChatColor has sixteen plus formatting codes.
 */
public enum ChatColor {
	AQUA('b'),
	GREEN('a'),
	YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
