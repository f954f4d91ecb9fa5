package org.bukkit.event.player;

import org.bukkit.entity.Player;

// Stand-in for Bukkit's event of a player leaving the server.
public class PlayerQuitEvent extends PlayerEvent {
	public PlayerQuitEvent(Player player) { super(player); }
}
