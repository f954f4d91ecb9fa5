package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

// Stand-in for Bukkit's YAML configuration: a value in the file wins over its default.
public class FileConfiguration {
	private final File file;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private boolean copyDefaults;

	public FileConfiguration(File file) {
		this.file = file;
		try {
			if (file.exists()) {
				values.putAll(new Yaml().<Map<String, Object>>load(Files.readString(file.toPath())));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void addDefault(String path, Object value) { defaults.put(path, value); }

	public FileConfiguration options() { return this; }

	public void copyDefaults(boolean value) { copyDefaults = value; }

	public String getString(String path) { return Objects.toString(get(path), null); }

	public int getInt(String path) { return ((Number) get(path)).intValue(); }

	/**
	 * Paths are flat keys here, without Bukkit's dotted nesting. getInt on a missing path throws
	 * instead of giving Bukkit's 0.
	 */
	private Object get(String path) { return values.containsKey(path) ? values.get(path) : defaults.get(path); }

	// With copyDefaults on, the defaults that the file lacks are written too.
	public void save() {
		if (copyDefaults) {
			defaults.forEach(values::putIfAbsent);
		}
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), new Yaml().dumpAsMap(values));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
