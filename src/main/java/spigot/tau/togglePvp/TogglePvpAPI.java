/*
 * A facade for other plugins over the same static state: every method reads or changes Main.toggle
 * and Main.delay directly, so its effects are seen by the command and the listeners. A single
 * instance is kept. Main.onEnable constructs one, and getInstance builds one from Main.getMain()
 * if none exists yet. State changes made here do not call Main.save or runPvpEnabledCommands, and
 * do not update tab colours.
 */
package spigot.tau.togglePvp;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * TogglePvp API class to perform common operations related to TogglePvp state
 */
public class TogglePvpAPI {

    private static TogglePvpAPI instance = null;
    public static TogglePvpAPI getInstance() {
    	if (instance == null) {
    		instance = new TogglePvpAPI(Main.getMain());
    	}
        return instance;
    }

    
    protected TogglePvpAPI(Main main) {
        instance = this;
    }
    
    private DecimalFormat time_df = new DecimalFormat("0.00");
    
    /**
     * Returns whether pvp is enabled for the player.
     *
     * @return true if the player has pvp enabled.
     */
	public boolean getPvp(Player player) {
		return Main.toggle.containsKey(player);
	}
	
	/**
	 * Returns a Collection of players that have pvp enabled.
	 * 
	 * @return Collection of pvp enabled players.
	 */
	public Collection<Player> getEnabledPlayers(){
		// Returns the map's live key set, so it reflects later toggles, and removing a player from
		// it disables their PVP.
		return Main.toggle.keySet();
	}
	
	/**
	 * Returns the stored map of pvp enabled players along with their toggle time in millis.
	 * 
	 * @return Map of Player & Long.
	 */
	public Map<Player, Long> getToggleTimeMap(){
		// The plugin's own map, not a copy; writes here change PVP state directly.
		return Main.toggle;
	}
	
	/**
	 * Returns the stored toggle time plus the delay, minus the current time, while that hasn't passed, otherwise 0.
	 * 
	 * @return remaining time.
	 */
	public long getRemainingToggleTimeMilis(Player player) {
		// Example: after setToggleTimeMilis(5000) the stored value is now + 5000, so this returns
		// about 5000 + delay. Outside the window, and for MIN_VALUE entries, the result is 0.
		long time = System.currentTimeMillis();
		if (Main.toggle.containsKey(player)
            && ((Main.toggle.get(player)) + Main.delay >= time)) {
            return (Main.toggle.get(player)) + Main.delay - time;
        }else {
			return 0;
		}
	}
	
	/**
	 * Returns the remaining toggle time in whole seconds, formatted with two decimals.
	 * 
	 * @param player
	 * @return String formatted remaining time in seconds.
	 */
	public String getFormattedRemainingTime(Player player) {
		// Long division truncates before formatting, so 6500 ms becomes 6 and is shown as 6.00.
		Long remainingtime = getRemainingToggleTimeMilis(player)/1000;
		return time_df.format(remainingtime);
	}
	
	/**
	 * Returns is the player can toggle pvp, based off the remaining time.
	 * @return boolean
	 */	
	public boolean timeCanToggle(Player player) {
		// True only for an exact 0, meaning there is no entry or the cooldown window has closed.
		if(getRemainingToggleTimeMilis(player) == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * returns delay in config
	 * 
	 * @return time in milliseconds
	 */
	public int getDelayMilis() {
		return Main.delay;
	}
	
	/**
	 * Enables or disables pvp for an online player.
	 *
	 * @param state True to enable pvp, false to disable it
	 */
	public void setPvp(Boolean state, Player player){
		 if(player.isOnline()) {
			 if(!(state == getPvp(player))) {
				 if(state) {
					 // Enabling stores Long.MIN_VALUE, so no cooldown applies; a requested state
					 // equal to the current one is left unchanged.
					 Main.toggle.put(player, Long.MIN_VALUE);
				 }else {
					 Main.toggle.remove(player);
				 }
			 }
		 }
	}
	
	/**
	 * Sets a new toggle time for an online player with pvp enabled, as the current time plus the given millis.
	 * **NOTE** negative numbers have no effect.
	 * 
	 * @param time
	 */
	public void setToggleTimeMilis(int time, Player player){
		 if(player.isOnline()) {
			 // Negative times and players with PVP off are ignored. Storing now + time moves the
			 // cooldown start forward, so Main blocks toggling until now + time + delay.
			 if(getPvp(player) && (time >= 0)) {
				 if(Main.toggle.containsKey(player))
					 Main.toggle.remove(player);
				 Main.toggle.put(player, System.currentTimeMillis() + time);
			 }
		 }
		
	}
}
