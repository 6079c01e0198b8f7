/* Stand-in for the Bukkit API: a number of items of one type id and data. */
package org.bukkit.inventory;

import org.bukkit.material.MaterialData;

public class ItemStack {
	private final int typeId;
	private final int amount;
	private final short data;

	public ItemStack(int typeId, int amount, short data) {
		this.typeId = typeId;
		this.amount = amount;
		this.data = data;
	}

	public int getTypeId() {
		return typeId;
	}

	public MaterialData getData() {
		return new MaterialData((byte) data);
	}
}
