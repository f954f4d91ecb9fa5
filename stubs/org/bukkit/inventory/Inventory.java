package org.bukkit.inventory;

// Stand-in for Bukkit's inventory: a fixed number of slots, null where empty.
public class Inventory {
	private final ItemStack[] slots;

	public Inventory(int size) { slots = new ItemStack[size]; }

	public ItemStack[] getContents() { return slots.clone(); }

	// A shorter array empties the slots past its end.
	public void setContents(ItemStack[] items) {
		for (int i = 0; i < slots.length; ++i) {
			slots[i] = i < items.length ? items[i] : null;
		}
	}
}
