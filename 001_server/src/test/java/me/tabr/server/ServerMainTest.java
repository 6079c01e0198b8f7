/*
 * Runs the plug-in built into target/classes inside the standin Console, and checks what each
 * server subcommand prints and what it writes under plugins/server. Each test gets a fresh
 * temporary folder. start loads the plug-in, keeps its enable output, then joins Steve at 0.5 64
 * 0.5 with yaw 90 and pitch 10 and makes him an operator. type clears the buffer before it queues
 * its lines and runs one tick, so a result holds only that tick's output. Tests that edit
 * config.yml or tp.yml first call restart, so the plug-in reads those files again when it loads.
 */
package me.tabr.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Each test runs the plug-in of the built classes in the stand-in server, as its console would. */
class ServerMainTest {
	/**
	 * A new folder for each test, so sample files and teleport points never carry over between
	 * tests.
	 */
	@TempDir
	File dir;
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	Console console;
	String enabled;

	/** Starts the server in dir, with Steve online as an operator. */
	@BeforeEach
	void start() throws Exception {
		// Clears the buffer first, so enabled holds only the output of loading the plug-in.
		bytes.reset();
		console = new Console(dir, new PrintStream(bytes, true, "UTF-8"));
		// Reads plugin.yml and the classes from target/classes, so the main classes must be
		// compiled before these tests run.
		console.server.load(new File("target/classes"));
		enabled = bytes.toString(StandardCharsets.UTF_8);
		type("join Steve 0.5 64 0.5 90 10", "op Steve");
	}

	/**
	 * The stop disables the plug-in. start then builds a new console on the same folder, so files
	 * written before the restart are read back.
	 */
	void restart() throws Exception {
		type("stop");
		start();
	}

	/** Types the lines at the console in one tick, and gives what came back. */
	String type(String... lines) {
		bytes.reset();
		// All the lines run in the same tick, after the server's own tick has moved world time on
		// by one.
		console.lines.addAll(Arrays.asList(lines));
		console.tick();
		return bytes.toString(StandardCharsets.UTF_8);
	}

	static String lines(String... lines) {
		// Each printed line ends in a newline, so the last one does too.
		return String.join("\n", lines) + "\n";
	}

	Path file(String name) {
		return new File(dir, "plugins/server/" + name).toPath();
	}

	Location steve() {
		return console.server.getPlayer("Steve").getLocation();
	}

	@Test
	void firstStartWritesSamplesAndStopDisables() throws Exception {
		assertTrue(enabled.contains("Server extension enabled"));
		assertEquals("langFileName: enUS.yml\n", Files.readString(file("config.yml")));
		assertTrue(Files.readString(file("enUS.yml")).contains("accessDenied: Access Denied"));
		assertTrue(Files.readString(file("ruRU.yml")).contains("accessDenied: нет прав"));
		assertTrue(type("stop").contains("Server extension disabled"));
		assertFalse(console.server.isRunning());
	}

	@Test
	void messagesComeFromSelectedLanguage() throws Exception {
		Files.writeString(file("config.yml"), "langFileName: ruRU.yml\n");
		restart();
		assertEquals(lines("Bob joined the game", "[Bob] [server] нет прав", "[server] Uptime: 0д 0ч 0м 0с"),
				type("join Bob", "as Bob server info", "server uptime"));
	}

	@Test
	void oldTeleportPointsMoveToTheirFile() throws Exception {
		// An old config.yml that still holds a tp section: loading rewrites config.yml without it,
		// and the point keeps its y of 2.
		Files.writeString(file("config.yml"), "langFileName: enUS.yml\ntp:\n  home: [1, 2, 3, 0, world]\n");
		restart();
		assertEquals("langFileName: enUS.yml\n", Files.readString(file("config.yml")));
		type("as Steve server tp home");
		assertEquals(2, steve().getBlockY());
	}

	@Test
	void usageForOperatorsOnly() {
		// The console is an operator, so it gets the usage text. Bob is not, so he is refused.
		assertTrue(type("server").contains("[server] tp add [tpName]\n"));
		assertTrue(type("join Bob", "as Bob server").contains("[Bob] [server] Access Denied\n"));
	}

	@Test
	void infoListsPlayers() {
		// Steve stands at 0.5 64 0.5, which prints as the block coordinates 0:64:0.
		assertEquals(lines("[server] Players:[1]:",
				"Steve\t" + console.server.getPlayer("Steve").getAddress() + "\t[world]\t0:64:0"), type("server info"));
	}

	@Test
	void uptime() {
		assertEquals("[server] Uptime: 0d 0h 0m 0s\n", type("server uptime"));
	}

	@Test
	void restartCountsDownThenShutsDown() {
		// 2000 ticks at 20 a second is 100 seconds, which is more than the 61-second countdown.
		// The loop also ends early once console.tick gives false.
		type("server restart 61");
		for (int tick = 0; (tick < 2000) && console.tick(); tick++) {
		}
		assertFalse(console.server.isRunning());
		assertEquals(lines("[server] Restart in 61 sec.", "[server] Restart in 1 min.", "[server] Restart in 30 sec.", "[server] Restart in 10 sec.",
				"[server] Restart in 5 sec.", "[server] Restart in 4 sec.", "[server] Restart in 3 sec.",
				"[server] Restart in 2 sec.", "[server] Restart in 1 sec.", "[server] Restart in 0 sec.", "Restarting...",
				"Saved players: Steve", "[INFO] Server extension disabled"), bytes.toString(StandardCharsets.UTF_8));
	}

