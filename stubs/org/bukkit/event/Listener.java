// Stand-in for the game server's plug-in API (not the real server).
package org.bukkit.event;

public interface Listener {
}
