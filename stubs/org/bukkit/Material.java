package org.bukkit;

// Stand-in for Bukkit's item types: air and a handful of items.
public enum Material {
	AIR, DIAMOND, APPLE, TORCH, IRON_HELMET
}
