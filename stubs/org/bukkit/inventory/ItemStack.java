package org.bukkit.inventory;

import org.bukkit.Material;

// Stand-in for Bukkit's item stack: a type and an amount.
public record ItemStack(Material type, int amount) {
	public Material getType() { return type; }

	public int getAmount() { return amount; }
}
