// Stand-in for the game server's plug-in API (not the real server): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
}
