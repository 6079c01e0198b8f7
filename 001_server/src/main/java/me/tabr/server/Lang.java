/*
 * Holds the plugin's user-facing texts in static fields, filled from a per-language YAML file in
 * the data folder. setDataFolder must be called first. selectLangFile then loads a file into the
 * shared configuration, and useSelectedLang copies its values into the public string fields that
 * other code reads. createSamples writes both sample files with fixed texts and saves each one,
 * leaving the default file selected. save writes the selected configuration back under its file
 * name.
 */
package me.tabr.server;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Lang {
  static Logger log = Logger.getLogger("Minecraft");
  
  //Lang yml config
  public final static String langFileNameDefault = "enUS.yml";
  
  /**
   * Base directory for language files; it stays null until setDataFolder is called, and
   * selectLangFile resolves file names against it.
   */
  private static File dataFolder = null;
  private static String langFileName = langFileNameDefault;
  /**
   * Set together with lang by selectLangFile; save does nothing while either one is null.
   */
  private static File langFile = null;
  public static FileConfiguration lang = null;
  
  /**
   * These start as empty strings so readers get "" rather than null before useSelectedLang runs.
   * Afterwards a key missing from the file leaves its field null, since getString returns null for
   * an absent path with no default.
   */
  public static String
    langBroadcastRestart = "",
    langBroadcastRestarting = "",
    langMessageAccessDenied = "",
    langMessageWrongArgNum = "",
    langMessageConnectedPlayers = "",
    langMessageUptime = "",
    langMessageNotaPlayer = "",
    langMessagePlayerNotFound = "",
    langMessageTpPointExists = "",
    langMessageTpPointAdded = "",
    langMessageTpPointDeleted = "",
    langMessageTpPointNotExists = "",
    langMessageTpPointDataError = "",
  
    langTimeSec = "",
    langTimeMin = "",
    langTimeShortHour = "",
    langTimeShortDay = "",
    langTimeShortSec = "",
    langTimeShortMin = "";

  public static void save() {
    // Guards against saving before any file has been selected.
    if (lang == null || langFile == null) {
      return;
    }
    try {
      log.info("saving to: " + dataFolder + "/" + langFileName);
      // Writes to a path rebuilt from dataFolder and langFileName, which names the same file as
      // langFile.
      lang.save( dataFolder + "/" + langFileName);

    } catch (IOException e) {
      // A failure is only logged, so callers carry on with the in-memory values.
      log.severe("Could not save config to " + langFileName + ": " + e);
    }
  }

  public static void setDataFolder(File dataFolder) {
    Lang.dataFolder = dataFolder;
  }

  public static void createSamples() {
    //RU
    selectLangFile ("ruRU.yml");
    //broadcast
    lang.set("broadcast.restart", "Перезагрузка через ");
    lang.set("broadcast.restarting", "Перезагрузка...");
    //message
    lang.set("message.accessDenied", "нет прав");
    lang.set("message.wrongArgNum", "неверное количество аргументов");
    lang.set("message.connectedPlayers", "игроки:");
    lang.set("message.uptime", "Uptime");
    lang.set("message.notaPlayer", "цель - не игрок");
    lang.set("message.playerNotFound", "игрок не найден");
    lang.set("message.tp.point.exists", "точка уже существует");
    lang.set("message.tp.point.added", "точка успешно добавлена");
    lang.set("message.tp.point.deleted", "точка удалена");
    lang.set("message.tp.point.notExists", "точка не существует");
    lang.set("message.tp.point.dataError", "ошибка в данных точки");
    //time
    lang.set("time.se\u0441ond", "сек.");
    lang.set("time.minute", "мин.");
    lang.set("time.hour", "ч.");
    lang.set("time.day", "дн.");

    lang.set("timeShort.se\u0441ond", "с");
    lang.set("timeShort.minute", "м");
    lang.set("timeShort.hour", "ч");
    lang.set("timeShort.day", "д");
    
    save();
    
    //EN
    selectLangFile(langFileNameDefault);
    //broadcast
    lang.set("broadcast.restart", "Restart in ");
    lang.set("broadcast.restarting", "Restarting...");
    //message
    lang.set("message.accessDenied", "Access Denied");
    lang.set("message.wrongArgNum", "Wrong argument number");
    lang.set("message.connectedPlayers", "Players:");
    lang.set("message.uptime", "Uptime");
    lang.set("message.notaPlayer", "Not a player");
    lang.set("message.playerNotFound", "Player not found");
    lang.set("message.tp.point.exists", "Point exists");
    lang.set("message.tp.point.added", "Point successfully added");
    lang.set("message.tp.point.deleted", "Point successfully deleted");
    lang.set("message.tp.point.notExists", "Point does not exists");
    lang.set("message.tp.point.dataError", "Error in point data");
    //time
    lang.set("time.se\u0441ond", "sec.");
    lang.set("time.minute", "min.");
    lang.set("time.hour", "h.");
    lang.set("time.day", "day");
    
    lang.set("timeShort.se\u0441ond", "s");
    lang.set("timeShort.minute", "m");
    lang.set("timeShort.hour", "h");
    lang.set("timeShort.day", "d");



    save();
  }

  public static void selectLangFile(String langFileName) {
    // With a null dataFolder, this File constructor uses the name alone, so the file resolves
    // against the working directory.
    Lang.langFile = new File(Lang.dataFolder, langFileName);
    // Loading does not touch the public string fields; useSelectedLang must be called afterwards
    // for the new texts to take effect.
    Lang.lang = YamlConfiguration.loadConfiguration(Lang.langFile);
    Lang.langFileName = langFileName;
  }

  public static void useSelectedLang() {
    // With no file selected, the fields keep their previous values.
    if (lang == null) return;
    
    langBroadcastRestart = lang.getString("broadcast.restart");
    langBroadcastRestarting = lang.getString("broadcast.restarting");
    langMessageAccessDenied = lang.getString("message.accessDenied");
    langMessageWrongArgNum = lang.getString("message.wrongArgNum");
    langMessageConnectedPlayers = lang.getString("message.connectedPlayers");
    langMessageUptime = lang.getString("message.uptime");
    langMessageNotaPlayer = lang.getString("message.notaPlayer");
    langMessagePlayerNotFound = lang.getString("message.playerNotFound");
    langMessageTpPointExists = lang.getString("message.tp.point.exists");
    langMessageTpPointAdded = lang.getString("message.tp.point.added");
    langMessageTpPointDeleted = lang.getString("message.tp.point.deleted");
    langMessageTpPointNotExists = lang.getString("message.tp.point.notExists");
    langMessageTpPointDataError = lang.getString("message.tp.point.dataError");
    
    // Only second and minute have long-form fields, so the hour and day long forms written by
    // createSamples are not read here.
    langTimeSec = lang.getString("time.se\u0441ond");
    langTimeMin = lang.getString("time.minute");
    
    langTimeShortSec = lang.getString("timeShort.se\u0441ond");
    langTimeShortMin = lang.getString("timeShort.minute");
    langTimeShortHour = lang.getString("timeShort.hour");
    langTimeShortDay = lang.getString("timeShort.day");
  }
  
}
