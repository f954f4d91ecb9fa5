package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

// Stand-in for Bukkit's scheduler: an async task starts on the next tick, 50 ms on.
public class BukkitScheduler {
	private final List<CompletableFuture<Void>> tasks = new ArrayList<>();

	public synchronized void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		tasks.add(CompletableFuture.runAsync(task, CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS)));
	}

	// Waits for every task handed in so far.
	public synchronized void awaitTasks() {
		tasks.forEach(CompletableFuture::join);
		tasks.clear();
	}
}
