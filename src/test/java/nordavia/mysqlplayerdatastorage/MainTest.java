/*
 * Tests that load the plugin through the stub plugin manager, fire join and quit events, and check
 * both the restored player and the rows in table TestData. Before each test the config file names
 * only the table and the table is dropped, so each test starts with an empty table that the plugin
 * has just created. After each test the plugin is disabled and the test's own connection is
 * closed. alex() builds the player whose data is stored and also serves as the expected result of
 * a restore.
 */
package nordavia.mysqlplayerdatastorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Loads the plugin as the stand-in server does, against the MariaDB of .ci/run.
class MainTest {
	static final Path CONFIG = Path.of("plugins/MySQLPlayerDataStorage/config.yml");
	/**
	 * It is random per run but shared by every player a test makes, so a join matches the row an
	 * earlier quit stored.
	 */
	static final UUID ID = UUID.randomUUID();
	static final ItemStack DIAMOND = new ItemStack(Material.DIAMOND, 3), APPLE = new ItemStack(Material.APPLE, 5);

	PluginManager plugins = Bukkit.getServer().getPluginManager();
	Connection db;
	JavaPlugin plugin;

	@BeforeEach
	void enable() throws Exception {
		Files.createDirectories(CONFIG.getParent());
		// Only the table is given, so the enable test can see the other keys appended as defaults.
		Files.writeString(CONFIG, "table: TestData\n");
		db = DriverManager.getConnection("jdbc:mysql://localhost/PlayerDataStorage", "root", "");
		db.createStatement().execute("DROP TABLE IF EXISTS TestData");
		plugin = plugins.loadPlugin();
	}

	@AfterEach
	void disable() throws Exception {
		plugins.disablePlugin(plugin);
		db.close();
	}

	Player alex() {
		Player player = new Player("Alex", ID);
		player.getInventory().setContents(new ItemStack[] {DIAMOND, null, APPLE});
		player.getInventory().setArmorContents(new ItemStack[] {null, APPLE});
		player.getEnderChest().setContents(new ItemStack[] {APPLE});
		player.giveExp(42);
		return player;
	}

	Player join(String name) {
		Player player = new Player(name, ID);
		// The 7 points let a test show that a restore replaces the experience instead of keeping
		// it.
		player.giveExp(7);
		plugins.callEvent(new PlayerJoinEvent(player));
		return player;
	}

	void quit(Player player) throws Exception {
		plugins.callEvent(new PlayerQuitEvent(player));
		// The save runs as a scheduled async task, so this waits for the row to be written before
		// the test reads it.
		Bukkit.getServer().getScheduler().awaitTasks();
	}

	void assertRestored(Player expected, Player player) {
		assertArrayEquals(expected.getInventory().getContents(), player.getInventory().getContents());
		assertArrayEquals(expected.getInventory().getArmorContents(), player.getInventory().getArmorContents());
		assertArrayEquals(expected.getEnderChest().getContents(), player.getEnderChest().getContents());
		assertEquals(expected.getTotalExperience(), player.getTotalExperience());
	}

	// Runs the statement and returns the first value it selects, or null.
	String query(String sql, Object... params) throws Exception {
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < params.length; ++i) {
			statement.setObject(i + 1, params[i]);
		}
		// execute gives false for statements with no result set, such as INSERT or KILL, so these
		// yield null.
		ResultSet rs = statement.execute() ? statement.getResultSet() : null;
		return rs != null && rs.next() ? rs.getString(1) : null;
	}

	String xp() throws Exception {
		return query("SELECT XP FROM TestData WHERE Username = ?", "Alex");
	}

	// The plugin's connection: the one other than the test's own on its database.
	String pluginConnection() throws Exception {
		// This assumes the plugin's connection is the only other one on that database.
		return query("SELECT ID FROM information_schema.PROCESSLIST WHERE DB = ? AND ID != CONNECTION_ID()", "PlayerDataStorage");
	}

	void kill() throws Exception {
		// The process list gives the ID as a string, and KILL is given it as a number.
		query("KILL ?", Long.valueOf(pluginConnection()));
	}

	@Test
	void enableUsesTheConfiguredTableAndWritesTheDefaults() throws Exception {
		// The file's own key stays first, and the defaults follow in the order they were added.
		assertEquals("table: TestData\nhost: localhost\nport: 3306\nuser: root\npassword: ''\ndatabase: PlayerDataStorage\n",
				Files.readString(CONFIG));
		assertEquals("1", query("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_NAME = ?", "TestData"));
	}

	@Test
	void quitSavesAndJoinRestores() throws Exception {
		Player alex = alex();
		// The join comes straight after, so the restore must still see what this quit stores.
		plugins.callEvent(new PlayerQuitEvent(alex)); // no wait for the save
		Player back = join("Alex");
		assertRestored(alex, back);
		back.giveExp(8);
		quit(back);
		// The stored 42 replaces the 7 given at join, and adding 8 makes the saved 50.
		assertEquals("50", xp());
	}

	@Test
	void joinUnderANewNameFindsTheDataByUuidAndDropsTheOldRow() throws Exception {
		quit(alex());
		assertRestored(alex(), join("Alexander"));
		// No rows are left, so the join under the new name removed the row that the quit stored.
		assertEquals("0", query("SELECT COUNT(*) FROM TestData"));
	}

	@Test
	void joinWithNoStoredRowKeepsThePlayerAsHeWas() {
		Player alex = alex();
		plugins.callEvent(new PlayerJoinEvent(alex));
		assertRestored(alex(), alex);
	}

	@Test
	void aSlotThatIsNoItemStackComesBackEmpty() throws Exception {
		// The columns are name, UUID, inventory, armor, ender chest and XP, with slots split by
		// ';'. An empty field is an empty slot, and "no item" fails to deserialize and must come
		// back as null, which matches alex().
		query("INSERT INTO TestData VALUES (?, ?, ?, ?, ?, ?)", "Alex", ID.toString(), "DIAMOND 3;no item;APPLE 5", ";APPLE 5", "APPLE 5", 42);
		assertRestored(alex(), join("Alex"));
	}

	@Test
	void joinAndQuitReconnectAfterTheConnectionIsKilled() throws Exception {
		quit(alex());
		kill();
		assertRestored(alex(), join("Alex"));
		kill();
		// A fresh player has 0 XP, so reading 0 back shows that the quit reconnected and saved
		// after the kill.
		quit(new Player("Alex", ID));
		assertEquals("0", xp());
	}

	@Test
	void disableClosesTheConnection() throws Exception {
		plugins.disablePlugin(plugin);
		// The pause lets the server drop the closed connection from its process list.
		Thread.sleep(200);
		assertEquals(null, pluginConnection());
	}
}
