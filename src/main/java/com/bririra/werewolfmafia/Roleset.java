package com.bririra.werewolfmafia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Class which stores information about the distribution of roles and gives the ability
 * to determine whether or not it is unfair for example for the Werewolves.
 */
public class Roleset implements Serializable {

	protected int numberOfPlayers;

	// Role activation
	protected int numberOfWerewolves;

	protected boolean seerPresent;
	protected boolean witchPresent;
	protected boolean loudmouthPresent;
	protected boolean cupidPresent;
	protected boolean hunterPresent;
	protected boolean saboteurPresent;
	protected boolean masonPresent;
	protected boolean martyrPresent;
	protected boolean bodyguardPresent;
	
	protected int showOnDeath;
	
	protected String rolesetAsString;
	protected ArrayList<String> activeRoles;
	

	public Roleset(){}
	
	/**
	 * Creates a set of roles based on the special ones which are in play, the number of werewolves
	 * and whether roles should be shown on death.
	 * 
	 * @param witch
	 * @param seer
	 * @param hunter
	 * @param cupid
	 * @param loudmouth
	 * @param saboteur
	 * @param mason
	 * @param martyr
	 * @param bodyguard
	 * @param numberOfPlayers
	 * @param numberOfWerewolves
	 * @param showOnDeath
	 */
	public Roleset(boolean witch, boolean seer, boolean hunter, boolean cupid, boolean loudmouth, boolean saboteur, boolean mason, boolean martyr, boolean bodyguard, int numberOfPlayers, int numberOfWerewolves, int showOnDeath) {

		// The sizes are stored without checks; RoleAllocation does the range checks when the order
		// string is read back.
		this.numberOfPlayers = numberOfPlayers;
		this.numberOfWerewolves = numberOfWerewolves;
		this.seerPresent = seer;
		this.witchPresent = witch;
		this.loudmouthPresent = loudmouth;
		this.cupidPresent = cupid;
		this.hunterPresent = hunter;
		this.saboteurPresent = saboteur;
		this.masonPresent = mason;
		this.martyrPresent = martyr;
		this.bodyguardPresent = bodyguard;
		this.showOnDeath = showOnDeath;

		this.rolesetAsString = "";
		this.activeRoles = new ArrayList<String>();

		int numberOfSpecialVillagerRoles = 0;
		
		// Add special roles to ordered role list if they're in play. Keep track of count and change with each addition 
		if (this.seerPresent) {
			numberOfSpecialVillagerRoles += 1;
			activeRoles.add("Seer");
		}
		if (this.witchPresent) {
			numberOfSpecialVillagerRoles += 1;
			activeRoles.add("Witch");
		}
		if (this.hunterPresent) {
			numberOfSpecialVillagerRoles += 1;
			activeRoles.add("Hunter");
		}
		if (this.cupidPresent) {
			numberOfSpecialVillagerRoles += 1;
			activeRoles.add("Cupid");
		}
		if (this.loudmouthPresent) {
			numberOfSpecialVillagerRoles += 1;
			activeRoles.add("Loudmouth");
		}
		if (this.saboteurPresent) {
			numberOfSpecialVillagerRoles += 1;
			activeRoles.add("Saboteur");
		}
		if (this.masonPresent) {
			numberOfSpecialVillagerRoles +=2;
			activeRoles.add("Mason1");
			activeRoles.add("Mason2");
		}
		if (this.martyrPresent) {
			numberOfSpecialVillagerRoles +=1;
			activeRoles.add("Martyr");
		}
		if (this.bodyguardPresent) {
			numberOfSpecialVillagerRoles +=1;
			activeRoles.add("Bodyguard");
		}

		
		// If there are n werewolves, add "Werewolf" n times to ordered role list
		for (int i = 0; i < this.numberOfWerewolves; i++) {
			this.activeRoles.add("Werewolf");
		}

		// Fills the remaining seats with Villagers; when roles outnumber players the loop never
		// runs and the string holds more roles than players.
		for (int i=0; i< this.numberOfPlayers - (this.numberOfWerewolves + numberOfSpecialVillagerRoles); i++) {
			this.activeRoles.add("Villager");
		}

		// Shuffle the roles
		long seed = System.nanoTime();
		// Seeded from the clock, so each Roleset gets a different order.
		Collections.shuffle(this.activeRoles, new Random(seed));


		// Joins roles with commas and no spaces, the format RoleAllocation splits on.
		for (int i=0; i<activeRoles.size(); i++) {
			
			if (i > 0) {
				this.rolesetAsString += ",";
			}
			
			this.rolesetAsString += this.activeRoles.get(i);
		}

	}

