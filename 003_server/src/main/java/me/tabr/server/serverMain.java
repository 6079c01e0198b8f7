/*
 * A Bukkit plugin that gives operators one /server command with these subcommands: player info,
 * held item id, uptime, a timed restart countdown, teleport to coordinates, and named teleport
 * points. Message text is read from a YAML language file chosen by the langFileName key in the
 * plugin config. Named points live in a separate tp.yml that the plugin loads, edits and saves. On
 * enable, the plugin writes sample files when needed, loads tp.yml and moves any old points out of
 * the main config. It then loads the language file and copies its strings into fields that every
 * command reads.
 */
package me.tabr.server;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The config, tp and lang objects are set up in onEnable and only read or changed afterwards, so
 * command handling depends on onEnable having finished.
 */
public class serverMain extends JavaPlugin {
	private FileConfiguration config;
	Logger log = Logger.getLogger("Minecraft");
	/**
	 * Seconds left in a running restart countdown; zero means no countdown is active. It is
	 * static, so it is shared by every instance of the class.
	 */
	static int RestartCounter = 0;
	CommandSender LastSender = null;
	static String TP_PREFIX = "tp";
	/**
	 * Set when this plugin object is created; the uptime subcommand measures from this moment.
	 */
	private long serverStart = System.currentTimeMillis();

	private FileConfiguration lang = null;
	private File langFile = null;
	private String langFileName = "enUS.yml";

	/**
	 * Named teleport points, keyed by lower-cased name, each holding a five-string list in tp.yml.
	 */
	private FileConfiguration tp = null;
	private File tpFile = null;
	private String tpFileName = "tp.yml";

	/**
	 * Copies every point stored under the tp section of the main config into tp.yml, deletes that
	 * section, and saves both files. reloadTP must run first so that tp is loaded.
	 */
	private void moveTP() {
		// moving tp to tp.yml
		Set<String> tmp = this.config.getKeys(true);
		// getKeys(true) returns nested paths, so a point stored as tp.home shows up as the key
		// "tp.home" next to the section key "tp".
		for (int i = 0; i < tmp.size(); i++) {
			String tmpName = tmp.toArray()[i].toString();
			if (!(tmpName.equals(TP_PREFIX)) && !(tmpName.equals("langFileName"))) {
				List<String> tmpTP = this.config.getStringList(tmpName);
				// Drops the prefix and the dot after it, so "tp.home" becomes "home".
				String tpName = tmpName.substring(TP_PREFIX.length() + 1).trim();
				tp.set(tpName, tmpTP);
				log.info("[server][debug] Found TP [" + tpName + "]. Moving...");
			}
		}
		// Setting the section to null removes it, which means this migration does not find it
		// again on the next enable.
		this.config.set(TP_PREFIX, null);
		saveTP();
		saveConfig();
		log.info("[server] Old configuration moved to new file");

	}

	/**
	 * Runs only when the config has no langFileName. It writes the English default and then
	 * regenerates both language files.
	 */
	private void createSampleConfig() {
		this.config.set("langFileName", "enUS.yml");
		saveConfig();
		log.info("[server] Created sample config");
		createSampleLangs();
	}

	public void onEnable() {
		// This runs before the config is read, so langFileName still holds its default here;
		// createSampleLangs puts it back when done. Only a new config writes the samples, so
		// edits to the language files are kept.
		if (!getConfig().contains("langFileName")) {
			createSampleLangs();
		}
		// Cached here because moveTP, createSampleConfig and the reading below all work on this
		// field.
		this.config = getConfig();
		// Configuration checking
		if (!this.config.contains("langFileName")) {
			createSampleConfig();
		}

		// tp must be loaded before moveTP, which writes migrated points into it and saves it.
		reloadTP();
		if (this.config.contains(TP_PREFIX)) {
			moveTP();
		}
		// read config and set strings
		langFileName = this.config.getString("langFileName");
		// go to localisation
		reloadLang();
		// Must come after reloadLang, since it reads from the lang object that call loads.
		readLang();

		log.info("[server] Server extension enabled");
	}

