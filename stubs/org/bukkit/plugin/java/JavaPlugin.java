package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginManager;

// Stand-in for Bukkit's base of plugins: each keeps its config.yml in plugins/<name>/.
public abstract class JavaPlugin {
	// Set before the subclass's fields, so a field initializer may call getConfig.
	private final FileConfiguration config = new FileConfiguration(new File("plugins/" + PluginManager.loading, "config.yml"));

	public void onEnable() {
	}

	public void onDisable() {
	}

	public FileConfiguration getConfig() { return config; }

	public void saveConfig() { config.save(); }
}
