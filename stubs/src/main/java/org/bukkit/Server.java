/* Stand-in for the Minecraft server: one world, the players online, the scheduler and the one plug-in it loaded. */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	public final PrintStream out;
	private final File workFolder;
	private final World world = new World("world");
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Logger log = Logger.getLogger("Minecraft");
	private JavaPlugin plugin;
	private Map<?, ?> commands;
	private boolean running = true;

	public Server(File workFolder, PrintStream out) {
		this.workFolder = workFolder;
		this.out = out;
		// Log lines, the plug-in's too, are printed at the console.
		log.setUseParentHandlers(false);
		for (Handler h : log.getHandlers()) {
			log.removeHandler(h);
		}
		log.addHandler(new Handler() {
			public void publish(LogRecord r) {
				out.println("[" + r.getLevel() + "] " + r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	/**
	 * Loads the plug-in that plugin.yml names, from a jar or a folder of classes, gives it its data
	 * folder plugins/<name>/ and enables it.
	 */
	public void load(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() },
				getClass().getClassLoader());
		Map<?, ?> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		commands = (Map<?, ?>) description.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
				.getDeclaredConstructor().newInstance();
		plugin.init(this, new File(new File(workFolder, "plugins"), (String) description.get("name")));
		plugin.onEnable();
	}

	/** Runs a command line as typed by the sender; a leading / may be given. */
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
		String label = words[0].toLowerCase();
		if ((commands == null) || !commands.containsKey(label)) {
			sender.sendMessage("Unknown command");
			return;
		}
		try {
			plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length));
		} catch (Throwable e) {
			sender.sendMessage("An internal error occurred while attempting to perform this command");
			e.printStackTrace(out);
		}
	}

	/** One tick: the tasks that are due run, and the world's time goes on. */
	public void tick() {
		scheduler.tick();
		world.setTime(world.getTime() + 1);
	}

	public Player join(String name, Location location) {
		Player player = new Player(this, name, location,
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + players.size()));
		players.put(name.toLowerCase(), player);
		out.println(name + " joined the game");
		return player;
	}

	public boolean isRunning() {
		return running;
	}

	public void disable() {
		plugin.onDisable();
	}

	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	public void broadcastMessage(String message) {
		out.println(message);
	}

	public void savePlayers() {
		StringBuilder names = new StringBuilder();
		for (Player player : players.values()) {
			names.append(names.length() > 0 ? ", " : "").append(player.getDisplayName());
		}
		out.println("Saved players: " + names);
	}

	/** The server stops after the running tick. */
	public void shutdown() {
		running = false;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}
}