	public void onDisable() {
		log.info("Server extension disabled");
	}

	/**
	 * The File is built only once; every call re-reads tp.yml from disk and replaces any unsaved
	 * changes held in memory.
	 */
	private void reloadTP() {
		if (this.tpFile == null) {
			log.info("[server][debug] reading tp file...");
			tpFile = new File(getDataFolder(), tpFileName);
		}
		this.tp = YamlConfiguration.loadConfiguration(tpFile);
	}

	/**
	 * Loads the language file named by langFileName from the plugin data folder into lang.
	 */
	private void reloadLang() {
		// re-resolve the file when the language file name has changed
		if (this.langFile == null || (langFileName != null && !this.langFile.getName().equals(langFileName))) {
			log.info("[server][debug] reading file...");
			langFile = new File(getDataFolder(), langFileName);
		}
		// Each call re-reads from disk, so edits made to lang but not yet saved are dropped.
		this.lang = YamlConfiguration.loadConfiguration(langFile);
	}

	// Localisation
	private String langBroadcastRestart = "";
	/**
	 * These hold the message text taken from the current language file; readLang fills them and
	 * each command reads them when it builds a reply.
	 */
	private String langBroadcastRestarting = "";
	private String langMessageAccessDenied = "";
	private String langMessageWrongArgNum = "";
	private String langMessageConnectedPlayers = "";
	private String langMessageUptime = "";
	private String langMessageNotaPlayer = "";
	private String langMessagePlayerNotFound = "";
	private String langMessageTpPointExists = "";
	private String langMessageTpPointAdded = "";
	private String langMessageTpPointDeleted = "";
	private String langMessageTpPointNotExists = "";
	private String langMessageTpPointDataError = "";
	private String langTimeSec = "";
	private String langTimeMin = "";
	private String langTimeShortHour = "";
	private String langTimeShortDay = "";
	private String langTimeShortSec = "";
	private String langTimeShortMin = "";

	/**
	 * Copies the language strings into fields so commands do no YAML lookups. It has to run again
	 * after lang is reloaded, or the fields keep the old text.
	 */
	private void readLang() {
		langBroadcastRestart = this.lang.getString("broadcast.restart");
		langBroadcastRestarting = this.lang.getString("broadcast.restarting");

		langMessageAccessDenied = this.lang.getString("message.accessDenied");
		langMessageWrongArgNum = this.lang.getString("message.wrongArgNum");
		langMessageConnectedPlayers = this.lang.getString("message.connectedPlayers");
		langMessageUptime = this.lang.getString("message.uptime");
		langMessageNotaPlayer = this.lang.getString("message.notaPlayer");
		langMessagePlayerNotFound = this.lang.getString("message.playerNotFound");
		langMessageTpPointExists = this.lang.getString("message.tp.point.exists");
		langMessageTpPointAdded = this.lang.getString("message.tp.point.added");
		langMessageTpPointDeleted = this.lang.getString("message.tp.point.deleted");
		langMessageTpPointNotExists = this.lang.getString("message.tp.point.notExists");
		langMessageTpPointDataError = this.lang.getString("message.tp.point.dataError");

		langTimeSec = this.lang.getString("time.seсond");
		langTimeMin = this.lang.getString("time.minute");

		langTimeShortSec = this.lang.getString("timeShort.seсond");
		langTimeShortMin = this.lang.getString("timeShort.minute");
		langTimeShortHour = this.lang.getString("timeShort.hour");
		langTimeShortDay = this.lang.getString("timeShort.day");
	}

