package org.bukkit.inventory;

// Stand-in for Bukkit's player inventory: 36 slots, and 4 more for armor.
public class PlayerInventory extends Inventory {
	private final Inventory armor = new Inventory(4);

	public PlayerInventory() { super(36); }

	public ItemStack[] getArmorContents() { return armor.getContents(); }

	public void setArmorContents(ItemStack[] items) { armor.setContents(items); }
}
