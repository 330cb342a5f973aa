// Stand-in for the game server's plug-in API (not the real server): the host advances the ticks
// with tick(), and can wait for the async tasks with awaitAsync().
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final List<Task> tasks = new CopyOnWriteArrayList<>();
	private final AtomicInteger pendingAsync = new AtomicInteger();
	private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "async-task");
		thread.setDaemon(true);
		return thread;
	});
	private long currentTick;

	private class Task implements BukkitTask {
		final Plugin plugin;
		final Consumer<BukkitTask> body;
		final long period;
		long nextTick;

		Task(Plugin plugin, Consumer<BukkitTask> body, long delay, long period) {
			this.plugin = plugin;
			this.body = body;
			this.period = period;
			this.nextTick = currentTick + Math.max(1, delay);
			tasks.add(this);
		}
	}

	/** Runs the task on the server thread at the next tick. */
	public BukkitTask runTask(Plugin plugin, Runnable task) {
		return new Task(plugin, t -> task.run(), 1, 0);
	}

	public void runTaskAsynchronously(Plugin plugin, Runnable task) {
		pendingAsync.incrementAndGet();
		async.execute(() -> {
			try {
				task.run();
			} finally {
				pendingAsync.decrementAndGet();
			}
		});
	}

	/** Runs the task after delay ticks, then every period ticks. */
	public void runTaskTimer(Plugin plugin, Consumer<BukkitTask> task, long delay, long period) {
		new Task(plugin, task, delay, period);
	}

	public void cancelTasks(Plugin plugin) {
		// Async tasks keep running or queued here; Bukkit also cancels the plug-in's pending async
		// tasks.
		tasks.removeIf(task -> task.plugin == plugin);
	}

	/** Advances the server by the given number of ticks, running the tasks that fall due. */
	public void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			currentTick++;
			for (Task task : tasks) {
				if (task.nextTick != currentTick) {
					continue;
				}
				if (task.period > 0) {
					task.nextTick += task.period;
				} else {
					tasks.remove(task);
				}
				task.body.accept(task);
			}
		}
	}

	/** Waits until every async task, and those that they started, has finished. */
	public void awaitAsync() throws InterruptedException {
		while (pendingAsync.get() > 0) {
			Thread.sleep(5);
		}
	}
}
