/*
 * Keeps each player's inventory, armor, ender chest and experience in a MySQL table: the data is
 * saved when the player quits and restored when they join. onEnable reads the connection settings
 * from the plugin config into static fields, opens one shared JDBC connection and creates the
 * table. Every later statement is built by prepare on that connection. The quit handler turns item
 * arrays into semicolon-joined strings and writes them on an async task. The join handler waits on
 * the phaser for pending writes, then reads the row by username, falling back to UUID.
 */
package nordavia.mysqlplayerdatastorage;

import com.comphenix.protocol.utility.StreamSerializer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Phaser;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	
	/**
	 * Runs during construction, before onEnable, because it is a field initializer.
	 */
	private FileConfiguration config = getConfig();
	
	private static Connection  conn;
	private static String host;
	private static int port;
	private static String user;
	private static String pass;
	private static String database;
	private static String table;
	// Quit-time saves not yet written; a join waits for them.
	private static final Phaser saves = new Phaser(1);
	
    @Override
    public void onEnable() {
        Bukkit.getServer().getPluginManager().registerEvents(this, this);
        
        //Check if config file is present, if not create one with these defaults.
        config.addDefault("host", "localhost");
        config.addDefault("port", 3306);
        config.addDefault("user", "root");
        config.addDefault("password", "");
        config.addDefault("database", "PlayerDataStorage");
        config.addDefault("table", "PlayerData");
        // Writes any missing keys into the in-memory config so that saveConfig puts them on disk;
        // values already in the file are kept.
        config.options().copyDefaults(true);
        saveConfig();
        
        //Config file should be found or be created, lets get values from config file.
        
        host = config.getString("host");
        port = config.getInt("port");
        user = config.getString("user");
        pass = config.getString("password");
        database = config.getString("database");
        table = config.getString("table");
        
       
        conn = openConnection();
        createTable();
    }

    @Override
    public void onDisable() {
    	try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent e) {

    	ItemStack[] inventory = null, armor = null, enderchest = null;
    	int xp = 0;
    	// The phaser starts with one party, and each quit adds one until its write finishes. With
    	// one save pending there are two parties, so this blocks until the async task arrives and
    	// deregisters. With none pending it returns at once.
    	saves.arriveAndAwaitAdvance();
		ResultSet rs = Query("SELECT `Inventory`, `Armor`, `EnderChest`, `XP` FROM `"+table+"` WHERE `Username` = ?", e.getPlayer().getName());
		try {
			// Username is the primary key, so at most one row matches.
			if(rs.next()) //Player has been found with Username, retrieve the data.
			{
				inventory = restoreModdedStacks(rs.getString(1));
				armor = restoreModdedStacks(rs.getString(2));
				enderchest = restoreModdedStacks(rs.getString(3));
				xp = rs.getInt(4);
			} else {
				// No row for this name, so look for one stored under an earlier name with the same
				// UUID.
				ResultSet rs1 = Query("SELECT `Inventory`, `Armor`, `EnderChest`, `XP` FROM `"+table+"` WHERE `UUID` = ?", e.getPlayer().getUniqueId().toString());
				if(rs1.next())
				{
					inventory = restoreModdedStacks(rs1.getString(1));
					armor = restoreModdedStacks(rs1.getString(2));
					enderchest = restoreModdedStacks(rs1.getString(3));
					xp = rs1.getInt(4);
					rs1.close();
					// After loading, rows for this UUID under other names are removed; the next
					// quit writes a row under the current name.
					Update("DELETE FROM `"+table+"` WHERE `UUID` = ? AND `Username` != ?", e.getPlayer().getUniqueId().toString(), e.getPlayer().getName());
				} else {
					// No saved data at all: stale rows are still removed, and the player's state
					// is left as the server gave it.
					Update("DELETE FROM `"+table+"` WHERE `UUID` = ? AND `Username` != ?", e.getPlayer().getUniqueId().toString(), e.getPlayer().getName());
					rs1.close();
					rs.close();
					return;
				}
			}
			//Apply the retrieved data to the player.
			
			if(inventory != null)
				e.getPlayer().getInventory().setContents(inventory);
			if(armor != null)
				e.getPlayer().getInventory().setArmorContents(armor);
			if(enderchest != null)
				e.getPlayer().getEnderChest().setContents(enderchest);
			// Experience is cleared first, then giveExp rebuilds level and progress from the
			// stored total, so nothing left over from the server's own player data adds to it.
			e.getPlayer().setExp(0);
			e.getPlayer().setLevel(0);
			e.getPlayer().setTotalExperience(0);
			e.getPlayer().giveExp(xp);
	
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		try {
			rs.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Read on the main thread, before the async task runs.
        int xp = e.getPlayer().getTotalExperience();
        String inventory = saveModdedStacksData(e.getPlayer().getInventory().getContents());
        String armor = saveModdedStacksData(e.getPlayer().getInventory().getArmorContents());
        String enderchest = saveModdedStacksData(e.getPlayer().getEnderChest().getContents());
        String uuid = e.getPlayer().getUniqueId().toString();
        // Registered before scheduling, so a join that comes before the write finishes waits for
        // it.
        saves.register();
        Bukkit.getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {
            	// Eleven placeholders: six for the insert values, then five repeating them for the
            	// update when the username already has a row.
            	Update("INSERT INTO `"+table+"` (`Username`, `UUID`, `Inventory`, `Armor`, `EnderChest`, `XP`) VALUES (?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE `UUID` = ?, `Inventory` = ?, `Armor` = ?, `EnderChest` = ?, `XP` = ?",
            			e.getPlayer().getName(), uuid, inventory, armor, enderchest, xp, uuid, inventory, armor, enderchest, xp);
            	saves.arriveAndDeregister();
            }
        });
    }
    
    private static final Connection openConnection() {
    	try {
            // A missing driver is only printed; the connection attempt still runs.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
    	try {
			return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, pass);
		} catch (SQLException e) {
			System.out.println("[MySQLPlayerDataStorage] Failed to connect to the database");
			e.printStackTrace();
		}
    	// Callers get null when the connection fails.
    	return null;
    }
    
    private static final void createTable() {
    	try {
			Statement state = conn.createStatement();
			state.executeUpdate("CREATE TABLE IF NOT EXISTS `" + table + "` (`Username` VARCHAR(16) PRIMARY KEY, `UUID` CHAR(36), `Inventory` BLOB, `Armor` BLOB, `EnderChest` BLOB, `XP` INT UNSIGNED)");
			state.close();
		} catch (SQLException e) {
			// A failed statement is taken as a broken connection: reopen it and try once more. A
			// second failure is only printed.
			conn = openConnection();
			try {
				Statement state = conn.createStatement();
				state.executeUpdate("CREATE TABLE IF NOT EXISTS `" + table + "` (`Username` VARCHAR(16) PRIMARY KEY, `UUID` CHAR(36), `Inventory` BLOB, `Armor` BLOB, `EnderChest` BLOB, `XP` INT UNSIGNED)");
				state.close();
			} catch (SQLException ex) {
				System.out.println("The table could not be created");
				ex.printStackTrace();
			}
    	}
    }
    
    // Prepares the query and binds the given values to its placeholders in order.
    private static final PreparedStatement prepare(String qry, Object... params) throws SQLException {
    	PreparedStatement stmt = conn.prepareStatement(qry);
    	for(int i = 0; i < params.length; ++i) {
    		// JDBC parameter indices start at 1.
    		stmt.setObject(i + 1, params[i]);
    	}
    	return stmt;
    }
    
    private static final void Update(String qry, Object... params) {
	    try {
	      PreparedStatement stmt = prepare(qry, params);
	      stmt.executeUpdate();
	      stmt.close();
	    } catch (Exception ex) {
	    	// Any failure re-runs createTable, which may reconnect, then retries the statement
	    	// once.
	    	createTable();
	        try {
				PreparedStatement stmt = prepare(qry, params);
				stmt.executeUpdate();
				stmt.close();
			} catch (Exception ex1) {
							ex1.printStackTrace();
			}
	    }
	  }
    
    private static final ResultSet Query(String qry, Object... params) {
	    ResultSet rs = null;
	    try {
	      PreparedStatement stmt = prepare(qry, params);
	      rs = stmt.executeQuery();
	      // The statement closes when its result set is closed, so callers only close rs. rs stays
	      // null if both attempts fail.
	      stmt.closeOnCompletion();
	    }
	    catch (SQLException ex) {
	    	createTable();
	      try {
			PreparedStatement stmt = prepare(qry, params);
			rs = stmt.executeQuery();
			stmt.closeOnCompletion();
	      } catch (SQLException ex1) {
	    	  ex1.printStackTrace();
		  }
	    }
	    return rs;
	  }
    
    /**
     * Produces one field per slot, separated by ';', with null or AIR slots left empty. For
     * example, sword, empty, apple gives "S;;A". A slot that fails to serialize is also left
     * empty.
     */
    private static final String saveModdedStacksData(ItemStack[] itemStacks) {
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < itemStacks.length; ++i) {
            if(i > 0) {
                stringBuilder.append(";");
            }
            if(itemStacks[i] != null && itemStacks[i].getType() != Material.AIR) {
                try {
                    stringBuilder.append(StreamSerializer.getDefault().serializeItemStack(itemStacks[i]));
                }
                catch(IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }
    
    private static final ItemStack[] restoreModdedStacks(String string) {
        if(string == null) {
            return null;
        }
        // split drops trailing empty strings, so "S;;" gives an array of length 1. Empty fields in
        // the middle stay as null slots.
        String[] strings = string.split(";");
        ItemStack[] itemStacks = new ItemStack[strings.length];
        for(int i = 0; i < strings.length; ++i) {
            if(!strings[i].equals("")) {
                try {
                    itemStacks[i] = StreamSerializer.getDefault().deserializeItemStack(strings[i]);
                }
                catch(IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        return itemStacks;
    }
	
}