	@Test
	void goxyzKeepsWorldAndDirection() {
		// Only the coordinates change: yaw 90, pitch 10 and the world stay as they were at join.
		type("as Steve server goxyz 10 70 -5");
		assertEquals("10.0 70.0 -5.0 90.0 10.0 world", steve().getX() + " " + steve().getY() + " " + steve().getZ() + " "
				+ steve().getYaw() + " " + steve().getPitch() + " " + steve().getWorld().getName());
		type("server goxyz Steve 1 2 3");
		assertEquals(2, steve().getBlockY());
	}

	@Test
	void teleportPointsWhateverTheCase() throws Exception {
		// The name Home is stored as home, with each value saved as a string. The later lookups
		// HOME, home and HoMe all find it.
		assertEquals("[Steve] [server] Point successfully added\n", type("as Steve server tp add Home"));
		assertEquals("home:\n- '0.5'\n- '64.0'\n- '0.5'\n- '90.0'\n- world\n", Files.readString(file("tp.yml")));
		type("server goxyz Steve 9 9 9", "server tp Steve HOME");
		assertEquals(64, steve().getBlockY());
		type("server goxyz Steve 9 9 9", "as Steve server tp home");
		assertEquals(64, steve().getBlockY());
		assertEquals("[server] Point successfully deleted\n", type("server tp del HoMe"));
		assertEquals("{}\n", Files.readString(file("tp.yml")));
	}

	@Test
	void addItemThenItemId() {
		// A bare 4 means data 0. itemid reads the hand, which is slot 0, so it shows the first
		// item added, 1:2. The replaceAll drops the INFO log lines.
		assertEquals(lines("[Steve] added item 1:2", "[Steve] added item 4:0", "[Steve] [server] 1:2"),
				type("as Steve server additem 1:2 5", "as Steve server additem 4", "as Steve server itemid")
						.replaceAll("\\[INFO\\] .*\n", ""));
	}

	@Test
	void timeIsSetAndReadInClockTime() {
		type("server settime 07:30");
		// The expected values fit 1000 ticks an hour counted from 06:00: 07:30 gives 1500, and
		// 03:00, 21 hours on, gives 21000.
		assertEquals(1500, console.server.getWorld("world").getTime());
		assertTrue(type("server settime 03:00", "server gettime").endsWith("[server] 3h 0m (21000)\n"));
	}

	@Test
	void targetBlock() {
		// Steve looks 10 degrees down from eye height 65.62, so the line of sight reaches the
		// world's grass below y 64: type 2, data 0.
		assertEquals("[Steve] [server] 2:0 | 0 - \n", type("as Steve server targetblock"));
	}

	@Test
	void spawnAtPlayer() {
		// Id 90 is PIG, and it spawns at Steve's own position.
		assertEquals("[INFO] Spawned PIG at 0.5 64.0 0.5 in world\n", type("as Steve server spawn 90"));
	}

	@Test
	void requireArgsLength() {
		// Built directly, with no arguments, so its messages go to Steve. A two-character string
		// fails against 3 and a three-character one passes.
		Requirements requirements = new Requirements(console.server.getPlayer("Steve"), new String[0]);
		bytes.reset();
		assertFalse(requirements.requireArgsLength("ab", 3));
		assertEquals("[Steve] [server] Wrong argument number\n", bytes.toString(StandardCharsets.UTF_8));
		assertTrue(requirements.requireArgsLength("abc", 3));
	}

	@Test
	void wrongArgumentsSendersAndPlayers() {
		assertEquals(lines("[Bob] [server] Access Denied", "[server] Wrong argument number",
				"[server] Wrong argument number", "[server] Wrong argument number", "[server] Wrong argument number",
				"[Steve] [server] Wrong argument number"),
				type("join Bob", "as Bob server info", "server restart", "server goxyz 1", "server tp", "server tp add",
						"as Steve server additem").replace("Bob joined the game\n", ""));
		// The console is not a player, and Nobody is not online.
		assertEquals(lines("[server] Not a player", "[server] Not a player", "[server] Not a player",
				"[server] Not a player", "[server] Not a player", "[server] Player not found", "[server] Player not found"),
				type("server goxyz 1 2 3", "server tp add x", "server tp x", "server itemid", "server targetblock",
						"server goxyz Nobody 1 2 3", "server tp Nobody x"));
	}

	@Test
	void teleportPointAndTimeErrors() throws Exception {
		// The point bad holds two values, not five.
		Files.writeString(file("tp.yml"), "home: ['1', '2', '3', '0', world]\nbad: ['1', '2']\n");
		restart();
		assertEquals(lines("[Steve] [server] Point exists", "[server] Point does not exists",
				"[server] Point does not exists", "[Steve] [server] Error in point data bad",
				"[server][debug] неверный формат", "[server][debug] wrong time format [hh:mm]"),
				type("as Steve server tp add HOME", "server tp Steve nope", "server tp del nope", "as Steve server tp bad",
						"server settime 0730", "server settime 07:60"));
	}
}
