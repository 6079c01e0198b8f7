/*
 * Stand-in for the Minecraft server's console: loads the plug-in jar, runs 20 ticks a second and
 * takes the lines typed: join NAME [x y z [yaw pitch]], op NAME, as NAME LINE, stop, or a command
 * of the console.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Console {
	public final Server server;
	public final Queue<String> lines = new ConcurrentLinkedQueue<String>();
	private final CommandSender console;

	public Console(File workFolder, PrintStream out) {
		server = new Server(workFolder, out);
		console = new CommandSender(out, true);
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Console console = new Console(new File("."), out);
		console.server.load(new File(args[0]));
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			try {
				for (String line; (line = in.readLine()) != null;) {
					console.lines.add(line);
				}
			} catch (IOException e) {
				e.printStackTrace(out);
			}
			// The end of standard input is the same as stop.
			console.lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		for (long next = System.currentTimeMillis(); console.tick();) {
			next += 50;
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
	}

	/**
	 * One tick of the server, then the lines typed since the tick before. Once the server has
	 * stopped, the plug-in is disabled and this gives false.
	 */
	public boolean tick() {
		server.tick();
		for (String line; server.isRunning() && ((line = lines.poll()) != null);) {
			try {
				handle(line.trim().split("\\s+", 3));
			} catch (RuntimeException e) {
				server.out.println("Usage: join NAME [x y z [yaw pitch]] | op NAME | as NAME LINE | stop | COMMAND");
			}
		}
		if (!server.isRunning()) {
			server.disable();
		}
		return server.isRunning();
	}

	private void handle(String[] words) {
		if (words[0].equals("join")) {
			double[] at = { 0.5, 64, 0.5, 0, 0 };
			String[] numbers = (words.length > 2) ? words[2].split("\\s+") : new String[0];
			for (int i = 0; i < numbers.length; i++) {
				at[i] = Double.parseDouble(numbers[i]);
			}
			server.join(words[1], new Location(server.getWorld("world"), at[0], at[1], at[2], (float) at[3], (float) at[4]));
		} else if (words[0].equals("op") || words[0].equals("as")) {
			Player player = server.getPlayer(words[1]);
			if (player == null) {
				server.out.println("No player " + words[1]);
			} else if (words[0].equals("op")) {
				player.setOp(true);
				server.out.println("Made " + words[1] + " a server operator");
			} else {
				server.dispatch(player, words[2]);
			}
		} else if (words[0].equals("stop")) {
			server.shutdown();
		} else if (!words[0].isEmpty()) {
			server.dispatch(console, String.join(" ", words));
		}
	}
}
