/* Stand-in for the Bukkit API: who sends a command; as it is, the server's console. */
package org.bukkit.command;

import java.io.PrintStream;

public class CommandSender {
	protected final PrintStream out;
	private boolean op;

	public CommandSender(PrintStream out, boolean op) {
		this.out = out;
		this.op = op;
	}

	public void sendMessage(String message) {
		out.println(message);
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}
}
