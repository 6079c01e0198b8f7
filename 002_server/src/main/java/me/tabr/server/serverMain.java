/*
 * Bukkit plugin that gives operators one "server" command with subcommands to list online players,
 * report uptime, count down to a shutdown, teleport to coordinates, and save, delete or use named
 * teleport points. On enable it makes sure the plugin config names a language file, writes sample
 * Russian and English language files when that key is missing, then loads the chosen file into
 * string fields that every message uses. Teleport points are stored in the same plugin config
 * under the tp section and written with saveConfig after each change. A static counter drives the
 * shutdown countdown, and a chain of scheduled tasks 20 ticks apart lowers it until it reaches
 * zero.
 */
package me.tabr.server;

import java.io.File;
import java.io.IOException;
import java.util.List;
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
 * Bukkit creates the plugin instance and calls onEnable, onDisable and onCommand on it.
 */
public class serverMain extends JavaPlugin
{

    /**
     * Taken from getConfig in onEnable. It holds langFileName and the saved teleport points, so it
     * must be set before any command runs.
     */
    private FileConfiguration config;

    /**
     * Seconds left in the shutdown countdown. Zero means no countdown is running, and restart
     * requires that before it starts one. Because it is static, every instance of the class shares
     * it.
     */
    static int RestartCounter = 0;
    /**
     * Root config section for teleport points. Names are lowercased first, so a point named Home
     * is stored under the key tp.home.
     */
    static String TP_PREFIX = "tp";

    /* =====================================================================
       Tools
       ===================================================================== */
    Logger log = Logger.getLogger("Minecraft");
    CommandSender LastSender = null;

    /* =====================================================================
       Uptime
       ===================================================================== */
    private long serverStart = System.currentTimeMillis();

    /* =====================================================================
       Lang
       ===================================================================== */
    private FileConfiguration lang = null;
    /**
     * File the lang config was loaded from. reloadLang replaces it only when its name no longer
     * matches langFileName.
     */
    private File langFile = null;
    /**
     * Name of the language file inside the plugin data folder. onEnable replaces it with the
     * config value, and createSampleLangs changes it for a while and then restores it.
     */
    private String langFileName = "enUS.yml";

    /* =====================================================================
       Config
       ===================================================================== */
    private void createSampleConfig()
    {
        // bind
        config.set("langFileName", "enUS.yml");

        // Save
        saveConfig();

        // Info
        log.info("[server] Created sample config");

        // The config now names enUS.yml, so that sample is written here for reloadLang and
        // readLang to find its keys.
        createSampleLangs();
    }

    /* =====================================================================
       Enable / Disable
       ===================================================================== */
    public void onEnable()
    {
        // Lang, written only while the config is new, so edits to the files are kept
        if (!getConfig().contains("langFileName"))
        {
            // getConfig is checked directly because the config field is not assigned yet at this
            // point.
            createSampleLangs();
        }

        // Config
        config = getConfig();

        // Info
        log.info("[server] Server extension enabled");

        // On a first run the key is still missing here, so the default langFileName gets written
        // and saved.
        if(!config.contains("langFileName"))
        {
            createSampleConfig();
        }

        // Config keys
        langFileName = config.getString("langFileName");

        // Lang keys
        reloadLang();
        // reloadLang reopens langFile when createSampleLangs left a different file loaded, for
        // example a config naming ruRU.yml after the samples ended on enUS.yml. readLang then
        // copies the strings out of it.
        readLang();

    }

    public void onDisable()
    {
        log.info("Server extension disabled");

    }

    /* =====================================================================
       Language
       ===================================================================== */
    private void reloadLang()
    {
        // Reopen the file when the language file name has changed
        if (langFile == null || (langFileName != null && !langFile.getName().equals(langFileName)))
        {
            // Reached on the first call, or when langFileName names another file. A null
            // langFileName keeps the file already open.
            log.info("[server][debug] reading file...");
            langFile = new File(getDataFolder(), langFileName);
        }

        // Each call rereads the file from disk, so unsaved changes in lang are dropped. A file
        // that does not exist yet gives an empty configuration, which createSampleLangs then
        // fills.
        lang = YamlConfiguration.loadConfiguration(langFile);
    }

