package org.bukkit;

// Stand-in for Bukkit's entry point: it holds the one stand-in server.
public class Bukkit {
	private static final Server server = new Server();

	public static Server getServer() { return server; }
}
