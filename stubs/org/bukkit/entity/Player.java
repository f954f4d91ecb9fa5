package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

// Stand-in for Bukkit's player: a name, a UUID, inventories and experience.
public class Player {
	private final String name;
	private final UUID uuid;
	private final PlayerInventory inventory = new PlayerInventory();
	private final Inventory enderChest = new Inventory(27);
	private float exp;
	private int level;
	private int totalExperience;

	public Player(String name, UUID uuid) {
		this.name = name;
		this.uuid = uuid;
	}

	public String getName() { return name; }

	public UUID getUniqueId() { return uuid; }

	public PlayerInventory getInventory() { return inventory; }

	public Inventory getEnderChest() { return enderChest; }

	public void setExp(float exp) { this.exp = exp; }

	public void setLevel(int level) { this.level = level; }

	public void setTotalExperience(int exp) { totalExperience = exp; }

	public int getTotalExperience() { return totalExperience; }

	/**
	 * Unlike Bukkit, this changes only the total, not the level or exp progress.
	 */
	public void giveExp(int amount) { totalExperience += amount; }
}
