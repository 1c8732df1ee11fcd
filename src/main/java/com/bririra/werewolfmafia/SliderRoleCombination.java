/*
 * Holds one set of choices, a werewolf count plus one flag per optional villager role, each copied
 * unchanged from the constructor with no checks.
 */
package com.bririra.werewolfmafia;

/**
 * Class to store a combination of Special Roles checked on a slider and the number of Werewolves.
 */
public class SliderRoleCombination {
	
	/**
	 * Any int is stored as given, with no check against a player count.
	 */
	public int numberOfWerewolves;
	
	public boolean seerInPlay;
	public boolean loudmouthInPlay;
	public boolean witchInPlay;
	public boolean cupidInPlay;
	public boolean hunterInPlay;
	public boolean masonInPlay;
	public boolean martyrInPlay;
	public boolean bodyguardInPlay;
	public boolean saboteurInPlay;

	
	/**
	 * The flags come in a different order from Roleset's constructor, so callers must follow this
	 * signature's order.
	 */
	public SliderRoleCombination(int numberOfWerewolves, boolean seerInPlay, boolean loudmouthInPlay, boolean witchInPlay, boolean cupidInPlay, boolean hunterInPlay, boolean masonInPlay, boolean martyrInPlay, boolean bodyguardInPlay, boolean saboteurInPlay) {
		
		this.numberOfWerewolves = numberOfWerewolves;
		this.seerInPlay = seerInPlay;
		this.loudmouthInPlay = loudmouthInPlay;
		this.witchInPlay = witchInPlay;
		this.cupidInPlay = cupidInPlay;
		this.hunterInPlay = hunterInPlay;
		this.masonInPlay = masonInPlay;
		this.martyrInPlay = martyrInPlay;
		this.bodyguardInPlay = bodyguardInPlay;
		this.saboteurInPlay = saboteurInPlay;
		
	}
	
}
