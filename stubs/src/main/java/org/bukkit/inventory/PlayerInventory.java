/* Stand-in for the Bukkit API: a player's 36 slots; slot 0 is the hand. */
package org.bukkit.inventory;

public class PlayerInventory {
	private final ItemStack[] slots = new ItemStack[36];

	/** Each item goes into the first empty slot; with none left it is dropped. */
	public void addItem(ItemStack... items) {
		for (ItemStack item : items) {
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] == null) {
					slots[i] = item;
					break;
				}
			}
		}
	}

	public ItemStack getItem(int slot) {
		return slots[slot];
	}
}
