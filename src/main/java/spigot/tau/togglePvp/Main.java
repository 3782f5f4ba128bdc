/*
 * A Spigot plugin that lets each player switch their own PVP flag with a command. The flag lives
 * in the static toggle map: a key means PVP is on, and its value is the time a re-toggle cooldown
 * counts from. onEnable checks the config version, copies config values into its own fields and
 * into a Combat listener, then registers both listeners and creates the TogglePvpAPI. The join and
 * quit handlers move map entries to and from each player's persistent data when the server
 * supports it. Commands toggle the flag, reload by calling onDisable then onEnable, or report the
 * sender's world.
 */
package spigot.tau.togglePvp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public class Main extends JavaPlugin implements Listener
{
	
	/**
	 * save writes a player's toggle timestamp under playerMapKey and onPlayerJoin reads it back
	 * from there; stateKey is not used by this plugin.
	 */
	public final NamespacedKey stateKey = new NamespacedKey(this, "togglePvpState");
	public final NamespacedKey playerMapKey = new NamespacedKey(this, "togglePvpTime");
	
	/**
	 * Set in onEnable only when the server exposes getPersistentDataContainer and the config
	 * enables persistence; it gates every read and write of player data.
	 */
	private boolean dataContSupported = false;
    static Main plugin;
    boolean state = false;
    String toggleperm = "tau.togglepvp.use";
    static String reloadperm = "tau.togglepvp.reload";
    /**
     * Cooldown in milliseconds. The config Delay is in seconds and is multiplied by 1000, so Delay
     * 10 gives 10000. It is static so TogglePvpAPI can read it.
     */
    static int delay = 10000;
    List<String> usageMsg = new ArrayList<String>();
    /**
     * Indexed by position: 0 no permission, 1 console is not a player (world lookup), 2 and 3 sent
     * before and after a reload, 4 console cannot toggle.
     */
    List<String> miscMsg = new ArrayList<String>();
    List<String> timeoutMsg = new ArrayList<String>();
    List<String> worlds = new ArrayList<String>();
    List<String> pvpEnableCmds = new ArrayList<String>();
    List<String> bpe;
    ArrayList<String> usageMsgs = new ArrayList<String>();
    String pvpAlreadyDisabled = "Couldn't Pull config MSG for 'pvpAlreadyDisabled'";
    String pvpAlreadyEnabled = "Couldn't Pull config MSG for 'pvpAlreadyEnabled'";
    String pvpDisabled = "Couldn't Pull config MSG for 'pvpDisabled'";
    String pvpEnabled = "Couldn't Pull config MSG for 'pvpEnabled'";
    String noEffect = "Couldn't Pull config MSG for 'noEffect'";
    
    protected boolean PluginEnable = false;
    /**
     * A player has PVP enabled exactly when present as a key. The value is the millisecond time
     * the cooldown counts from, and Long.MIN_VALUE means no cooldown. Static so TogglePvpAPI
     * shares the same map.
     */
    static Map<Player, Long> toggle = new HashMap<Player, Long>();
    static List<PotionEffectType> offencive = new ArrayList<PotionEffectType>();
    /**
     * World names where the toggle command still runs but first tells the player it has no effect;
     * filled from Force PVP Enabled Worlds.
     */
    static ArrayList<String> world_pvp = new ArrayList<String>();
    
    boolean changeDisplayNameColor = false;
    String offColor = "" + ChatColor.GREEN;
    String onColor = "" + ChatColor.RED;
    
    public void onEnable()
    {
    	// One Combat instance is configured from the config below and then registered as a
    	// listener.
    	Combat combat = new Combat();
    	System.out.println("[TogglePvp] Enabling TogglePvp");
        plugin = this;
        // Five defaults are re-added on every enable, including a reload after onDisable cleared
        // them, so the set calls further down have indexes 0 to 4 to overwrite.
        miscMsg.clear();
        usageMsg.clear();
        usageMsg.add(" &7Usage: /pvp On, Enable, Start/Off, Disable, Stop");
        usageMsg.add(" &7Toggle Usage: /pvp");
        miscMsg.add(" &cNo Permission");
        miscMsg.add(" Console does not have a Player, Thus you must use this command only as a player.");
        miscMsg.add(" TogglePvp reloading");
        miscMsg.add(" TogglePvp reloaded");
        miscMsg.add(" Last i checked, Console couldn't PVP");
        this.saveDefaultConfig();
        this.reloadConfig();
        boolean enabled = false;
        BufferedReader reader = null;
        try
        {
            // The raw file is scanned for a line containing 'config version: 6' in any letter
            // case. Without such a line the plugin disables itself before reading settings or
            // registering listeners.
            reader = new BufferedReader(new FileReader(this.getDataFolder() + "//config.yml"));
            String line;
            while ((line = reader.readLine()) != null)
                if (line.toLowerCase().contains("config version: 6"))
                {
                    enabled = true;
                    break;
                }
            if (reader != null)
                try
                {
                    reader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (reader != null)
                try
                {
                    reader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        if (!enabled)
        {
            System.out.println("[TogglePvp] Your config isn't Compatible, Plugin will disable.");
            System.out.println("[TogglePvp] You must update your config by deleteing it,");
            System.out.println("[TogglePvp] and letting the plugin regenerate it.");
            System.out.println("[TogglePvp] (Make sure to copy your settings and Re-Add them as needed.)");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        state = getConfig().getBoolean("Default Pvp State");
        delay = getConfig().getInt("Delay") * 1000;
        toggleperm = getConfig().getString("Toggle Permission");
        reloadperm = getConfig().getString("Reload Permission");
        worlds = getConfig().getStringList("Force PVP Enabled Worlds");
        pvpEnableCmds = getConfig().getStringList("Pvp Enabled Commands");
        
        System.out.println("[TogglePvp] Loading Worlds...");
        world_pvp.clear();
        for (String w : worlds)
        {
            world_pvp.add(w);
            System.out.println("[TogglePvp] Added World: " + w);
        }
        // Replaces the built-in usage lines; their colour codes are translated by the backward
        // loop further down.
        usageMsg = getConfig().getStringList("MSG Usage");
        noEffect = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG In PVP Enabled World ON Pvp CMD"));
        
        combat.noEffect = noEffect;
        
        timeoutMsg = getConfig().getStringList("MSG CombatTaged");
        
        pvpAlreadyDisabled = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG Pvp is Already DISABLED"));
        pvpAlreadyEnabled = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG Pvp is Already ENABLED"));
        pvpDisabled = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG Pvp DISABLED"));
        pvpEnabled = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG Pvp ENABLED"));
        
        combat.hitCancelMsgBase = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG Attack Blocked BASE"));
        combat.hitCancelMsgBoth = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG Attack Blocked Both Players Disabled"));
        combat.hitCancelMsgYou = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG Attack Blocked You Disabled"));
        combat.hitCancelMsgThem = ChatColor.translateAlternateColorCodes('&', getConfig().getString("MSG Attack Blocked Other Player Disabled"));
        
        combat.tOwnerOfflineMsg = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Animal Owner Offline"));
        
        combat.nonMeleeMessages = getConfig().getBoolean("Send PVP Disabled Messages On Non-Melee");
        
        combat.kb = getConfig().getBoolean("Enable Knockback");
        
        // Parsed from a string, so a non-numeric value throws here and stops the rest of onEnable.
        combat.kbForce = Float.parseFloat(getConfig().getString("Knockback Force"));
        
        if (!(getConfig().getStringList("Banned Potion Effects") == null))
        {
            // Cleared first so a reload does not keep entries from the previous config; names are
            // resolved with PotionEffectType.getByName.
            offencive.clear();
            System.out.println("[TogglePvp] Registering Banned Potion Effects");
            for (String ps : getConfig().getStringList("Banned Potion Effects"))
            {
	                try {offencive.add(PotionEffectType.getByName(ps));}catch (Exception e) {e.printStackTrace();}
            }
            System.out.println();
        } else
        {
            offencive.clear();
        }
        // Translates '&' colour codes in place, walking from the last index down to 0.
        for (int i = usageMsg.size(); i > 0; i--)
        {
            usageMsg.set(i - 1, ChatColor.translateAlternateColorCodes('&', usageMsg.get(i - 1)));
        }
        miscMsg.set(0, ChatColor.translateAlternateColorCodes('&', getConfig().getConfigurationSection("Misc").getString("No Permission")));
        miscMsg.set(1, ChatColor.translateAlternateColorCodes('&', getConfig().getConfigurationSection("Misc").getString("ConsoleIsNotPlayer")));
        miscMsg.set(2, ChatColor.translateAlternateColorCodes('&', getConfig().getConfigurationSection("Misc").getString("Reload")));
        miscMsg.set(3, ChatColor.translateAlternateColorCodes('&', getConfig().getConfigurationSection("Misc").getString("Reloading")));
        miscMsg.set(4, ChatColor.translateAlternateColorCodes('&', getConfig().getConfigurationSection("Misc").getString("ConsoleCannotPvp")));
        combat.ptame = getConfig().getBoolean("Protect Tameable Animals");
        combat.pexplo = getConfig().getBoolean("Protect From Explosions");
        changeDisplayNameColor = getConfig().getBoolean("Change Tab Name Colors of Players");
        
        offColor = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Tab Name Color when PVP is Off"));
        onColor = ChatColor.translateAlternateColorCodes('&', getConfig().getString("Tab Name Color when PVP is On"));
        
        // Reflection probe: older servers lack Player.getPersistentDataContainer, so
        // NoSuchMethodException leaves persistence off whatever the config says.
        try {
        	Player.class.getMethod("getPersistentDataContainer");
        	dataContSupported = getConfig().getBoolean("Enable Persistent Pvp State");
		} catch (NoSuchMethodException e) {
			dataContSupported = false;
			System.out.println("[TogglePvp] Warning: this server is outdated and will not support the persistance of PVP states");
		}
        
        // With default PVP on, every online player is added with a cooldown starting now, and
        // players already present keep their time. After a reload the map was emptied by
        // onDisable, so everyone restarts from the default; stored data is read again only on
        // join.
        for (Player p : Bukkit.getOnlinePlayers())
        {
            if(state)
                toggle.putIfAbsent(p, System.currentTimeMillis());
        }
         
        // Registered only after all config reads succeed, so a config version failure above leaves
        // no listeners active.
        Bukkit.getPluginManager().registerEvents(combat, this);
        Bukkit.getPluginManager().registerEvents(this, this);
        
        //API
        new TogglePvpAPI(this);
        System.out.println("[TogglePvp] Enabled TogglePvp");
        PluginEnable = true;
    }
    public static Main getMain()
    {
        return plugin;
    }
    /**
     * Also called directly by the reload command. It empties the shared collections and
     * unregisters this plugin's listeners, and leaves stored player data untouched.
     */
    public void onDisable()
    {
        HandlerList.unregisterAll(this);
        world_pvp.clear();
        offencive.clear();
        toggle.clear();
        miscMsg.clear();
        usageMsg.clear();
        pvpEnableCmds.clear();
        PluginEnable = false;
        System.out.println("Disabled TogglePvp");
    }
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e)
    {
    	// A stored timestamp means the player had PVP on when last saved. It is restored first so
    	// the putIfAbsent below cannot replace it.
    	if(dataContSupported) {
    		Long l = e.getPlayer().getPersistentDataContainer().get(playerMapKey, PersistentDataType.LONG);
        	if(l != null)
        		toggle.put(e.getPlayer(), l);
    	}
    	
        // Default-on players without a stored value start enabled with a fresh cooldown; joining
        // at time T blocks toggling until T + delay.
        if(state)
            toggle.putIfAbsent(e.getPlayer(), System.currentTimeMillis());
        if (changeDisplayNameColor)
        {   
            // The tab list name is prefixed with onColor or offColor according to map membership.
            if (toggle.containsKey(e.getPlayer()))
                e.getPlayer().setPlayerListName(onColor + e.getPlayer().getName());
            else
                e.getPlayer().setPlayerListName(offColor + e.getPlayer().getName());
        }
    }
    
    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent e)
    {
    	
        // Only enabled players are written out before their entry is removed from the map.
        if(toggle.containsKey(e.getPlayer())) {
        	save(e.getPlayer());
            toggle.remove(e.getPlayer());
        }
    }
    
    /**
     * Mirrors the map into the player's persistent data: it writes the current value when enabled
     * and deletes the key otherwise. It does nothing when persistence is off.
     */
    public void save(Player p) {
    	if(dataContSupported) {
    		if(toggle.containsKey(p))
    			p.getPersistentDataContainer().set(playerMapKey, PersistentDataType.LONG, toggle.get(p));
    		else
    			p.getPersistentDataContainer().remove(playerMapKey);
    	}
    }
    
    /**
     * Handles togglepvp, togglepvpReload and togglepvpGetWorld. The branch for the other two
     * commands ends in false, which Bukkit answers with the command's usage text.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        if (!cmd.getName().equalsIgnoreCase("togglepvp"))
        {
            if (cmd.getName().equalsIgnoreCase("togglepvpReload"))
            {
                if (!sender.hasPermission(reloadperm))
                {
                    sender.sendMessage(miscMsg.get(0));
                    return true;
                }
                sender.sendMessage(miscMsg.get(2));
                // Reload reuses the lifecycle methods: onDisable clears the shared state and
                // onEnable re-reads the config.
                onDisable();
                onEnable();
                sender.sendMessage(miscMsg.get(3));
            }
            if (cmd.getName().equalsIgnoreCase("togglepvpGetWorld"))
            {
                // Operators pass even without reloadperm.
                if (sender.isOp() || sender.hasPermission(reloadperm))
                {
                    if (!(sender instanceof Player))
                    {
                        sender.sendMessage(miscMsg.get(1));
                        return true;
                    }
                    Player p = (Player)sender;
                    sender.sendMessage(p.getWorld().getName());
                } else
                {
                    sender.sendMessage(miscMsg.get(0));
                    return true;
                }
            }
            return false;
        }
        if (sender.hasPermission(toggleperm))
        {
            if (!(sender instanceof Player))
            {
                sender.sendMessage(miscMsg.get(4));
                return true;
            }
            Player p = (Player)sender;
            // Only a notice: execution continues and the flag still changes.
            if (world_pvp.contains(p.getWorld().getName()))
                sender.sendMessage(noEffect);
            Long time = System.currentTimeMillis();
            // The cooldown check runs before any argument is looked at, so it blocks on, off and
            // toggle alike. Entries holding Long.MIN_VALUE never match, because MIN_VALUE + delay
            // stays far below the current time.
            if(toggle.containsKey(p) && ((toggle.get(p) + delay >= time)))
            {
                // Example with delay 10000, stored 1000 and now 4500: elapsed is 3500, remaining
                // is 6500 ms, and it is shown as 6.50 in %remainingtime%.
                time = time - toggle.get(p);
                double remainingtime = (delay - time);
                remainingtime = remainingtime / 1000;
                DecimalFormat df = new DecimalFormat("0.00");
                for(String m : timeoutMsg)
                {
	                String msg = ChatColor.translateAlternateColorCodes('&', m)
	                		.replace("%remainingtime%", df.format(remainingtime));
	                sender.sendMessage(msg);
                }
                return true;
            }
            if ((args.length == 1) && ((args[0].equalsIgnoreCase("off")) || (args[0].equalsIgnoreCase("disable")) || (args[0]
                    .equalsIgnoreCase("stop"))))
            {
                if (toggle.containsKey(p))
                {
                    toggle.remove(p);
                    save(p);
                    if (changeDisplayNameColor)
                    {   
                        p.setPlayerListName(offColor + p.getName());
                    }
                    sender.sendMessage(pvpDisabled);
                    return true;
                }
                sender.sendMessage(pvpAlreadyDisabled);
                return true;
            }
            if ((args.length == 1) && ((args[0].equalsIgnoreCase("on")) || (args[0].equalsIgnoreCase("enable")) || (args[0]
                    .equalsIgnoreCase("start"))))
            {
                if (!toggle.containsKey(p))
                {
                    // Long.MIN_VALUE marks PVP as enabled with no cooldown, so the player can
                    // switch back off at once.
                    toggle.put(p, Long.MIN_VALUE);
                    save(p);
                    runPvpEnabledCommands(sender);
                    if (changeDisplayNameColor)
                    {   
                        p.setPlayerListName(onColor + p.getName());
                    }
                    sender.sendMessage(pvpEnabled);
                    return true;
                }
                sender.sendMessage(pvpAlreadyEnabled);
                return true;
            }
            // 'toggle' and 'pvp' behave like no argument; any other argument falls through to the
            // usage lines.
            boolean toggleArg = false;
            if ((args.length == 1) && ((args[0].equalsIgnoreCase("toggle")) || (args[0].equalsIgnoreCase("pvp"))))
            {
                toggleArg = true;
            }
            if (((toggleArg) || (args.length <= 0)) && (toggle.containsKey(p)))
            {
                sender.sendMessage(pvpDisabled);
                toggle.remove(p);
                save(p);
                if (changeDisplayNameColor)
                {   
                    p.setPlayerListName(offColor + p.getName());
                }
                return true;
            }
            if (((toggleArg) || (args.length <= 0)) && (!toggle.containsKey(p)))
            {
                sender.sendMessage(pvpEnabled);
                toggle.put(p, Long.MIN_VALUE);
                save(p);
                runPvpEnabledCommands(sender);
                if (changeDisplayNameColor)
                {   
                    p.setPlayerListName(onColor + p.getName());
                }
                return true;
            }
            for (String line : usageMsg)
            {
                sender.sendMessage(line);
            }
            return true;
        }
        // Sent when the sender lacks toggleperm.
        sender.sendMessage(miscMsg.get(0));
        return true;
    }
    /**
     * Each configured command runs as the console with %player% replaced by the sender's name. It
     * is called only when PVP is switched on by command.
     */
    public void runPvpEnabledCommands(CommandSender sender)
    {
    	for(String s : pvpEnableCmds) {
        	Bukkit.dispatchCommand(Bukkit.getConsoleSender(), s.replace("%player%", sender.getName()));
        }
    }
}
