/*
 * Handles the operator-only "server" command: world time, player info, item and block inspection,
 * giving items, teleporting to coordinates or named points, and a counted-down restart. On enable
 * it loads the main config, prepares language strings through Lang, and loads named teleport
 * points from a separate YAML file in the data folder. Any points still kept under the "tp"
 * section of the main config are moved into that file. Named points live in the in-memory tp
 * configuration and are written back through saveTP after each add or delete. The restart
 * countdown runs on the static RestartCounter and a chain of one-shot scheduler tasks, each of
 * which schedules the next.
 */
package me.tabr.server;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerMain extends JavaPlugin {
	private FileConfiguration config;
	/**
	 * Seconds left in the restart countdown. Zero means no countdown is running, which restart
	 * checks before starting one. It is static, so every instance of the class shares it.
	 */
	static int RestartCounter = 0;
	/**
	 * Section name for teleport points in the old config layout; moveTP strips this prefix plus
	 * one separator character from each key.
	 */
	static String TP_PREFIX = "tp";

	Logger log = Logger.getLogger("Minecraft");
	CommandSender LastSender = null;
	/**
	 * Set when the plugin object is created, so uptime counts from then.
	 */
	private long serverStart = System.currentTimeMillis();

	/**
	 * Loaded teleport points keyed by lowercase name, each a five-string list of x, y, z, yaw and
	 * world name. Null until reloadTP runs.
	 */
	private FileConfiguration tp = null;
	private File tpFile = null;
	private String tpFileName = "tp.yml";

	/**
	 * Copies old-layout entries from the main config into the tp file. Because getKeys(true) also
	 * returns nested paths, the section key "tp" and "langFileName" are skipped. A key such as
	 * "tp.home" becomes the point "home": the prefix length 2 plus 1 for the dot is cut off. The
	 * whole "tp" section is then cleared and both files are saved. tp must already be loaded.
	 */
	private void moveTP() {
		Set<String> tmp = config.getKeys(true);
		for (int i = 0; i < tmp.size(); i++) {
			String tmpName = tmp.toArray()[i].toString();
			if (!tmpName.equals(TP_PREFIX)
					&& !tmpName.equals("langFileName")) {
				List<String> tmpTP = config.getStringList(tmpName);
				String tpName = tmpName.substring(TP_PREFIX.length() + 1).trim();

				tp.set(tpName, tmpTP);
				log.info("[server][debug] Found TP [" + tpName + "]. Moving...");
			}
		}
		// Setting the section to null removes it, so the next onEnable no longer finds
		// contains(TP_PREFIX) true and the move does not repeat.
		config.set(TP_PREFIX, null);
		saveTP();
		saveConfig();

		log.info("[server] Old configuration moved to new file");
	}

	public void onEnable() {
		String langFileName;
		config = getConfig();
		// Lang needs the data folder before createSamples or selectLangFile run below.
		Lang.setDataFolder(getDataFolder());

		// A missing langFileName is treated as a first run: the default name is stored and sample
		// language files are written.
		if (!config.contains("langFileName")) {
			config.set("langFileName", Lang.langFileNameDefault);
			saveConfig();
			log.info("[server] Creating sample config");
			Lang.createSamples();

		}

		// Must run before moveTP, which writes into tp.
		reloadTP();
		if (config.contains(TP_PREFIX)) {
			moveTP();// Move data to new file
		}

		langFileName = config.getString("langFileName");
		Lang.selectLangFile(langFileName);
		Lang.useSelectedLang();

		log.info("[server] Server extension enabled");
	}

	public void onDisable() {
		log.info("Server extension disabled");
	}

	/**
	 * The File handle is created once and reused, but the YAML is reread from disk on every call,
	 * replacing the in-memory tp object.
	 */
	private void reloadTP() {
		if (tpFile == null) {
			log.info("[server][debug] reading tp file...");
			tpFile = new File(getDataFolder(), tpFileName);
		}

		tp = YamlConfiguration.loadConfiguration(tpFile);
	}

	private void saveTP() {
		// Before reloadTP has run there is nothing to write, so the call does nothing. A failed
		// write is only logged.
		if ((tp == null) || (tpFile == null)) {
			return;
		}

		try {
			tp.save(getDataFolder() + "/" + tpFileName);
		} catch (IOException e) {
			log.severe("Could not save config to " + tpFileName + ": " + e);
		}
	}

	/**
	 * Starts a countdown of delay seconds only if delay is positive and no countdown is already
	 * running; otherwise the call does nothing. The first broadcast shows the full delay in
	 * seconds.
	 */
	public void restart(int delay) {
		if ((delay > 0) && (RestartCounter == 0)) {
			RestartCounter = delay;
			getServer().broadcastMessage(
					"[server] " + Lang.langBroadcastRestart + RestartCounter
							+ " " + Lang.langTimeSec);
			restartDelay();
		}
	}

	/**
	 * Each call takes one second off the counter and schedules the next call 20 ticks later, which
	 * is one second at the normal tick rate. When a call finds the counter at zero, it saves
	 * players and shuts the server down.
	 */
	public void restartDelay() {
		if (RestartCounter > 0) {
			RestartCounter--;
			getServer().getScheduler().scheduleSyncDelayedTask(this,
					new Runnable() { // run anonymous class
						public void run() {
							// Announces in seconds for the last five, and at 10 and 30; otherwise
							// it announces only whole minutes. Example with restart(125): "125
							// sec" at the start, then "2 min" at 120, "1 min" at 60, then 30, 10,
							// and 5 down to 0 seconds, and shutdown on the call after 0.
							if ((RestartCounter <= 5) || (RestartCounter == 10)
									|| (RestartCounter == 30)) {
								getServer()
										.broadcastMessage(
												"[server] "
														+ Lang.langBroadcastRestart
														+ RestartCounter + " "
														+ Lang.langTimeSec);
							} else {
								if (RestartCounter % 60 == 0) {
									getServer()
											.broadcastMessage(
													"[server] "
															+ Lang.langBroadcastRestart
															+ RestartCounter
															/ 60
															+ " "
															+ Lang.langTimeMin);
								}
							}
							restartDelay();
						}
					}, 20L);
		} else {
			getServer().broadcastMessage(Lang.langBroadcastRestarting);
			getServer().savePlayers();
			getServer().shutdown();
		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {

		if (cmd.getName().equalsIgnoreCase("server")) {
			Location loc = null;
			Player playerSender = null;
			String subCommand;
			Player playerInSubCommand = null;

			boolean foundPlayerInSubCommand = false;
			boolean senderIsPlayer = false;
			Server BukkitServer = this.getServer();

			if (sender instanceof Player) {
				playerSender = (Player) sender;
				senderIsPlayer = true;
			}

			// Every subcommand, including the help list, requires operator status.
			if (!sender.isOp()) {
				sender.sendMessage("[server] " + Lang.langMessageAccessDenied);
				return true;
			}

			if (args.length <= 0) {
				sender.sendMessage("[server] info");
				sender.sendMessage("[server] uptime");
				sender.sendMessage("[server] restart [delay]");
				sender.sendMessage("[server] goxyz ([playerName]) [x] [y] [z]");
				sender.sendMessage("[server] tp ([playerName]) [tpName]");
				sender.sendMessage("[server] tp add [tpName]");
				sender.sendMessage("[server] tp del [tpName]");
				sender.sendMessage("[server] itemId");
				sender.sendMessage("[server] gettime");
				sender.sendMessage("[server] settime hh:mm");
				sender.sendMessage("[server] targetBlock");
				sender.sendMessage("[server] addItem itemId[:itemData] [num]");
				sender.sendMessage("[server] spawn creatureId - dev!!!");
				return true;
			}

			subCommand = args[0].toLowerCase().trim();

			// args[1] is looked up as an online player name for every subcommand. Only goxyz and
			// tp use the result, to decide whether a named player is the target.
			if (args.length > 1) {
				Player tmpP = BukkitServer.getPlayer(args[1]);
				if ((tmpP != null) && (tmpP.isOnline())) {
					playerInSubCommand = tmpP;
					foundPlayerInSubCommand = true;
				}
			}

			if (subCommand.equals("info")) {
				Player[] players = BukkitServer.getOnlinePlayers();

				sender.sendMessage("[server] " + Lang.langMessageConnectedPlayers
						+ "[" + players.length + "]:");

				for (int i = 0; i < players.length; i++) {
					sender.sendMessage(players[i].getDisplayName() + "\t"
							+ players[i].getAddress() + "\t["
							+ players[i].getLocation().getWorld().getName()
							+ "]\t" + players[i].getLocation().getBlockX()
							+ ":" + players[i].getLocation().getBlockY() + ":"
							+ players[i].getLocation().getBlockZ());
				}

				return true;
			}

			if (subCommand.equals("settime")) {
				if (args.length != 2) {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
					return true;
				}

				String[] tmp = args[1].split(":");
				if (tmp.length != 2) {
					sender.sendMessage("[server][debug] неверный формат");
					return true;
				}
				int Hour = Integer.valueOf(tmp[0]);
				int Minute = Integer.valueOf(tmp[1]);

				if ((Hour >= 24) || (Hour < 0) || (Minute > 59)
						|| (Minute < 0)) {
					sender.sendMessage("[server][debug] wrong time format [hh:mm]");
					return true;
				}

				// Maps clock time to world ticks with 06:00 at tick 0, 1000 ticks per hour and
				// minutes scaled by 100/6, rounded down. Example 00:30: 0 + 3000/6 - 6000 = -5500,
				// wrapped to 18500.
				long time = Hour * 1000 + Minute * 100 / 6 - 6000;
				if (time < 0) {
					time += 24000;
				}

				sender.sendMessage("[server][debug] " + tmp[0] + "][" + tmp[1]
						+ "] (" + time + ")");

				// Only the world named "world" is changed; gettime reads the same world.
				getServer().getWorld("world").setTime(time);
				return true;
			}

			if (subCommand.equals("gettime")) {
				int time = (int) getServer().getWorld("world").getTime();
				// Reverses the settime mapping. Example 18500: 18 + 6 = 24, wrapped to 0;
				// (500*6)/100 = 30, giving 0h 30m.
				int Hour = time / 1000 + 6;
				int Minute = (time % 1000 * 6) / 100;
				if (Hour > 23) {
					Hour -= 24;
				}

				sender.sendMessage("[server] " + Hour + "h " + Minute + "m ("
						+ time + ")");

				return true;
			}

			if (subCommand.equals("itemid")) {
				if (!senderIsPlayer) {
					sender.sendMessage("[server] " + Lang.langMessageNotaPlayer);
					return true;
				}

				ItemStack item = playerSender.getItemInHand();
				sender.sendMessage("[server] " + item.getTypeId() + ":"
						+ item.getData().getData());
				return true;
			}

			if (subCommand.equals("targetblock")) {
				if (!senderIsPlayer) {
					sender.sendMessage("[server] " + Lang.langMessageNotaPlayer);
					return true;
				}

				// A null set of transparent types is passed, and the search looks at most 10
				// blocks along the player's line of sight.
				Block b = playerSender.getTargetBlock(null, 10);

				sender.sendMessage("[server] " + b.getTypeId() + ":"
						+ b.getData() + " | " + b.getState().getRawData()
						+ " - ");
				return true;
			}

			if (subCommand.equals("additem")) {
				int itemID;
				short itemData = 0;
				int amount = 1;

				if (!senderIsPlayer) {
					sender.sendMessage("[server] " + Lang.langMessageNotaPlayer);
					return true;
				}

				if (args.length < 2) {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
					return true;
				}

				// Accepts "id" or "id:data", with an optional amount that defaults to 1. Example
				// "additem 35:14 5" gives 5 items of id 35 with data 14.
				if (args.length > 2) {
					amount = Integer.parseInt(args[2]);
				}

				log.info("1");
				String[] tmp = args[1].split(":");
				log.info("2");
				if (tmp.length > 1) {
					itemID = Integer.parseInt(tmp[0]);
					itemData = Short.parseShort(tmp[1]);
				} else {
					itemID = Integer.parseInt(args[1]);
					itemData = 0;
				}
				log.info("3");
				ItemStack item = new ItemStack(itemID, amount, itemData);
				log.info("4");
				playerSender.getInventory().addItem(item);
				sender.sendMessage("added item " + item.getTypeId() + ":"
						+ item.getData().getData());
				log.info("return");
				return true;
			}

			if (subCommand.equals("uptime")) {
				// Example diff 90061000 ms: 90061000/86400000 = 1 day, 25 % 24 = 1 h, 1501 % 60 =
				// 1 min, 90061 % 60 = 1 sec.
				long diff = System.currentTimeMillis() - serverStart;
				sender.sendMessage("[server] "
						+ Lang.langMessageUptime
						+ ": "
						+ (int) (diff / 86400000)
						+ Lang.langTimeShortDay
						+ " "
						+ (int) (diff / 3600000 % 24)
						+ Lang.langTimeShortHour
						+ " "
						+ (int) (diff / 60000 % 60)
						+ Lang.langTimeShortMin
						+ " "
						+ (int) (diff / 1000 % 60) + Lang.langTimeShortSec);
				return true;
			}

			if (subCommand.equals("restart")) {
				LastSender = sender;

				if (args.length != 2) {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
					return true;
				}

				// A non-numeric delay is reported as a wrong argument count. A zero or negative
				// delay, or one given while a countdown runs, is ignored by restart without a
				// message.
				try {
					this.restart(Integer.parseInt(args[1]));
				} catch (NumberFormatException e) {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
				}
				return true;
			}

			if (subCommand.equals("goxyz")) {
				int shift;
				Player p;

				if (args.length == 4) {
					if (senderIsPlayer) {
						// own player data!
					} else {
						sender.sendMessage("[server] " + Lang.langMessageNotaPlayer);
						return true;
					}
				} else if (args.length == 5) {
					// other player
					if (!foundPlayerInSubCommand) {
						sender.sendMessage("[server] "
								+ Lang.langMessagePlayerNotFound);
						return true;
					}
				} else {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
					return true;
				}

				// With a player name, the coordinates move one slot right. Example "goxyz Steve 10
				// 64 -20" reads x from args[2]. Starting from the target's own location keeps its
				// world, yaw and pitch.
				shift = 0;
				if (args.length == 5) {
					shift = 1;
					p = playerInSubCommand;
				} else {
					p = playerSender;
				}

				loc = p.getLocation();
				try {
					loc.setX(Double.valueOf(args[1 + shift]));
					loc.setY(Double.valueOf(args[2 + shift]));
					loc.setZ(Double.valueOf(args[3 + shift]));
				} catch (NumberFormatException e) {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
					return true;
				}

				p.teleport(loc);

				return true;
			}

			if (subCommand.equals("spawn")) {
				if (!senderIsPlayer) {
					sender.sendMessage("[server] " + Lang.langMessageNotaPlayer);
					return true;
				}

				if (args.length < 2) {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
					return true;
				}

				// The creature is chosen by numeric entity id and spawned at the sender's
				// location.
				playerSender
						.getWorld()
						.spawnEntity(playerSender.getLocation(),
								EntityType.fromId(Integer
										.parseInt(args[1])));
			}

			if (subCommand.equals("tp")) {
				Player p;
				int tpIndex = 2; // default index for TP name in args array
									// (if tp to other player)

				if (args.length < 2) {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
					return true;
				}

				if (args[1].equalsIgnoreCase("add")) {

					if (args.length != 3) {
						sender.sendMessage("[server] "
								+ Lang.langMessageWrongArgNum);
						return true;
					}

					if (senderIsPlayer) {
						// own player data!
					} else {
						sender.sendMessage("[server] " + Lang.langMessageNotaPlayer);
						return true;
					}

					loc = playerSender.getLocation();
					String tpName = args[tpIndex].toLowerCase();

					List<String> tpLoc = tp.getStringList(tpName);
					// A non-empty stored list means the name is taken, so an existing point is
					// never overwritten.
					if (tpLoc.size() > 0) {
						sender.sendMessage("[server] " + Lang.langMessageTpPointExists);
						return true;
					}

					// This order must match the reads below: indices 0 to 2 are coordinates, 3 is
					// yaw, and 4 is the world name.
					tpLoc.add(String.valueOf(loc.getX()));
					tpLoc.add(String.valueOf(loc.getY()));
					tpLoc.add(String.valueOf(loc.getZ()));
					tpLoc.add(String.valueOf(loc.getYaw()));
					tpLoc.add(loc.getWorld().getName());

					tp.set(tpName, tpLoc);
					saveTP();

					sender.sendMessage("[server] " + Lang.langMessageTpPointAdded);
					return true;
				}

				if (args[1].equalsIgnoreCase("del")) {
					if (args.length != 3) {
						sender.sendMessage("[server] "
								+ Lang.langMessageWrongArgNum);
						return true;
					}

					// Names are lowercased on every store and lookup, so "Home" and "home" are the
					// same point.
					if (!tp.contains(args[2].toLowerCase())) {
						sender.sendMessage("[server] "
								+ Lang.langMessageTpPointNotExists);
						return true;
					}

					sender.sendMessage("[server] " + Lang.langMessageTpPointDeleted);
					tp.set(args[2].toLowerCase(), null);
					saveTP();

					return true;
				}

				// "tp name" moves the sender, and "tp player name" moves the player found from
				// args[1] earlier. add and del were handled above, so they are never treated as
				// point names here.
				if (args.length == 2) {
					// own player data!
					if (senderIsPlayer) {
						// own player data!
					} else {
						sender.sendMessage("[server] " + Lang.langMessageNotaPlayer);
						return true;
					}
				} else if (args.length == 3) {
					// other player
					if (!foundPlayerInSubCommand) {
						sender.sendMessage("[server] "
								+ Lang.langMessagePlayerNotFound);
						return true;
					}
				} else {
					sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
					return true;
				}

				if (args.length == 3) {
					p = playerInSubCommand;
					tpIndex = 2; // TP name is last parameter
				} else {
					p = playerSender;
					tpIndex = 1; // TP name is 2nd parameter
				}

				loc = p.getLocation();
				String tpName = args[tpIndex].toLowerCase();

				List<String> tpLoc = tp.getStringList(tpName);
				if (tpLoc.size() == 0) {
					sender.sendMessage("[server] " + Lang.langMessageTpPointNotExists);
					return true;
				}

				// Only a list of exactly five entries can be read back. Anything else is reported
				// along with the point name.
				if (tpLoc.size() != 5) {
					sender.sendMessage("[server] " + Lang.langMessageTpPointDataError
							+ " " + tpName);
					return true;
				}

				loc.setX(Double.valueOf(tpLoc.get(0)));
				loc.setY(Double.valueOf(tpLoc.get(1)));
				loc.setZ(Double.valueOf(tpLoc.get(2)));
				loc.setYaw(Float.valueOf(tpLoc.get(3)));
				// The world is resolved from its stored name, while pitch is kept from the
				// target's current location.
				loc.setWorld(BukkitServer.getWorld(tpLoc.get(4)));
				p.teleport(loc);

				return true;
			}
		}
		// Other command names and unrecognized subcommands end here and still report the command
		// as handled, so Bukkit shows no usage text.
		return true;
	}
}