	/**
	 * States whether the Seer is present in the current game.
	 * @return
	 */
	public boolean seerInPlay() {
		return seerPresent;
	}
	
	/**
	 * States whether the Witch is present in the current game.
	 * @return
	 */
	public boolean witchInPlay() {
		return witchPresent;
	}

	/**
	 * States whether the Loudmouth is present in the current game.
	 * @return
	 */
	public boolean loudmouthInPlay() {
		return loudmouthPresent;
	}

	/**
	 * States whether the Cupid is present in the current game.
	 * @return
	 */
	public boolean cupidInPlay() {
		return cupidPresent;
	}
	
	/**
	 * States whether the Hunter is present in the current game.
	 * @return
	 */
	public boolean hunterInPlay() {
		return hunterPresent;
	}
	
	/**
	 * States whether the Saboteur is present in the current game.
	 * @return
	 */
	public boolean saboteurInPlay() {
		return saboteurPresent;
	}
	
	/**
	 * States whether the Mason is present in the current game.
	 * @return
	 */
	public boolean masonInPlay() {
		return masonPresent;
	}
	
	/**
	 * States whether the Martyr is present in the current game.
	 * @return
	 */
	public boolean martyrInPlay() {
		return martyrPresent;
	}
	
	/**
	 * States whether the Bodyguard is present in the current game.
	 * @return
	 */
	public boolean bodyguardInPlay() {
		return bodyguardPresent;
	}
	
