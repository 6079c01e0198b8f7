/*
 * Checks command input before acting and tells the sender when it falls short.
 */
package me.tabr.server;

import org.bukkit.command.CommandSender;

public class Requirements {
  
  private CommandSender sender;
  
  String[] args;
  
  public Requirements(CommandSender sender, String[] args) {
    this.sender = sender;
    this.args = args;
  }

  /**
   * Compares the parameter's character count, not the field; for example, "ab" with length 3
   * fails.
   */
  public boolean requireArgsLength(String args, int length) {
    if (args.length() < length) {
      sender.sendMessage("[server] " + Lang.langMessageWrongArgNum);
      return false;
    }
    return true;
  }
  
}
