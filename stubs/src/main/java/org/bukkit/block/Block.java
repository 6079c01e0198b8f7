/* Stand-in for the Bukkit API: a block of a world, its type id and data. */
package org.bukkit.block;

public class Block {
	private final int typeId;
	private final byte data;

	public Block(int typeId, byte data) {
		this.typeId = typeId;
		this.data = data;
	}

	public int getTypeId() {
		return typeId;
	}

	public byte getData() {
		return data;
	}

	public BlockState getState() {
		return new BlockState(data);
	}
}
