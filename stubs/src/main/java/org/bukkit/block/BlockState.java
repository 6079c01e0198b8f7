/* Stand-in for the Bukkit API: a copy of a block's data. */
package org.bukkit.block;

public class BlockState {
	private final byte rawData;

	public BlockState(byte rawData) {
		this.rawData = rawData;
	}

	public byte getRawData() {
		return rawData;
	}
}
