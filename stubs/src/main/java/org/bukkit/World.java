/* Stand-in for the Bukkit API: a flat world, grass below y 64 and air above. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;

public class World {
	private record Entity(EntityType type, Location location) {
	}

	private final String name;
	private final List<Entity> entities = new ArrayList<Entity>();
	private long time = 0;

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Ticks into the day, 0 to 23999. */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = Math.floorMod(time, 24000L);
	}

	public Block getBlockAt(int x, int y, int z) {
		return new Block(y < 64 ? 2 : 0, (byte) 0);
	}

	/**
	 * Gives nothing back and logs the spawn, unlike Bukkit, which returns the spawned entity.
	 */
	public void spawnEntity(Location location, EntityType type) {
		entities.add(new Entity(type, location.clone()));
		Logger.getLogger("Minecraft").info("Spawned " + type + " at " + location.getX() + " "
				+ location.getY() + " " + location.getZ() + " in " + name);
	}
}
