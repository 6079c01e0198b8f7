/* Stand-in for the Bukkit API: runs tasks on the server's thread after a number of ticks. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private record Task(long due, Runnable task) {
	}

	private final List<Task> tasks = new ArrayList<Task>();
	private long currentTick = 0;

	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.add(new Task(currentTick + delay, task));
	}

	/** Moves on one tick and runs the tasks then due, in the order they were scheduled. */
	public void tick() {
		currentTick++;
		List<Task> due = new ArrayList<Task>();
		tasks.removeIf(t -> (t.due() <= currentTick) && due.add(t));
		for (Task t : due) {
			t.task().run();
		}
	}
}
