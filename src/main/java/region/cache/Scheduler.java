package region.cache;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the plug-in's tasks on the server's scheduler.
 */
public class Scheduler {

	/** Runs the task on the server thread at the next tick. */
	public static void run(Runnable task) {
		// Needs an enabled plug-in; Bukkit throws when a disabled plug-in schedules a task.
		Bukkit.getScheduler().runTask(PluginCore.getInstance(), task);
	}

	/**
	 * Async tasks go to another thread; otherwise the task runs at once on the calling thread,
	 * which also works while the plug-in is being disabled and no tick comes any more.
	 */
	public static void run(Runnable task, boolean async) {
		if (async) {
			runAsync(task);
		} else {
			task.run();
		}
	}

	public static void runAsync(Runnable task) {
		Bukkit.getScheduler().runTaskAsynchronously(PluginCore.getInstance(), task);
	}

	/** Runs the task after delay ticks, then every period ticks. */
	public static void schedule(Consumer<BukkitTask> task, long delay, long period) {
		// The server normally runs 20 ticks a second; the task receives its own BukkitTask and can
		// cancel itself.
		Bukkit.getScheduler().runTaskTimer(PluginCore.getInstance(), task, delay, period);
	}
}
