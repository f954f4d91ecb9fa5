package com.comphenix.protocol.utility;

import java.io.IOException;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

// Stand-in for ProtocolLib's item serializer: an item stack is written as "TYPE AMOUNT".
public class StreamSerializer {
	public static StreamSerializer getDefault() { return new StreamSerializer(); }

	public String serializeItemStack(ItemStack item) throws IOException {
		// ProtocolLib encodes the stack as Base64; this stub writes only type and amount.
		return item.getType() + " " + item.getAmount();
	}

	public ItemStack deserializeItemStack(String data) throws IOException {
		String[] parts = data.split(" ");
		try {
			return new ItemStack(Material.valueOf(parts[0]), Integer.parseInt(parts[1]));
		} catch (RuntimeException e) {
			throw new IOException("Not an item stack: " + data, e);
		}
	}
}
