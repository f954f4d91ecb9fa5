package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

// Stand-in for Bukkit's plugin manager: loads the plugin that plugin.yml names and hands it events.
public class PluginManager {
	// The name of the plugin being constructed, for JavaPlugin's folder.
	public static String loading;

	private record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority) {
	}

	private final List<Handler> handlers = new ArrayList<>();

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			EventHandler mark = method.getAnnotation(EventHandler.class);
			if (mark != null) {
				handlers.add(new Handler(plugin, listener, method, mark.priority()));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	public void callEvent(Object event) {
		for (Handler handler : List.copyOf(handlers)) {
			if (handler.method.getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method.invoke(handler.listener, event);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Returns the enabled plugin, or null when its onEnable threw and it was disabled.
	public JavaPlugin loadPlugin() throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(PluginManager.class.getResourceAsStream("/plugin.yml"));
		loading = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
		try {
			plugin.onEnable();
			return plugin;
		} catch (Throwable e) {
			e.printStackTrace();
			disablePlugin(plugin);
			return null;
		}
	}

	public void disablePlugin(JavaPlugin plugin) {
		handlers.removeIf(handler -> handler.plugin == plugin);
		plugin.onDisable();
	}
}