    /**
     * These stay empty until readLang overwrites them with values from the loaded language file.
     */
    private String langBroadcastRestart = ""; // "Restart in "
    private String langBroadcastRestarting = ""; // "Restarting..."
    private String langMessageAccessDenied = ""; // Access denied
    private String langMessageWrongArgNum = ""; // Wrong argument number
    private String langMessageConnectedPlayers = ""; // Connected players:
    private String langMessageUptime = ""; // Uptime
    private String langMessageNotaPlayer = ""; // Not a player
    private String langMessagePlayerNotFound = ""; // Player not found
    private String langMessageTpPointExists = ""; // Teleport point already exists
    private String langMessageTpPointAdded = ""; // Teleport point added
    private String langMessageTpPointDeleted = ""; // Teleport point deleted
    private String langMessageTpPointNotExists = ""; // Teleport point not exists
    private String langMessageTpPointDataError = ""; // teleport point data error
    private String langTimeSec = ""; // sec.
    private String langTimeMin = ""; // min.
    private String langTimeShortHour = ""; // h
    private String langTimeShortDay = ""; // d
    private String langTimeShortSec = ""; // s
    private String langTimeShortMin = ""; // m

    /**
     * Copies each message key from lang into its field, so reloadLang must have loaded lang first.
     * createSampleLangs writes hour and day under time as well, but only the timeShort forms of
     * those two are read here.
     */
    private void readLang()
    {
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
        langTimeSec = lang.getString("time.se\u0441ond");
        langTimeMin = lang.getString("time.minute");
        langTimeShortSec = lang.getString("timeShort.se\u0441ond");
        langTimeShortMin = lang.getString("timeShort.minute");
        langTimeShortHour = lang.getString("timeShort.hour");
        langTimeShortDay = lang.getString("timeShort.day");
    }


    /**
     * Writes ruRU.yml and then enUS.yml. For each it points langFileName at the file, reloads to
     * pick up any existing contents, sets every key and saves, so listed keys are overwritten and
     * other keys in those files are kept. langFileName is restored at the end, but langFile and
     * lang stay on enUS.yml.
     */
    private void createSampleLangs()
    {
        // Save lang filename
        String oldLangFileName = langFileName;

        // ----------------------------
        // RuRU
        // ----------------------------
        langFileName = "ruRU.yml";
        reloadLang();

        // Bind
        lang.set("broadcast.restart","Перезагрузка через ");
        lang.set("broadcast.restarting","Перезагрузка...");
        lang.set("message.accessDenied","нет прав");
        lang.set("message.wrongArgNum","неверное количество аргументов");
        lang.set("message.connectedPlayers","игроки:");
        lang.set("message.uptime","Uptime");
        lang.set("message.notaPlayer","цель - не игрок");
        lang.set("message.playerNotFound","игрок не найден");

        lang.set("message.tp.point.exists","точка уже существует");
        lang.set("message.tp.point.added","точка успешно добавлена");
        lang.set("message.tp.point.deleted","точка удалена");
        lang.set("message.tp.point.notExists","точка не существует");
        lang.set("message.tp.point.dataError","ошибка в данных точки");

        lang.set("time.se\u0441ond", "сек.");
        lang.set("time.minute", "мин.");
        lang.set("time.hour","ч.");
        lang.set("time.day","дн.");

        lang.set("timeShort.se\u0441ond", "с");
        lang.set("timeShort.minute", "м");
        lang.set("timeShort.hour","ч");
        lang.set("timeShort.day","д");

        // Save
        saveLang();

        // ----------------------------
        // EnUS
        // ----------------------------
        langFileName = "enUS.yml";
        reloadLang();

        // Bind
        lang.set("broadcast.restart","Restart in ");
        lang.set("broadcast.restarting","Restarting...");
        lang.set("message.accessDenied","Access Denied");
        lang.set("message.wrongArgNum","Wrong argument number");
        lang.set("message.connectedPlayers","Players:");
        lang.set("message.uptime","Uptime");
        lang.set("message.notaPlayer","Not a player");
        lang.set("message.playerNotFound","Player not found");

        lang.set("message.tp.point.exists","Point exists");
        lang.set("message.tp.point.added","Point successfully added");
        lang.set("message.tp.point.deleted","Point successfully deleted");
        lang.set("message.tp.point.notExists","Point does not exists");
        lang.set("message.tp.point.dataError","Error in point data");

        lang.set("time.se\u0441ond", "sec.");
        lang.set("time.minute", "min.");
        lang.set("time.hour","h.");
        lang.set("time.day","day");

        lang.set("timeShort.se\u0441ond", "s");
        lang.set("timeShort.minute", "m");
        lang.set("timeShort.hour","h");
        lang.set("timeShort.day","d");

        // Save
        saveLang();

        // Restore lang filename
        langFileName = oldLangFileName;
    }


