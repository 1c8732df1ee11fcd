package com.bririra.werewolfmafia;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps track of which scenario (if any) is currently being played.
 */
public class Scenario implements Serializable {

	/**
	 * Must equal the number of names and descriptions added in the constructor, or setScenario can
	 * index past them.
	 */
	private static final int number_of_scenarios = 4;

	private int position;
	private String scenario_description;
	private ArrayList<String> scenario_names = new ArrayList<String>();
	private ArrayList<String> scenario_descriptions = new ArrayList<String>();
	private String scenario_name;
	
	public Scenario() {
		this.scenario_names.add("Off");
		this.scenario_names.add("Mayhem");
		this.scenario_names.add("Chiefton");
		this.scenario_names.add("Plague");
		// Position is 0 by default here, before descriptions exist; setScenario(0) below fills in
		// the matching description.
		this.scenario_name = this.scenario_names.get(this.position);
		this.scenario_descriptions.add("No scenario.");
		this.scenario_descriptions.add("The village is in mayhem. Each day, random and unexpected events may occur.");
		this.scenario_descriptions.add("Each day, a Chiefton is randomly chosen.  The Chiefton (if alive) may silence someone or make that player's vote count double for the day.");
		this.scenario_descriptions.add("A plague has hit the village. An infected player dies the next morning unless cured by the Witch or Saboteur at night. (Requires Witch and Saboteur.)");
		setScenario(0);
	}

	
	/**
	 * Sets the current game scenario at the given position.
	 * Invariants: name and description should always match.
	 * 
	 * @param position		0 = no scenario selected
	 * 						1 = Mayhem scenario selected
	 * 						2 = Chiefton scenario selected
	 * 						3 = Plague scenario selected
	 */
	public void setScenario(int position) {
		// Positions too large are clamped to the last scenario; negative values are not checked
		// and throw from get.
		if (position >= number_of_scenarios) {
			position = number_of_scenarios -1;
		}
		this.position = position;
		this.scenario_name = scenario_names.get(position);
		this.scenario_description = scenario_descriptions.get(position);
	}
	
	/**
	 * Returns the position of the scenario, i.e., the index of the current selected item (see {@link ScenarioPicker#onCreate(Bundle)}).
	 * 
	 * @return				as explained
	 */
	public int getPosition() {
		return this.position;
	}

	/**
	 * Returns the name of the current scenario.
	 * 
	 * @return				the name of the current scenario.
	 */
	public String getName() {
		return this.scenario_name;
	}
	
	/**
	 * Returns the description of the current scenario.
	 * 
	 * @return				the description of the current scenario.
	 */
	public String getDescription() {
		return this.scenario_description;
	}

	/**
	 * Returns all possible scenario names.
	 * 
	 * @return				an array list of all the appropriate scenario names
	 */
	public ArrayList<String> getAllNames() {
		// Returns the live list, so the adapter and any caller share it with this object.
		return this.scenario_names;
	}
}