	/**
	 * Estimates how balanced the current game is, based mainly on the number
	 * of days the Werewolves can hide for and the number of Villagers and special Villagers.
	 * 
	 * 50 means a balanced game. Below 50 the game favors the Werewolves; above 50 it favors the Villagers.
	 * Games which are unfair to the Werewolves are shown as at least 90.
	 * 
	 * @return
	 */
	public int checkBalance() {
		
		double balance = 0.0;
		
		int daysUpSleeve = getNumberOfDaysUpSleeve();
		
		// Balancing due to Werewolves (-6 for each werewolf unless only one).
		if (this.numberOfWerewolves == 1) {
			balance+=-5;
		} else {
			balance+=(-6)*this.numberOfWerewolves;
		}


		// Balancing due to Seer
		if (this.seerPresent) {
			// 2 for each day the Werewolves can lie low, at most 6.
			balance+= Math.min(getNumberOfDaysUpSleeve()*2, 6);
	
			//Loudmouth balancing
			if (loudmouthPresent) {
				// Worth +2 at 5 players, falling with size; e.g. 7 players: 2 - (2*5/10) = 1; at 9
				// or more it stays at -1.
				balance += Math.max(2 - ((this.numberOfPlayers - 5)*5/10), -1);
			}
		}
		 

		// Balancing due to Saboteur
		if (this.saboteurPresent) {
			// -5 for up to 1 day up the sleeve, -4 for 2 days, -3 otherwise.
			if (daysUpSleeve <= 1) {
				balance += -5;
			} else if (daysUpSleeve == 2) {
				balance += -4;
			} else {
				balance += -3;
			}
		}
		
		// Balancing due to Witch
		if (this.witchPresent) {
			balance += 4;
		}
		
		// Balancing due to Hunter

		if (this.hunterPresent) {
			// +3 for up to 1 day up the sleeve, +2 otherwise.
			if (daysUpSleeve <=1) {
				balance += 3; 
			} else {
				balance += 2;
			}
		}
		
		// Balancing due to Mason
		if (this.masonPresent) {
			// 3 plus 15 / numberOfPlayers (integer division)
			balance += 3 + (15/this.numberOfPlayers);
		}

		// Balancing due to Martyr
		if (this.martyrPresent) {
			if (this.seerPresent) {
				balance += 3;
			} else {
				balance += 2; 
			}
		}

		// Balancing due to Bodyguard
		if (this.bodyguardPresent) {
			if (this.seerPresent) {
				balance += 4;
			} else {
				balance += 3; 
			}
		}

		// Balancing for Cupid
		if (cupidPresent) {
			if (daysUpSleeve == 1 && this.numberOfWerewolves == 1) {
				balance += 2;
			} else if (daysUpSleeve == 0 || (daysUpSleeve == 1 && this.numberOfWerewolves > 1 && this.numberOfPlayers%2 == 0 && !witchInPlay())) {
				balance += -5;
			} else {
				balance += 1;
			}
		}

		// Balancing due to Villagers
		int numberOfSpecialRoles = getNumberOfSpecialRoles();
		// Special roles are left out of this count, so only plain Villagers add to the balance.
		int numberOfRegularVillagers = this.numberOfPlayers - (this.numberOfWerewolves + numberOfSpecialRoles);
		balance += numberOfRegularVillagers;

		// Balancing due to show on death: n * sqrt(n) * A * k * sqrt(k) for n players and k werewolves
		// Multiplication factor (A) = 0.0008 for showOnDeath 1
		// Multiplication factor (A) = 0.0040 for showOnDeath 2
		double showOnDeathChange = 0;
		if (this.showOnDeath == 1) {
			// Example: 16 players and 2 Werewolves give 64 * 0.0008 * 2.83, about 0.145.
			showOnDeathChange = (this.numberOfPlayers * Math.sqrt(this.numberOfPlayers))*0.0008 * (this.numberOfWerewolves * Math.sqrt(this.numberOfWerewolves));
		} else if (this.showOnDeath ==2) {
			showOnDeathChange = (this.numberOfPlayers * Math.sqrt(this.numberOfPlayers))*0.0040 * (this.numberOfWerewolves * Math.sqrt(this.numberOfWerewolves));
		}
		
		balance -= showOnDeathChange;
		
		// The final balance for the game is the average balance per player.
		balance = (balance / this.numberOfPlayers);
				
		// 50 means balanced; below 50 favors the Werewolves, above 50 the Villagers.
		int actualBalance = (int) (balance*100);

		// Special cases for extreme number of werewolves and comparatively weak special characters
		if ((this.numberOfPlayers == 5) && (this.numberOfWerewolves >= 2) && !this.witchPresent && !this.hunterPresent) {
			actualBalance = 0;
		} else if ((this.numberOfPlayers >= 5) && (this.numberOfPlayers <= 6) && !this.saboteurPresent && (this.numberOfWerewolves == 2) && this.witchPresent && this.masonPresent) {
			actualBalance = 50;
		} else if (this.isUnfairToWerewolves() && (((actualBalance/2)+50) < 90)) {
			// Can't go below 90 balance if it's ultra-Villager
			actualBalance = 90;
		} else {
			actualBalance = actualBalance/2 + 50;
		}

		return actualBalance;

	}
	
	
	/**
	 * Returns the number of special Villager Roles, i.e., the ones that can be included or excluded in the current game.
	 * 
	 * @return			Number of special Villager Roles
	 */
	public int getNumberOfSpecialRoles() {

		int numberOfSpecialRoles = 0;
		
		// Count the number of special Villager roles
		if (this.seerPresent) {
			numberOfSpecialRoles += 1;
		}
		if (this.witchPresent) {
			numberOfSpecialRoles += 1;
		}
		if (this.hunterPresent) {
			numberOfSpecialRoles += 1;
		}
		if (this.cupidPresent) {
			numberOfSpecialRoles += 1;
		}
		if (this.loudmouthPresent) {
			numberOfSpecialRoles += 1;
		}
		if (this.saboteurPresent) {
			numberOfSpecialRoles += 1;
		}
		if (this.masonPresent) {
			numberOfSpecialRoles +=2;
		}
		if (this.martyrPresent) {
			numberOfSpecialRoles +=1;
		}
		if (this.bodyguardPresent) {
			numberOfSpecialRoles +=1;
		}
		
		return numberOfSpecialRoles;
	}
	
