package com.bririra.werewolfmafia;

import android.util.Log;

import com.parse.ParseUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclass of RoleSet which gives detailed information about the way the roles are distributed.
 */
public class RoleAllocation extends Roleset implements Serializable {
	
	// Holds only the active roles, Werewolves first, ex. Werewolf, Werewolf, Seer, Bodyguard
	private ArrayList<String> activeRoles = new ArrayList<String>();
	// Usernames of the players, indexed by player number
	private ArrayList<String> playersToIds = new ArrayList<String>();
	// Maps special roles to the player who has that role
	private Map<String, Integer> specialRolesToPlayers = new HashMap<String, Integer>();
	// String representation of the roles of each player. Keeps both regular and special Villagers.
	// E.g: playersToRoles[3] = Bodyguard etc
	private ArrayList<String> playersToRoles = new ArrayList<String>();
	// Names of the players corresponding to their ids
	private ArrayList<String> playersToNames = new ArrayList<String>();
	// E.g. "1 Seer, 1 Witch, 1 Martyr, 1 Bodyguard"
	private String listOfRoles;
	// ArrayList holding which players have Werewolves and Villagers
	private ArrayList<Integer> werewolves = new ArrayList<Integer>();
	private ArrayList<Integer> regularVillagers = new ArrayList<Integer>();
	// If the roles have been properly allocated (true only if constructor has finished and there were no errors encountered)
	private boolean validAllocation;
	private int numberOfSpecialVillagerRoles;
	
	/**
	 * Sets up a distribution of roles based on the way they have been ordered randomly.
	 * 
	 * @param roleOrder			e.g. "Villager,Villager,Werewolf,Seer"
	 * @param showOnDeath		whether to show roles on death
	 * @param numberOfPlayers
	 * @param numberOfWerewolves
	 * @param players
	 */
	public RoleAllocation(String roleOrder, int showOnDeath, int numberOfPlayers, int numberOfWerewolves, ArrayList<ParseUser> players) {
		
		// The order string must hold one entry per player; if players has fewer entries than the
		// split yields, players.get(i) throws, and a null player fails at getUsername below.
		String [] roleAssignment = roleOrder.split(",");
		this.showOnDeath = showOnDeath;
		this.numberOfPlayers = numberOfPlayers;
		this.numberOfWerewolves = numberOfWerewolves;

		Log.d("RoleAllocation", "Show on death and number of players and ww:" + this.showOnDeath + this.numberOfPlayers + this.numberOfWerewolves);
		for (int i = 0; i < roleAssignment.length; i++) {
			Log.d("RoleAllocation",  "Looping with " + i);
			// Player i in players is matched to role i in the order string, so both lists must
			// share one ordering.
			ParseUser player = players.get(i);
			if (player != null) {
				Log.d("RoleAllocation", "Found player " + player);
			}
			playersToIds.add(player.getUsername());
			playersToNames.add(player.getString("nickname"));
			playersToRoles.add(roleAssignment[i]);
			if (roleAssignment[i].equals("Werewolf")) {
				werewolves.add(i);
				Log.d("RoleAllocation", "d");
			} else if (roleAssignment[i].equals("Villager")) {
				regularVillagers.add(i);
				Log.d("RoleAllocation", "e");
			} else {
				// Keyed by role name, so a special role listed twice keeps only the last player;
				// "Mason1" and "Mason2" stay distinct keys.
				specialRolesToPlayers.put(roleAssignment[i], i);
				Log.d("RoleAllocation", "f");
			}
		}

		
		// Presence uses substring matching on the whole order string, so "Mason" matches both
		// "Mason1" and "Mason2".
		this.bodyguardPresent = roleOrder.contains("Bodyguard");
		this.martyrPresent = roleOrder.contains("Martyr");
		this.masonPresent = roleOrder.contains("Mason");
		this.saboteurPresent = roleOrder.contains("Saboteur");
		this.hunterPresent = roleOrder.contains("Hunter");
		this.cupidPresent = roleOrder.contains("Cupid");
		this.witchPresent = roleOrder.contains("Witch");
		this.seerPresent = roleOrder.contains("Seer");
		this.loudmouthPresent = roleOrder.contains("Loudmouth");
		
		// Only 5 to 30 players and showOnDeath 0, 1 or 2 give a valid allocation; otherwise
		// activeRoles and listOfRoles stay empty or null.
		if ((numberOfPlayers >= 5) && (numberOfPlayers <= 30)) {
			if ((showOnDeath >= 0) && (showOnDeath <= 2)) {
				
				// If there are n werewolves, add "Werewolf" n times to ordered role list
				for (int i = 0; i < this.numberOfWerewolves; i++) {
					this.activeRoles.add("Werewolf");
				}
				this.numberOfSpecialVillagerRoles=0;
				// Add special roles to ordered role list if they're in play. Keep track of count and change with each addition 
				if (this.seerPresent) {
					this.numberOfSpecialVillagerRoles += 1;
					activeRoles.add("Seer");
				}
				if (this.witchPresent) {
					this.numberOfSpecialVillagerRoles += 1;
					activeRoles.add("Witch");
				}
				if (this.hunterPresent) {
					this.numberOfSpecialVillagerRoles += 1;
					activeRoles.add("Hunter");
				}
				if (this.cupidPresent) {
					this.numberOfSpecialVillagerRoles += 1;
					activeRoles.add("Cupid");
				}
				if (this.loudmouthPresent) {
					this.numberOfSpecialVillagerRoles += 1;
					activeRoles.add("Loudmouth");
				}
				if (this.saboteurPresent) {
					this.numberOfSpecialVillagerRoles += 1;
					activeRoles.add("Saboteur");
				}
				// Masons count as two roles, with two separate entries so each holder can be told
				// apart.
				if (this.masonPresent) {
					this.numberOfSpecialVillagerRoles +=2;
					activeRoles.add("Mason1");
					activeRoles.add("Mason2");
				}
				if (this.martyrPresent) {
					this.numberOfSpecialVillagerRoles +=1;
					activeRoles.add("Martyr");
				}
				if (this.bodyguardPresent) {
					this.numberOfSpecialVillagerRoles +=1;
					activeRoles.add("Bodyguard");
				}

				this.setListOfSpecialVillagerRoles();

				// If total number of distributed roles (based on string order) is more than the number of players, something is wrong and valid = false
				if (this.numberOfWerewolves + this.numberOfSpecialVillagerRoles > this.numberOfPlayers) {
					this.validAllocation = false;
				} else {
					// Player indices are added in ascending order, so these sorts keep the lists
					// ordered however they were filled.
					Collections.sort(this.werewolves);
					Collections.sort(this.regularVillagers);
					this.validAllocation = true;
					Log.d("RoleAllocation", "Got to end of role allocation");

				}

			} else {
				this.validAllocation = false;
				Log.d("RoleAllocation", "Bad show on death");
			}
		} else {
			this.validAllocation = false;
			Log.d("RoleAllocation", "Bad number of players!");
		}
	}
	
