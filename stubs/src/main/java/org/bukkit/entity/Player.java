/* Stand-in for the Bukkit API: a player online in the stand-in server. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender {
	private final Server server;
	private final String name;
	private final InetSocketAddress address;
	private final PlayerInventory inventory = new PlayerInventory();
	private Location location;

	public Player(Server server, String name, Location location, InetSocketAddress address) {
		super(server.out, false);
		this.server = server;
		this.name = name;
		this.location = location;
		this.address = address;
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}

	public String getDisplayName() {
		return name;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	/** A copy: changing it does not move the player. */
	public Location getLocation() {
		return location.clone();
	}

	public void teleport(Location location) {
		this.location = location.clone();
	}

	public boolean isOnline() {
		return server.getPlayer(name) == this;
	}

	public World getWorld() {
		return location.getWorld();
	}

	/** Slot 0 of the inventory; air when it is empty. */
	public ItemStack getItemInHand() {
		ItemStack item = inventory.getItem(0);
		return item != null ? item : new ItemStack(0, 0, (short) 0);
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	/**
	 * Walks the line of sight from eye height in small steps up to the distance: the first block
	 * that is not air, else the last one reached.
	 */
	public Block getTargetBlock(HashSet<Byte> transparent, int maxDistance) {
		double yaw = Math.toRadians(location.getYaw());
		double pitch = Math.toRadians(location.getPitch());
		double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
		Block block = null;
		for (double d = 0; d <= maxDistance; d += 0.1) {
			block = getWorld().getBlockAt((int) Math.floor(location.getX() + dx * d),
					(int) Math.floor(location.getY() + 1.62 + dy * d), (int) Math.floor(location.getZ() + dz * d));
			if (block.getTypeId() != 0) {
				break;
			}
		}
		return block;
	}
}