    /**
     * Saves to the path built from langFileName, not langFile. The two match because
     * createSampleLangs calls reloadLang before each save.
     */
    private void saveLang()
    {
        if (lang == null || langFile == null )
        {
            return;
        }

        log.info("lang: "+lang);

        try
        {
            lang.save(getDataFolder()+"/"+langFileName);
        } catch (IOException ex)
        {
            // The error is only logged, so a failed write does not stop onEnable.
            log.severe("Could not save config to "+langFileName+": "+ex);
        }
    }


    /* =====================================================================
       Restart
       ===================================================================== */
    public void restart(int delay)
    {
        // Delays of zero or less, and calls made while a countdown is running, are ignored. The
        // first broadcast is always in seconds, so restart(120) announces 120 sec.
        if (delay > 0 && RestartCounter == 0)
        {
            RestartCounter = delay;

            getServer().broadcastMessage("[server] "+langBroadcastRestart + RestartCounter + " " + langTimeSec);
            restartDelay();
        }
    }

    /**
     * Each call lowers the counter and schedules the announcement and the next call 20 ticks
     * later, which is about one second at full server speed. When the counter is already zero it
     * broadcasts, saves players and shuts the server down instead.
     */
    public void restartDelay()
    {
        if(RestartCounter > 0)
        {
            RestartCounter--;

            // A sync delayed task runs on the main server thread, so the Bukkit calls inside it
            // are made from that thread.
            getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable()
            {
                @Override
                public void run()
                {
                    // Counts above 5, other than 10 and 30, are announced only on whole minutes;
                    // restart(300) shows 4, 3, 2 and 1 min. The counts 30, 10 and 5 down to 0 are
                    // announced in seconds. With restart(3) players see 3, 2, 1 and 0 sec, then
                    // the shutdown follows about three seconds after the call.
                    if(RestartCounter > 5 && RestartCounter != 10 && RestartCounter != 30)
                    {
                        if (RestartCounter % 60 == 0)
                        {
                            getServer().broadcastMessage("[server] "+langBroadcastRestart + (RestartCounter/60) + " " + langTimeMin);
                        }
                    } else
                    {
                        getServer().broadcastMessage("[server] "+langBroadcastRestart + RestartCounter + " " + langTimeSec);
                    }
                    restartDelay();
                }
            }, 20);
        }
        else
        {
            // Reached right after the 0 sec broadcast. This message has no [server] prefix.
            getServer().broadcastMessage(langBroadcastRestarting);
            getServer().savePlayers();
            getServer().shutdown();
        }
    }

    /* =====================================================================
       Commands
       ===================================================================== */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
    {
        /* =====================================================================
           Command server
           ===================================================================== */
    	if(cmd.getName().equalsIgnoreCase("server"))
        {
            // Only operators get any subcommand, including the usage list.
            if (!sender.isOp())
            {
                sender.sendMessage("[server] "+langMessageAccessDenied);
                return true;
            }

            // Usage
            if (args.length <= 0)
            {
                sender.sendMessage("[server] info");
                sender.sendMessage("[server] uptime");
                sender.sendMessage("[server] restart [delay]");
                sender.sendMessage("[server] goxyz ([playerName]) [x] [y] [z]");
                sender.sendMessage("[server] tp ([playerName]) [tpName]");
                sender.sendMessage("[server] tp add [tpName]");
                sender.sendMessage("[server] tp del [tpName]");
                return true;
            }

            // Locations
            Location loc = null;

            // Players
            Player playerSender = null;
            Player playerInSubCommand = null;

            // Sub command
            String subCommand = args[ 0 ].toLowerCase().trim();

            // Flags
            boolean foundPlayerInSubCommand = false;
            boolean senderIsPlayer = false;

            // Server
            Server BukkitServer = getServer();

            // Try to find player in sub command
            if( sender instanceof Player )
            {
                playerSender = (Player)sender;
                senderIsPlayer = true;
            }

            // args[1] is looked up as a player for every sender. Only the named-player forms of
            // goxyz and tp use the result.
            if( args.length > 1 )
            {
                // An offline or unknown name leaves foundPlayerInSubCommand false, and the
                // named-player forms report that as player not found.
                Player tmpP = BukkitServer.getPlayer(args[ 1 ]);

                if( tmpP != null && tmpP.isOnline() )
                {
                    playerInSubCommand = tmpP;
                    foundPlayerInSubCommand = true;
                }

            }
            /* =====================================================================
               [server] info
               ===================================================================== */
            if ( subCommand.equals("info") )
            {
                Player[] players = BukkitServer.getOnlinePlayers();
                sender.sendMessage("[server] "+langMessageConnectedPlayers + "[" + players.length + "]:");

                for (int i = 0; i < players.length; i++)
                {
                    // One line per player: display name, network address and block coordinates as
                    // x:y:z.
                    sender.sendMessage(players[i].getDisplayName() + "\t" + players[i].getAddress() + "\t" + players[i].getLocation().getBlockX() + ":" + players[i].getLocation().getBlockY() + ":" + players[i].getLocation().getBlockZ());
                }
                return true;
            }
            /* =====================================================================
               [server] uptime
               ===================================================================== */
            else if ( subCommand.equals("uptime") )
            {
                // Measured from serverStart, which is set when the plugin object is created.
                // Example: a diff of 90061000 ms gives days 1, hours 25 % 24 = 1, minutes 1501 %
                // 60 = 1 and seconds 90061 % 60 = 1, shown as 1d 1h 1m 1s with the short labels.
                long diff = System.currentTimeMillis() - serverStart;

                sender.sendMessage(langMessageUptime+": "+((int)(diff / (1000 * 60 * 60 * 24)))+langTimeShortDay+" "+((int)((diff / (1000 * 60 * 60)) % 24)) + langTimeShortHour+" "+((int)((diff / (1000 * 60)) % 60))+langTimeShortMin+" "+((int)((diff / 1000) % 60))+langTimeShortSec);
                return true;
            }
            /* =====================================================================
               [server] restart
               ===================================================================== */
            else if ( subCommand.equals("restart") )
            {
                LastSender = sender;

                // Exactly one argument is accepted: the delay in seconds.
                if ( args.length != 2 )
                {
                    sender.sendMessage("[server] "+langMessageWrongArgNum);
                    return true;
                }

                try
                {
                    // restart ignores zero, negative delays and a running countdown without
                    // replying, so the sender gets no message in those cases.
                    restart(Integer.parseInt(args[ 1 ]));
                } catch (NumberFormatException ex)
                {
                    sender.sendMessage("[server] "+langMessageWrongArgNum);
                }

                return true;
            }

            else if ( subCommand.equals("goxyz") )
            {
                // Usage: server goxyz x y z
                if( args.length == 4 )
                {
                    if( !senderIsPlayer )
                    {
                        sender.sendMessage("[server] "+langMessageNotaPlayer);
                        return true;
                    }
                }
                // Usage: server goxyz playerName x y z
                else if( args.length == 5 )
                {
                    if( !foundPlayerInSubCommand )
                    {
                        sender.sendMessage("[server] "+langMessagePlayerNotFound);
                        return true;
                    }
                }
                // Usage: server goxyz [playerName] x y z
                else
                {
                    sender.sendMessage("[server] "+langMessageWrongArgNum);
                    return true;
                }

                // shift skips the player name so that args[1+shift] is always x. With goxyz Steve
                // 10 64 -5, shift is 1 and x, y and z come from args[2], args[3] and args[4].
                int shift = 0;
                Player p;

                if( args.length == 5 )
                {
                    shift = 1;
                    p = playerInSubCommand;
                }
                else
                {
                    p = playerSender;
                }

                // Starting from the player's own location keeps their world, yaw and pitch, and
                // only the coordinates change.
                loc = p.getLocation( );
                try
                {
                    loc.setX( Double.valueOf( args[ 1+shift ] ) );
                    loc.setY( Double.valueOf( args[ 2+shift ] ) );
                    loc.setZ( Double.valueOf( args[ 3+shift ] ) );
                } catch (NumberFormatException ex)
                {
                    // teleport comes after all three parses, so any bad number leaves the player
                    // where they are.
                    sender.sendMessage("[server] "+langMessageWrongArgNum);
                    return true;
                }

                p.teleport( loc );

                return true;
            }

            else if ( subCommand.equals("tp") )
            {
                // Position of the point name in the add form, tp add name.
                int tpIndex = 2;

                if ( args.length < 2 )
                {
                    sender.sendMessage("[server] "+langMessageWrongArgNum);
                    return true;
                }

                // add and del are tested before the player-name forms, so when args[1] is either
                // word one of these branches handles it.
                if ( args[ 1 ].equalsIgnoreCase("add") )
                {
                    if ( args.length != 3 )
                    {
                        sender.sendMessage("[server] "+langMessageWrongArgNum);
                        return true;
                    }

                    if ( !senderIsPlayer )
                    {
                        sender.sendMessage("[server] "+langMessageNotaPlayer);
                        return true;
                    }

                    loc = playerSender.getLocation();

                    String tpName = args[ tpIndex ].toLowerCase();
                    // getStringList gives an empty list for a missing key, so a non-empty list
                    // means the name is already taken.
                    List< String > tpLoc = config.getStringList(TP_PREFIX + "." + tpName);

                    if( tpLoc.size() > 0 )
                    {
                        sender.sendMessage("[server] "+langMessageTpPointExists);
                        return true;
                    }
                    // Set position
                    tpLoc.add(String.valueOf(loc.getX()));
                    tpLoc.add(String.valueOf(loc.getY()));
                    tpLoc.add(String.valueOf(loc.getZ()));

                    // Set orientation
                    tpLoc.add(String.valueOf(loc.getYaw()));

                    // Set world
                    tpLoc.add(loc.getWorld().getName());

                    // Set config
                    config.set(TP_PREFIX + "." + tpName, tpLoc);

                    // Save config
                    saveConfig();

                    sender.sendMessage("[server] "+langMessageTpPointAdded);
                    return true;
                }

                else if ( args[ 1 ].equalsIgnoreCase("del") )
                {
                    if ( args.length != 3 )
                    {
                        sender.sendMessage("[server] "+langMessageWrongArgNum);
                        return true;
                    }

                    // The name is lowercased as in add, so lookups ignore case.
                    if( !config.contains(TP_PREFIX + "." + args[ 2 ].toLowerCase()) )
                    {
                        sender.sendMessage("[server] "+langMessageTpPointNotExists);
                        return true;
                    }
                    else
                    {
                        sender.sendMessage("[server] "+langMessageTpPointDeleted);
                        // Setting null removes the key from the config.
                        config.set(TP_PREFIX + "." + args[ 2 ].toLowerCase(), null);

                        // Save config
                        saveConfig();
                    }

                    return true;
                }
                // Usage: server tp tpName
                else if( args.length == 2 )
                {
                    if( !senderIsPlayer )
                    {
                        sender.sendMessage("[server] "+langMessageNotaPlayer);
                        return true;
                    }
                }
                // Usage: server tp playerName tpName
                else if( args.length == 3 )
                {
                    if( !foundPlayerInSubCommand )
                    {
                        sender.sendMessage("[server] "+langMessagePlayerNotFound);
                        return true;
                    }
                }
                else
                {
                    sender.sendMessage("[server] "+langMessageWrongArgNum);
                    return true;
                }

                // telport if no errors detected
                Player p;

                // The three-argument form names the player first, so the point name moves from
                // args[1] to args[2].
                if( args.length == 3 )
                {
                    p = playerInSubCommand;
                    tpIndex = 2;
                }
                else
                {
                    p = playerSender;
                    tpIndex = 1;
                }

                // Taking the target's current location first carries their pitch over, while x, y,
                // z, yaw and world come from the point.
                loc = p.getLocation();

                String tpName = args[ tpIndex ].toLowerCase();

                List< String > tpLoc = config.getStringList(TP_PREFIX + "." + tpName);


                // Error if no point exists
                if( tpLoc.size() == 0 )
                {
                    sender.sendMessage("[server] "+langMessageTpPointNotExists);
                    return true;
                }

                // Error if broken point (x, y, z, yaw, world)
                if( tpLoc.size() != 5 )
                {
                    // A point edited by hand to the wrong length is reported with its name and not
                    // used.
                    sender.sendMessage("[server] "+langMessageTpPointDataError+" " + tpName);
                    return true;
                }

                // The values were written with String.valueOf, so they parse back with
                // Double.valueOf and Float.valueOf. The world is looked up by its stored name.
                loc.setX( Double.valueOf( tpLoc.get( 0 ) ) );
                loc.setY( Double.valueOf( tpLoc.get( 1 ) ) );
                loc.setZ( Double.valueOf( tpLoc.get( 2 ) ) );
                loc.setYaw( Float.valueOf( tpLoc.get( 3 ) ) );
                loc.setWorld( BukkitServer.getWorld( tpLoc.get( 4 ) ) );

                p.teleport( loc );

                return true;
            }
        }

        // Every path returns true, so Bukkit never shows the command's usage text. An unknown
        // subcommand gets no reply.
        return true;
    }
}