	/**
	 * Creates a string representation of the special villager roles comprised of the number and type of roles, ex. "1 Seer, 1 Witch, 1 Martyr, 1 Bodyguard"
	 */
	public void setListOfSpecialVillagerRoles() {

		boolean firstDisplayedRole = true;
		this.listOfRoles = "";
		for (int i=0; i < this.activeRoles.size(); i++) {

			String currentSpecialRole = this.activeRoles.get(i);
			if (!(currentSpecialRole.equals("Werewolf")) && !(currentSpecialRole.equals("Mason2"))) {
				
				if (!firstDisplayedRole) {
					this.listOfRoles += ", ";
					// Breaks the line before every fourth special slot; e.g. with 2 Werewolves,
					// index 6 gives (6-2)%4 == 0. Mason1 and Mason2 take two slots, so a line may
					// show three entries.
					if ((i-this.numberOfWerewolves)%4 == 0) {
						this.listOfRoles += "\n";
					}
				} else {
					firstDisplayedRole = false;
				}
				
				if (currentSpecialRole.equals("Mason1")) {
					this.listOfRoles += "2 Masons";
				} else {
					this.listOfRoles += ("1 ");
					this.listOfRoles += currentSpecialRole;
				}
			}
		}

	}
	
	/**
	 * Returns whether the roles have been properly calculated and no bad values were given.
	 * @return See description
	 */
	public boolean roleAllocationIsValid() {
		return this.validAllocation;
	}

	/**
	 * Regular Villagers are checked first; any other id is looked up in playersToRoles and must be
	 * within 0 to player count - 1.
	 */
	public String getRoleOfPlayer(int id) {
		
		for (Integer villagerId : this.regularVillagers) {
			if (villagerId == id) {
				return "Villager";
			}
		}

		String role = this.playersToRoles.get(id);

		// Mason1 and Mason2 are both shown as Mason
		if (role.contains("Mason")) {
			role = "Mason";
		}

		return role;
	}
	
	public String getNameOfPlayer(int id) {
		return this.playersToNames.get(id);
	}
	
	public ArrayList<Integer> getWerewolves() {
		return this.werewolves;
	}
	
	public int getNumberOfPlayers() {
		return this.numberOfPlayers;
	}
	
	public int getNumberOfWerewolves() {
		return this.numberOfWerewolves;
	}
	
	public ArrayList<Integer> getRegularVillagers() {
		return this.regularVillagers;
	}
	
	public String getListOfSpecialRoles() {
		return this.listOfRoles;
	}
	
	public int getShowOnDeath() {
		return this.showOnDeath;
	}
	
	/**
	 * Returns -1 when the role is absent; for Masons ask for "Mason1" or "Mason2".
	 */
	public int getPlayerWithSpecialRole(String specialRole) {
		Integer player = this.specialRolesToPlayers.get(specialRole);
		if (player == null) {
			return -1;
		}
		return player;
	}
	
	/**
	 * Returns the live map, so changes made by callers show up here.
	 */
	public Map<String, Integer> getSpecialRolesAllocation() {
		return this.specialRolesToPlayers;
	}

	public ArrayList<String> getPlayersToNames() {
		return playersToNames;
	}
}
