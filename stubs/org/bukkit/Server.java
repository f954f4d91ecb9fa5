/*
 * Unlike a real server, players here join, get items and XP, show and quit through console
 * commands. "stop" or the end of input waits for the scheduled tasks and then disables the plugin.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

// Stand-in for the Minecraft server: main loads the plugin and runs a console where players join and quit.
public class Server {
	private static final List<String> PARTS = List.of("inventory", "armor", "enderchest");
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();

	public PluginManager getPluginManager() { return pluginManager; }

	public BukkitScheduler getScheduler() { return scheduler; }

	public static void main(String[] args) throws Exception {
		Server server = Bukkit.getServer();
		JavaPlugin plugin = server.pluginManager.loadPlugin();
		Map<String, Player> players = new HashMap<>();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");) {
			String[] w = line.trim().split("\\s+");
			try {
				Player player = players.get(w[1]);
				switch (w[0]) {
				case "join" -> {
					player = new Player(w[1], UUID.fromString(w[2]));
					players.put(w[1], player);
					server.pluginManager.callEvent(new PlayerJoinEvent(player));
				}
				case "give" -> {
					ItemStack[][] parts = parts(player);
					parts[PARTS.indexOf(w[2])][Integer.parseInt(w[3])] = new ItemStack(Material.valueOf(w[4]), Integer.parseInt(w[5]));
					player.getInventory().setContents(parts[0]);
					player.getInventory().setArmorContents(parts[1]);
					player.getEnderChest().setContents(parts[2]);
				}
				case "xp" -> player.giveExp(Integer.parseInt(w[2]));
				case "show" -> System.out.println(PARTS + ": " + Arrays.deepToString(parts(player)) + ", xp " + player.getTotalExperience());
				case "quit" -> server.pluginManager.callEvent(new PlayerQuitEvent(players.remove(player.getName())));
				default -> throw new IllegalArgumentException("unknown command: " + w[0]);
				}
			} catch (RuntimeException e) {
				System.out.println("Cannot carry out '" + line + "': " + e);
			}
		}
		server.scheduler.awaitTasks();
		if (plugin != null) {
			server.pluginManager.disablePlugin(plugin);
		}
	}

	// The parts that PARTS names, in order.
	private static ItemStack[][] parts(Player player) {
		return new ItemStack[][] {player.getInventory().getContents(), player.getInventory().getArmorContents(),
				player.getEnderChest().getContents()};
	}
}