	/**
	 * This rewrites every listed key in both ruRU.yml and enUS.yml; other keys in the files are
	 * kept. langFileName is switched for each
	 * file and restored at the end, because reloadLang and saveLang both work from it.
	 */
	private void createSampleLangs() {
		// Saved so the caller's choice of language survives the two temporary switches below.
		String oldLangFileName = langFileName;

		// reloadLang notices the name change, points langFile at this file and loads it, so keys
		// not set below keep their current values.
		langFileName = "ruRU.yml";
		reloadLang();
		// fill
		this.lang.set("broadcast.restart", "Перезагрузка через ");
		this.lang.set("broadcast.restarting", "Перезагрузка...");
		this.lang.set("message.accessDenied", "нет прав");
		this.lang.set("message.wrongArgNum", "неверное количество аргументов");
		this.lang.set("message.connectedPlayers", "игроки:");
		this.lang.set("message.uptime", "Uptime");
		this.lang.set("message.notaPlayer", "цель - не игрок");
		this.lang.set("message.playerNotFound", "игрок не найден");
		this.lang.set("message.tp.point.exists", "точка уже существует");
		this.lang.set("message.tp.point.added", "точка успешно добавлена");
		this.lang.set("message.tp.point.deleted", "точка удалена");
		this.lang.set("message.tp.point.notExists", "точка не существует");
		this.lang.set("message.tp.point.dataError", "ошибка в данных точки");

		this.lang.set("time.seсond", "сек.");
		this.lang.set("time.minute", "мин.");
		this.lang.set("time.hour", "ч.");
		this.lang.set("time.day", "дн.");

		this.lang.set("timeShort.seсond", "с");
		this.lang.set("timeShort.minute", "м");
		this.lang.set("timeShort.hour", "ч");
		this.lang.set("timeShort.day", "д");

		// save file
		saveLang();
		// generate default

		langFileName = "enUS.yml";
		// Same switch for the English file; the save below writes it under this name.
		reloadLang();
		this.lang.set("broadcast.restart", "Restart in ");
		this.lang.set("broadcast.restarting", "Restarting...");
		this.lang.set("message.accessDenied", "Access Denied");
		this.lang.set("message.wrongArgNum", "Wrong argument number");
		this.lang.set("message.connectedPlayers", "Players:");
		this.lang.set("message.uptime", "Uptime");
		this.lang.set("message.notaPlayer", "Not a player");
		this.lang.set("message.playerNotFound", "Player not found");
		this.lang.set("message.tp.point.exists", "Point exists");
		this.lang.set("message.tp.point.added", "Point successfully added");
		this.lang.set("message.tp.point.deleted", "Point successfully deleted");
		this.lang.set("message.tp.point.notExists", "Point does not exists");
		this.lang.set("message.tp.point.dataError", "Error in point data");

		this.lang.set("time.seсond", "sec.");
		this.lang.set("time.minute", "min.");
		this.lang.set("time.hour", "h.");
		this.lang.set("time.day", "day");

		this.lang.set("timeShort.seсond", "s");
		this.lang.set("timeShort.minute", "m");
		this.lang.set("timeShort.hour", "h");
		this.lang.set("timeShort.day", "d");

		// save file
		saveLang();
		// langFile still points at enUS.yml here; the next reloadLang resolves it again if the
		// name differs.
		langFileName = oldLangFileName;
	}

	/**
	 * Writes lang back to the data folder. It does nothing until reloadLang has set up both lang
	 * and langFile.
	 */
	private void saveLang() {
		if (this.lang == null || this.langFile == null) {
			return;
		}
		log.info("lang: " + this.lang);
		try {
			// The path comes from langFileName rather than langFile, so the two must name the same
			// file when this runs.
			this.lang.save(getDataFolder() + "/" + langFileName);
		} catch (IOException ex) {
			this.log.severe("Could not save config to " + langFileName + ": " + ex);
		}
	}

	/**
	 * Writes tp to tp.yml, doing nothing before reloadTP has run. An IOException is logged and not
	 * passed on, so callers still report success.
	 */
	private void saveTP() {
		if (this.tp == null || this.tpFile == null) {
			return;
		}
		try {
			tp.save(getDataFolder() + "/" + tpFileName);
		} catch (IOException ex) {
			this.log.severe("Could not save config to " + tpFileName + ": " + ex);
		}
	}

