/* Stand-in for the Bukkit API: a few creature types, with their Minecraft ids. */
package org.bukkit.entity;

public enum EntityType {
	CREEPER(50), SKELETON(51), SPIDER(52), ZOMBIE(54), SLIME(55), PIG(90), SHEEP(91), COW(92), CHICKEN(93), WOLF(95), VILLAGER(120);

	private final int id;

	EntityType(int id) {
		this.id = id;
	}

	/** Null for an id that is not here. */
	public static EntityType fromId(int id) {
		for (EntityType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
}