	public int getNumberOfWerewolves() {
		return this.numberOfWerewolves;
	}

	public String getRandomRoleOrder() {
		return this.rolesetAsString;
	}
	
	/**
	 * Returns the correct color for the slider based on the balance to make it more user-friendly.
	 * That is, values from 44 to 56 appear green, values from 30 to 70 orange and all others red.
	 * 
	 * @param balance		percentage of the balance taken from checkBalance(). e.g. 38 (balance is 38%)
	 * @return				A colour resource id
	 */
	public int getColorForSlider(int balance) {
		if ((balance > 43) && (balance < 57)) {
			return R.color.green;
		} else if (((balance > 29) && (balance<71))) {
			return R.color.orange;
		} else {
			return R.color.red;
		}
	}

	/**
	 * The number of day votes Villagers can afford before the Werewolves reach parity, halved;
	 * e.g. 10 players, 2 Werewolves, Witch: (10-4+1)/2 = 3. A Saboteur counts as two Werewolves.
	 * Never negative.
	 */
	private int getNumberOfDaysUpSleeve() {
		// The Witch adds one
		int numberOfVillagers = 0;
		if (witchPresent) {
			numberOfVillagers += 1;
		}

		int additionalSaboulties = 0;

		if (this.saboteurPresent) {
			additionalSaboulties += 2;
		}
	
		int paranoia = Math.max((this.numberOfPlayers-(this.numberOfWerewolves*2+additionalSaboulties)+numberOfVillagers)/2, 0);
		
		return paranoia;
	}
	
	/**
	 * Tells whether the Werewolves can lie low for more than one day and longer than the regular Villagers
	 * and Werewolves allow (or as long as the Werewolves with a Witch), or Masons play with fewer than 8 players.
	 */
	public boolean isPartiallyUnfairToWerewolves() {
		int numberOfRoles = getNumberOfSpecialRoles();
		// Counts regular Villagers minus one.
		int numberOfVillagers = this.numberOfPlayers - (this.numberOfWerewolves + numberOfRoles)-1;
		int paranoia = getNumberOfDaysUpSleeve();
		// Also true whenever Masons play with fewer than 8 players, whatever the other roles.
		if (((paranoia > 1) && (paranoia > numberOfVillagers) && ((paranoia > this.numberOfWerewolves)||((paranoia == this.numberOfWerewolves) && this.witchInPlay())))||(this.masonInPlay() && (this.numberOfPlayers < 8))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Tells whether the Werewolves can lie low for more than one day and longer than the regular Villagers
	 * and Werewolves allow.
	 */
	private boolean isUnfairToWerewolves() {
		int numberOfRoles = getNumberOfSpecialRoles();
		int numberOfVillagers = this.numberOfPlayers - (this.numberOfWerewolves + numberOfRoles)-1;
		int paranoia = getNumberOfDaysUpSleeve();
		if ((paranoia > 1) && (paranoia > numberOfVillagers) && (paranoia > this.numberOfWerewolves)) {
			return true;
		} else {
			return false;
		}
	}
}