	/**
	 * Starts a countdown of delay seconds. Zero or negative delays are ignored, and a call made
	 * while a countdown is already running does nothing.
	 */
	public void restart(int delay) {
		if (delay > 0) {
			// The counter is the only guard against overlapping countdowns; it returns to zero
			// only when restartDelay reaches shutdown.
			if (RestartCounter == 0) {
				// start restart
				RestartCounter = delay;
				getServer().broadcastMessage("[server] " + langBroadcastRestart + RestartCounter + " " + langTimeSec);
				restartDelay();
			}
		}
	}

	/**
	 * Each call lowers the counter by one and schedules itself again, so the countdown is a chain
	 * of one-shot tasks rather than a repeating task.
	 */
	public void restartDelay() {
		if (RestartCounter > 0) {
			// still waiting
			RestartCounter--;
			// A delay of 20 server ticks, which is nominally one second.
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				@Override
				public void run() {
					// Above five seconds, messages appear only on whole minutes and at 30 and 10
					// seconds. For example, restart(65) announces 65 sec, then 1 min at 60, 30
					// sec, 10 sec, then 5 through 0 sec, and then it shuts down.
					if (RestartCounter > 5 && RestartCounter != 10 && RestartCounter != 30) {
						if (RestartCounter % 60 == 0)
							getServer().broadcastMessage(
									"[server] " + langBroadcastRestart + (RestartCounter / 60) + " " + langTimeMin);
					} else {
						getServer().broadcastMessage(
								"[server] " + langBroadcastRestart + RestartCounter + " " + langTimeSec);
					}
					restartDelay();
				}
			}, 20L);
		} else {
			// restart server
			getServer().broadcastMessage(langBroadcastRestarting);
			// Player data is saved before shutdown.
			getServer().savePlayers();
			getServer().shutdown();
		}
	}

	// called when /server command is used
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Every path returns true, so Bukkit never shows the command's usage text. Non-operators
		// are refused before any arguments are parsed.
		if (cmd.getName().equalsIgnoreCase("server")) {
			if (!sender.isOp()) {
				sender.sendMessage("[server] " + langMessageAccessDenied);
				return true;
			}

			// helper
			if (args.length <= 0) {
				// With no arguments, a help list is sent; parenthesised player names are optional.
				sender.sendMessage("[server] info");
				sender.sendMessage("[server] uptime");
				sender.sendMessage("[server] restart [delay]");
				sender.sendMessage("[server] goxyz ([playerName]) [x] [y] [z]");
				sender.sendMessage("[server] tp ([playerName]) [tpName]");
				sender.sendMessage("[server] tp add [tpName]");
				sender.sendMessage("[server] tp del [tpName]");
				sender.sendMessage("[server] itemId");
				return true;
			}

			// sub command variables
			Location loc = null;
			Player playerSender = null;
			Player playerInSubCommand = null;
			// Subcommand names are matched without regard to case, but point names and coordinates
			// keep their own parsing.
			String subCommand = args[0].toLowerCase().trim();
			boolean foundPlayerInSubCommand = false;
			boolean senderIsPlayer = false;
			Server BukkitServer = getServer();
			// get player ref if possible and full name
			if (sender instanceof Player) {
				playerSender = (Player) sender;
				senderIsPlayer = true;
			}
			// args[1] is tried as an online player for every subcommand. Only goxyz with five
			// arguments and tp with three use the result.
			if (args.length > 1) {
				Player tmpP = BukkitServer.getPlayer(args[1]);
				if (tmpP != null && tmpP.isOnline()) {
					playerInSubCommand = tmpP;
					foundPlayerInSubCommand = true;
				}
			}

			// info command
			if (subCommand.equals("info")) {
				// Lists each player's display name, address and block coordinates separated by
				// colons.
				Player[] players = BukkitServer.getOnlinePlayers();
				sender.sendMessage("[server] " + langMessageConnectedPlayers + "[" + players.length + "]:");
				for (int i = 0; i < players.length; i++) {
					sender.sendMessage(players[i].getDisplayName() + "\t" + players[i].getAddress() + "\t"
							+ players[i].getLocation().getBlockX() + ":" + players[i].getLocation().getBlockY() + ":"
							+ players[i].getLocation().getBlockZ());
				}
			} else if (subCommand.equals("itemid")) {
				if (!senderIsPlayer) {
					sender.sendMessage("[server] " + langMessageNotaPlayer);
					return true;
				}
				// Needs a player sender because it reads the item in that player's hand and
				// reports its numeric type id.
				int itemId = playerSender.getItemInHand().getTypeId();
				sender.sendMessage("[server] " + itemId);
			} else if (subCommand.equals("uptime")) {
				// Elapsed milliseconds are split into days, hours, minutes and seconds. For
				// example, 90061000 ms shows as 1d 1h 1m 1s.
				long diff = System.currentTimeMillis() - serverStart;
				sender.sendMessage("[server] " + langMessageUptime + ": " + (int) (diff / 86400000) + langTimeShortDay + " "
						+ (int) ((diff / 3600000) % 24) + langTimeShortHour + " " + (int) ((diff / 60000) % 60) + langTimeShortMin + " "
						+ (int) ((diff / 1000) % 60) + langTimeShortSec);
			} else if (subCommand.equals("restart")) {
				this.LastSender = sender;
				// Only the form "restart <seconds>" is accepted, and text that is not a number
				// gets the wrong-argument message.
				if (args.length != 2) {
					sender.sendMessage("[server] " + langMessageWrongArgNum);
					return true;
				}
				try {
					restart(Integer.parseInt(args[1]));
				} catch (NumberFormatException ex) {
					sender.sendMessage("[server] " + langMessageWrongArgNum);
				}
			} else if (subCommand.equals("goxyz")) {
				// Four arguments move the sender; five arguments move the named online player, and
				// the coordinates then start one position later.
				if (args.length == 4) {
					if (!senderIsPlayer) {
						sender.sendMessage("[server] " + langMessageNotaPlayer);
						return true;
					}
				} else if (args.length == 5) {
					if (!foundPlayerInSubCommand) {
						sender.sendMessage("[server] " + langMessagePlayerNotFound);
						return true;
					}
					// good
				} else {
					sender.sendMessage("[server] " + langMessageWrongArgNum);
					return true;
					// bad
				}
				// detecting player ref
				Player p;
				// With five arguments, as in "goxyz Steve 1 64 2", shift 1 makes args[2..4] the
				// coordinates.
				int shift = 0;
				if (args.length == 5) {
					shift = 1;
					p = playerInSubCommand;
				} else {
					p = playerSender;
				}
				// Starting from the player's current location keeps their world, yaw and pitch;
				// only x, y and z are replaced.
				loc = p.getLocation();
				try {
					loc.setX(Double.valueOf(args[1 + shift]));
					loc.setY(Double.valueOf(args[2 + shift]));
					loc.setZ(Double.valueOf(args[3 + shift]));
				} catch (NumberFormatException ex) {
					sender.sendMessage("[server] " + langMessageWrongArgNum);
					return true;
				}
				p.teleport(loc);
			} // subcommand goxyz

			else if (subCommand.equals("tp")) {
				// The add and del forms are handled first and return early; anything left is a
				// teleport to a stored point.
				int tpIndex;
				// at least 2 arguments
				if (args.length < 2) {
					sender.sendMessage("[server] " + langMessageWrongArgNum);
					return true;
				}
				// check for add or del
				if (args[1].equalsIgnoreCase("add")) {
					if (args.length != 3) {
						sender.sendMessage("[server] " + langMessageWrongArgNum);
						return true;
					}
					if (!senderIsPlayer) {
						sender.sendMessage("[server] " + langMessageNotaPlayer);
						return true;
					}
					loc = playerSender.getLocation();
					// refuse if tp already exists
					String tpName = args[2].toLowerCase();
					// A missing point yields an empty list, so a non-empty list means the name is
					// already taken.
					List<String> tpLoc = tp.getStringList(tpName);
					if (tpLoc.size() > 0) {
						sender.sendMessage("[server] " + langMessageTpPointExists);
						return true;
					}
					// not exists, so set
					tpLoc.add(String.valueOf(loc.getX()));
					// The stored order is x, y, z, yaw, world name, and the teleport branch below
					// reads positions 0 to 4 in that same order.
					tpLoc.add(String.valueOf(loc.getY()));
					tpLoc.add(String.valueOf(loc.getZ()));
					tpLoc.add(String.valueOf(loc.getYaw()));
					tpLoc.add(loc.getWorld().getName());
					tp.set(tpName, tpLoc);
					saveTP();
					sender.sendMessage("[server] " + langMessageTpPointAdded);
					return true;
				}

				// Deletion works from the console too, since no player location is needed.
				if (args[1].equalsIgnoreCase("del")) {
					if (args.length != 3) {
						sender.sendMessage("[server] " + langMessageWrongArgNum);
						return true;
					}
					// check for exists
					if (!tp.contains(args[2].toLowerCase())) {
						sender.sendMessage("[server] " + langMessageTpPointNotExists);
						return true;
					}
					sender.sendMessage("[server] " + langMessageTpPointDeleted);
					// Setting the key to null removes the point from the in-memory config; saveTP
					// then writes the change to disk.
					tp.set(args[2].toLowerCase(), null);
					saveTP();
					return true;
				}

				// tp
				if (args.length == 2) {
					// Two arguments teleport the sender; three arguments teleport the online
					// player named in args[1] to the point named in args[2].
					if (!senderIsPlayer) {
						sender.sendMessage("[server] " + langMessageNotaPlayer);
						return true;
					}
					// player exists
					// good
				} else if (args.length == 3) {
					if (!foundPlayerInSubCommand) {
						sender.sendMessage("[server] " + langMessagePlayerNotFound);
						return true;
					}
					// good
				} else {
					sender.sendMessage("[server] " + langMessageWrongArgNum);
					return true;
					// bad
				}
				// detecting player ref
				Player p;
				// tpIndex selects which argument holds the point name for each form.
				if (args.length == 3) {
					p = playerInSubCommand;
					tpIndex = 2;
				} else {
					p = playerSender;
					tpIndex = 1;
				}
				// Pitch is kept from the player's current location, since stored points hold no
				// pitch.
				loc = p.getLocation();
				String tpName = args[tpIndex].toLowerCase();
				List<String> tpLoc = tp.getStringList(tpName);
				// An unknown name and a name holding an empty list both get the not-exists reply.
				if (tpLoc.size() == 0) {
					sender.sendMessage("[server] " + langMessageTpPointNotExists);
					return true;
				}

				// Lists of any length other than five are refused, which stops the index reads
				// below from going out of range.
				if (!(tpLoc.size() == 5)) {
					sender.sendMessage("[server] " + langMessageTpPointDataError + " " + tpName);
					return true;
				}
				// Stored numbers that do not parse throw NumberFormatException here, because no
				// catch surrounds these lines.
				loc.setX(Double.valueOf(tpLoc.get(0)));
				loc.setY(Double.valueOf(tpLoc.get(1)));
				loc.setZ(Double.valueOf(tpLoc.get(2)));
				loc.setYaw(Float.valueOf(tpLoc.get(3)));
				loc.setWorld(BukkitServer.getWorld(tpLoc.get(4)));
				p.teleport(loc);
			}
		}
		// Also reached for commands not named server, which are therefore treated as handled.
		return true;
	}
}
