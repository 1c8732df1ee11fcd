/*
 * Runs the narrator's game-setup screen: player and werewolf counters, nine special-role toggles,
 * a scenario spinner and a spinner for what is shown when a player is out. Each change ends in
 * checkValidity, which either greys out the balance display and disables Start, or shows it and
 * moves the fairness slider to the percentage Roleset.checkBalance gives. Dragging the slider
 * works the other way, applying a stored SliderRoleCombination for the current player count,
 * reveal type and slider position. On Start the choices are saved to the Parse installation and a
 * Game is sent to GameNarrator; onCreate restores the saved choices through setPreferredSetup.
 */
package com.bririra.werewolfmafia;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bririra.werewolfmafia.util.IabBroadcastReceiver;
import com.bririra.werewolfmafia.util.IabHelper;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The widgets double as the setup's state: handlers read counts from the TextViews' text and roles
 * from the toggles' checked state, so the views hold the only copy of the current choices.
 */
public class NarratorActivity extends AbstractActivity {

	/**
	 * role_description is a single help line reused by the toggles, spinners and counters;
	 * whichever handler ran last decides its text.
	 */
	private TextView role_description, players , werewolves, scenarioLabel, cardRevealedLabel;
	private Spinner reveal_role_type, scenarioName;
	private ToggleButton witch, seer, hunter, cupid, fool, saboteur, mason, martyr, bodyguard;
	private ImageView favours_villagers, favours_werewolves;
	private SeekBar slider;
	/**
	 * Last progress shown on the slider, kept so checkBalance can animate from it; -1 means
	 * nothing has been shown yet and makes the next checkBalance jump straight to the value.
	 */
	private int slider_prev_value;
	private Button start;
	private Scenario scenario;
	/**
	 * Stays false until the first onUserInteraction and then stays true; the spinner listeners
	 * ignore selections before that, which filters out selections made by code during setup.
	 */
	private boolean userIsInteracting;
	private SliderRoleCombinationCollection sliderRoleCombinationCollection;
	private LinearLayout ground;
	private ArrayList<String> cardRevealedDescription;
	/**
	 * Indexed [players - 5][reveal type][percentage]: 26 player counts for 5 to 30 players, reveal
	 * types 0 to 2, percentages 0 to 100. generateAllSliderValues fills only reveal types 0 and 2
	 * and percentages that are multiples of 4, so 26 of the 101 last-level slots.
	 */
	private Roleset[][][] roleCombinations = new Roleset[26][3][100+1];

	/**
	 * Request code passed to startActivityForResult when GameNarrator is started.
	 */
	public static final int GAME_VALUE = 100;
	// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 27089;

	/**
	 * Extra keys are matched as plain strings, so a sender and a receiver must use the same
	 * constant.
	 */
	public static final String ROLES = "com.cyanided.wwmafia.ROLES";
	public static final String SABOTEUR = "com.cyanided.wwmafia.NUMBER_OF_SABOTEUR";
	public static final String WITCH = "com.cyanided.wwmafia.NUMBER_OF_WITCHES";
	public static final String SEER = "com.cyanided.wwmafia.NUMBER_OF_SEER";
	public static final String FOOL = "com.cyanided.wwmafia.NUMBER_OF_FOOL";
	public static final String HUNTER = "com.cyanided.wwmafia.NUMBER_OF_HUNTER";
	public static final String CUPID = "com.cyanided.wwmafia.NUMBER_OF_CUPID";
	public static final String REVEAL = "com.cyanided.wwmafia.REVEAL";
	public static final String WOLVES = "com.cyanided.wwmafia.NUMBER_OF_WOLVES";
	public static final String PLAYERS = "com.cyanided.wwmafia.NUMBER_OF_PLAYERS";
	public static final String SCENARIO = "com.cyanided.wwmafia.SCENARIO";
	/**
	 * Bundle key under which generateGame stores the serialized Game for GameNarrator.
	 */
	private static final String GAME = "com.cyanided.wwmafia.GAME";

	// SKU for the premium upgrade
	static final String SKU_PREMIUM = "unlock_all_cards";

	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	// Tag for logging
	static final String TAG = "NarratorSetup";

	// The helper object
	IabHelper mHelper;
	// Provides purchase notification while this app is running
	IabBroadcastReceiver mBroadcastReceiver;

	/**
	 * Wires the screen in an order later steps depend on: fields are linked before any listener
	 * touches them, cardRevealedDescription exists before setPreferredSetup reads it, and
	 * listeners are attached before setPreferredSetup clicks the saved toggles so the Seer and
	 * Loudmouth pairing runs. The 14 players and 2 werewolves are defaults that a saved setup
	 * overwrites; the final checkValidity settles the Start button for whatever state results.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_narrator);
		// Show the Up button in the action bar.
		setupActionBar();

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		linkUIFields();
		players.setText("14");
		werewolves.setText("2");
		scenario = new Scenario();
		start.setEnabled(true);
		start.bringToFront();
		slider_prev_value = -1;
		setButtonListeners();
		setScenarioListener();
		setCardDisplayedListener();
		setRoleDescriptionListener();
		setCardRevealedLabelListener();
		setScenarioLabelListener();
		setSliderListener();
		setCardRevealedDescription();
		hideGround();
		setupSliderRoleCombinations();

		// A 0 to 100 range matches the progress / 4 bucketing in the slider listener, giving
		// buckets 0 to 25.
		slider.setMax(100);

		setPreferredSetup();
		checkValidity();
	}
	
	/**
	 * Applies the same fade pair as onCreate when this screen goes to the background.
	 */
	protected void onPause(){
		super.onPause();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	/**
	 * Must run before any other setup step, since every later step dereferences these fields.
	 */
	private void linkUIFields(){
		players = (TextView) findViewById(R.id.narrator_player_count);
		werewolves = (TextView) findViewById(R.id.narrator_werewolf_count);
		role_description = (TextView) findViewById(R.id.role_description);
		scenarioLabel = (TextView) findViewById(R.id.scenario_label);
		cardRevealedLabel = (TextView) findViewById(R.id.card_revealed_label);
		scenarioName = (Spinner) findViewById(R.id.scenario_selected);
		reveal_role_type = (Spinner) findViewById(R.id.card_revealed_selection);
		favours_villagers = (ImageView) findViewById(R.id.favours_villagers);
		favours_werewolves = (ImageView) findViewById(R.id.favours_werewolves);
		slider = (SeekBar) findViewById(R.id.fairness_indicator);
		witch = (ToggleButton) findViewById(R.id.toggle_witch);
		seer = (ToggleButton) findViewById(R.id.toggle_seer);
		hunter = (ToggleButton) findViewById(R.id.toggle_hunter);
		cupid = (ToggleButton) findViewById(R.id.toggle_cupid);
		fool = (ToggleButton) findViewById(R.id.toggle_fool);
		saboteur = (ToggleButton) findViewById(R.id.toggle_saboteur);
		mason = (ToggleButton) findViewById(R.id.toggle_masons);
		martyr = (ToggleButton) findViewById(R.id.toggle_martyr);
		bodyguard = (ToggleButton) findViewById(R.id.toggle_bodyguard);
		start = (Button) findViewById(R.id.player_start);
		ground = (LinearLayout) findViewById(R.id.narrator_setup_ground);
	}
	
	/**
	 * Each toggle handler shows its role's help text when switched on, clears it when switched
	 * off, then re-runs checkValidity. Seer and Loudmouth are linked: turning Seer off also turns
	 * Loudmouth off, and turning Loudmouth on also turns Seer on, matching the rule checkValidity
	 * enforces.
	 */
	private void setButtonListeners(){
		witch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (witch.isChecked()){
					role_description.setText("The Witch may heal or kill a player at night, once per game.");
					role_description.setVisibility(View.VISIBLE);
				}
				else{
					role_description.setText("");				
				}
				checkValidity();
			}
		});
		seer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (seer.isChecked()){
					role_description.setText("The Seer chooses a player each night and learns whether they are a Werewolf.");
					role_description.setVisibility(View.VISIBLE);
				}
				else{
					role_description.setText("");
					// we can't have a Loudmouth without a Seer.
					if (fool.isChecked()){
						// setChecked changes the state without running fool's click listener, so
						// only the checkValidity call below reacts to it.
						fool.setChecked(false);
					}
				}
				checkValidity();
			}
		});
		hunter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hunter.isChecked()){
					role_description.setText("The Hunter, when killed, may choose to kill another player.");
					role_description.setVisibility(View.VISIBLE);
				}
				else{
					role_description.setText("");				
				}
				checkValidity();
			}
		});
		cupid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cupid.isChecked()){
					role_description.setText("Cupid chooses two secret lovers at the start of the game. When one dies, so does the other.");
					role_description.setVisibility(View.VISIBLE);
				}
				else{
					role_description.setText("");				
				}
				checkValidity();
			}
		});
		fool.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fool.isChecked()){
					role_description.setText("The Loudmouth knows who the Seer is, but will reveal the Seer's identity if killed.");
					role_description.setVisibility(View.VISIBLE);
					// we can't have a Loudmouth without a Seer.
					if (!seer.isChecked()){
						// As above, setChecked does not run seer's listener, so the Seer help text
						// is not shown here.
						seer.setChecked(true);
					}
				}
				else{
					role_description.setText("");				
				}
				checkValidity();
			}
		});
		saboteur.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (saboteur.isChecked()){
					role_description.setText("The Saboteur wins if the Werewolves win. He/she is not a Werewolf but knows who they are.");
					role_description.setVisibility(View.VISIBLE);
				}
				else{
					role_description.setText("");				
				}
				checkValidity();
			}
		});
		mason.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mason.isChecked()){
					role_description.setText("The two Masons can see each other on the first night.");
					role_description.setVisibility(View.VISIBLE);
				}
				else{
					role_description.setText("");				
				}
				checkValidity();
			}
		});
		martyr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (martyr.isChecked()){
					role_description.setText("The Martyr may choose another player each night.  If they would die, the Martyr dies instead.");
					role_description.setVisibility(View.VISIBLE);
				}
				else{
					role_description.setText("");				
				}
				checkValidity();
			}
		});
		bodyguard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bodyguard.isChecked()){
					role_description.setText("Each night the Bodyguard may protect another player from harm, but not the same player twice in a row.");
					role_description.setVisibility(View.VISIBLE);
				}
				else{
					role_description.setText("");				
				}
				checkValidity();
			}
		});
	}
	
	private void setScenarioListener(){
		scenarioName.setSelection(0);
		// The spinner position is passed straight to Scenario.setScenario, so the order of
		// getAllNames must match Scenario's positions.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, R.layout.spinner_item, new Scenario().getAllNames() );
		scenarioName.setAdapter(adapter);
		scenarioName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	// Code-driven selections are skipped; setPreferredSetup sets the scenario itself
		    	// for that reason.
		    	if (userIsInteracting){
		    		scenario.setScenario(position);
					role_description.setText(scenario.getDescription());
					checkValidity();
		    	}
		    }
		    @Override
			public void onNothingSelected(AdapterView<?> parentView) {
		    }
		});
	}

	private void setCardDisplayedListener(){
		reveal_role_type.setSelection(0);
		// Position 0, 1 or 2 indexes cardRevealedDescription, is saved as showOnDeath and becomes
		// the reveal type for Roleset and Game, so these lists must keep this order.
		String[] items = {"Role", "Allegience", "Nothing"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, R.layout.spinner_item, items );
		reveal_role_type.setAdapter(adapter);
		reveal_role_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	if (userIsInteracting){
					role_description.setText(cardRevealedDescription.get(position));
					checkValidity();
				}
		    }
		    @Override
			public void onNothingSelected(AdapterView<?> parentView) {
		    }
		});
	}
	
	@Override
	public void onUserInteraction(){
		super.onUserInteraction();
		userIsInteracting = true;
	}

	private void setCardRevealedLabelListener(){
		cardRevealedLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Lets a tap on the label open the spinner's dropdown, as if the spinner itself
				// were tapped.
				reveal_role_type.performClick();
			}
		});
	}

	private void setScenarioLabelListener(){
		scenarioLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scenarioName.performClick();
			}
		});
	}

	private void setRoleDescriptionListener(){
		role_description.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any tap on the help line clears it.
				role_description.setText("");
			}
		});
	}

	/**
	 * Keeps the player count within 5 to 30, the 26 counts the first dimension of roleCombinations
	 * covers; at a bound the tap does nothing, not even update the help text.
	 */
	public void plusPlayers(View v){
		int playersValue = Integer.parseInt(players.getText().toString());
		if (playersValue < 30 ){
			players.setText(String.valueOf(playersValue+1));
			role_description.setText("Remember: Don't include yourself in the player count.");
			checkValidity();
		}			
	}
	public void minusPlayers(View v){
		int playersValue = Integer.parseInt(players.getText().toString());
		if (playersValue > 5){
			players.setText(String.valueOf(playersValue-1));		
			role_description.setText("Remember: Don't include yourself in the player count.");
			checkValidity();
		}		
	}
	
	/**
	 * Werewolves stay within 1 to 7, the widest span getClosestRoleset searches; the count is not
	 * checked against players here, checkValidity handles that.
	 */
	public void plusWerewolves(View v){
		int werewolvesValue = Integer.parseInt(werewolves.getText().toString());
		if (werewolvesValue < 7){
			werewolves.setText(String.valueOf(werewolvesValue+1));		
			role_description.setText("Remember: Don't include yourself in the player count.");
			checkValidity();
		}
	}
	public void minusWerewolves(View v){
		int werewolvesValue = Integer.parseInt(werewolves.getText().toString());
		if (werewolvesValue > 1){
			werewolves.setText(String.valueOf(werewolvesValue-1));		
			role_description.setText("Remember: Don't include yourself in the player count.");
			checkValidity();
		}
	}
		
	/**
	 * After a 1000 ms start offset the ground layout plays transanimation, then becomes GONE so it
	 * no longer takes layout space.
	 */
	private void hideGround(){
		// Let's animate the ground down.
		Animation pushGroundDown = AnimationUtils.loadAnimation(this, R.anim.transanimation);
		pushGroundDown.setStartOffset(1000);
		pushGroundDown.setAnimationListener(new Animation.AnimationListener() {
			@Override 
			public void onAnimationStart(Animation animation) {}
			@Override 
			public void onAnimationRepeat(Animation animation) {}
			@Override 
			public void onAnimationEnd(Animation animation) {
				ground.setVisibility(View.GONE);
			}
		});
		ground.startAnimation(pushGroundDown);
	}


	/**
	 * Index order matches the reveal spinner's items (Role, Allegience, Nothing), since both are
	 * read with the same position.
	 */
	private void setCardRevealedDescription(){
		cardRevealedDescription = new ArrayList<String>(Arrays.asList(
				"When a player is out, their role card is revealed to the remaining players.",
				
				"When a player is out, the remaining players see " +
				"only whether that player wanted the werewolves to win.",
				
				"A player's role is never revealed to the village, even after lynching."
				));
	}
		
    /**
     * getActionBar exists only from Honeycomb, so older devices skip the Up button.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Show the Up button in the action bar.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    }
    
	   @Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	      // Inflate the menu; this adds items to the action bar if it is present.
	      getMenuInflater().inflate(R.menu.narrator, menu);
	      return true;
	   }
	   
	   @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      boolean handled;

	      switch (item.getItemId()) {
	         case android.R.id.home:
	            // This ID represents the Home or Up button. In the case of this
	            // activity, the Up button is shown. Use NavUtils to allow users
	            // to navigate up one level in the application structure.

	            NavUtils.navigateUpFromSameTask(this);
	            handled = true;
	            break;
	         default:
	            handled = super.onOptionsItemSelected(item);
	            break;
	      }
	      return handled;
	   }

	/**
	 * Reads the counts from the TextViews and the reveal position from the spinner, saves them
	 * with the nine toggles to the Parse installation, and starts GameNarrator with a Game
	 * carrying the same values.
	 */
	public void generateGame(View view) {
		Intent intent = new Intent(this, GameNarrator.class);

		Log.d("NarratorActivity", "Saving Preferred");

		int idx = reveal_role_type.getSelectedItemPosition();
		int playersValue = Integer.parseInt(players.getText().toString());
		int werewolvesValue = Integer.parseInt(werewolves.getText().toString());

		// These key names are the ones setPreferredSetup reads back; renaming one on either side
		// loses the saved setup.
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("numberOfPlayers", playersValue);
		installation.put("numberOfWerewolves", werewolvesValue);
		installation.put("showOnDeath", idx);
		installation.put("scenarioPosition", scenario.getPosition());
		JSONArray myArray = new JSONArray();
		// Saved as a boolean array by position in this order, Seer first, which setPreferredSetup
		// walks in the same order; the Game constructor below takes Witch first instead.
		ArrayList<ToggleButton> buttons = new ArrayList<ToggleButton>(Arrays.asList(seer, witch, hunter, cupid, fool, saboteur, mason, martyr, bodyguard));
		for (int i = 0; i < buttons.size(); i++){
			if (buttons.get(i).isChecked()){
				myArray.put(true);
			}
			else{
				myArray.put(false);
			}
		}
		installation.put("specialRoles", myArray);
		// pinInBackground stores the installation in Parse's local datastore without blocking the
		// UI thread.
		installation.pinInBackground();

		// Argument order is witch, seer, hunter, cupid, fool, saboteur, mason, martyr, bodyguard,
		// then players, werewolves, reveal position and scenario.
		Game newGame = new Game(witch.isChecked(), seer.isChecked(), hunter.isChecked(), cupid.isChecked(), fool.isChecked(), saboteur.isChecked(), mason.isChecked(), martyr.isChecked(), bodyguard.isChecked(), playersValue, werewolvesValue, idx, scenario);
		Bundle b = new Bundle();
		b.putSerializable(GAME,  newGame);
		intent.putExtras(b);

		startActivityForResult(intent, GAME_VALUE);
	}  

	/**
	 * Restores the last setup saved by generateGame, but only when all five keys are present;
	 * otherwise the defaults set in onCreate stay.
	 */
	private void setPreferredSetup(){

		Log.d("NarratorActivity", "Setting preferred setup1");

		ParseInstallation installation = ParseInstallation.getCurrentInstallation();

		if ((installation.getNumber("numberOfPlayers")!=null) && (installation.getNumber("numberOfWerewolves")!=null) && (installation.getNumber("showOnDeath")!=null) && (installation.getNumber("scenarioPosition")!=null) && (installation.getJSONArray("specialRoles")!=null)){

			Log.d("NarratorActivity", "Setting preferred setup2");

			players.setText(installation.getNumber("numberOfPlayers").toString());
			werewolves.setText(installation.getNumber("numberOfWerewolves").toString());

			int idx = installation.getNumber("showOnDeath").intValue();
			// userIsInteracting is still false here, so the spinner listeners ignore these
			// setSelection calls; the description and scenario are therefore set directly.
			reveal_role_type.setSelection(idx);
			role_description.setText(cardRevealedDescription.get(idx));

			int scenarioIdx = installation.getNumber("scenarioPosition").intValue();
			scenarioName.setSelection(scenarioIdx);
			scenario.setScenario(scenarioIdx);

			JSONArray rolesSelectedJSON = installation.getJSONArray("specialRoles");
			ArrayList<ToggleButton> buttons = new ArrayList<ToggleButton>(Arrays.asList(seer, witch, hunter, cupid, fool, saboteur, mason, martyr, bodyguard));
			for (int i = 0; i < buttons.size(); i++){
				try {
					if (rolesSelectedJSON.getBoolean(i)){
						// Toggles start unchecked, so performClick turns each saved role on and
						// runs its listener, including the Seer and Loudmouth pairing and
						// checkValidity. An entry that cannot be read as a boolean throws
						// JSONException, which is swallowed, so that role just stays off.
						buttons.get(i).performClick();
					}
				} catch (JSONException e) {}
			}
		}
		// Overwrites whatever help text the restore steps left, including the role texts shown by
		// performClick.
		role_description.setText("Remember: Don't include yourself in the player count.");
	}
	
	/**
	 * Invalid when special roles plus werewolves exceed players, when scenario position 3 lacks
	 * Witch or Saboteur, or when Loudmouth is on without Seer; each case hides the balance and
	 * disables Start. Otherwise it shows the balance and recomputes the slider, and only then
	 * returns true.
	 */
	private boolean checkValidity(){
		boolean valid = false;
		
		int numberOfPlayers = Integer.parseInt(players.getText().toString());
		int numberOfWerewolves = Integer.parseInt(werewolves.getText().toString());

    	int numberOfSpecialRolesSelected = 0;

		if (witch.isChecked()){
			numberOfSpecialRolesSelected++;
		}
	    if (seer.isChecked()){
			numberOfSpecialRolesSelected++;
	    }
		if (hunter.isChecked()){
			numberOfSpecialRolesSelected++;
		}
		if (cupid.isChecked()){
			numberOfSpecialRolesSelected++;
		}
		if (fool.isChecked()){
			numberOfSpecialRolesSelected++;
		}
    	if (saboteur.isChecked()){
    		numberOfSpecialRolesSelected++;
    	}
		if (mason.isChecked()){
			// Masons come as a pair, so they take two player slots.
			numberOfSpecialRolesSelected+=2;
		}
		if (martyr.isChecked()){
			numberOfSpecialRolesSelected++;
		}
		if (bodyguard.isChecked()){
			numberOfSpecialRolesSelected++;
		}

    	// Example: 5 players, 1 werewolf, with Witch, Seer and Masons counting 4 roles: 4 + 1 = 5
    	// fits; adding Hunter makes 6 > 5 and the setup is invalid.
    	if ((numberOfSpecialRolesSelected + numberOfWerewolves) > numberOfPlayers ) {
    		hideBalance();
    	}
    	else if ((scenario.getPosition() == 3) && (!(witch.isChecked() && saboteur.isChecked()))){
    		hideBalance();		
    	} 
    	else if (fool.isChecked() && !seer.isChecked()){
			hideBalance();
		}
    	else {
    		displayBalance();
    		checkBalance();
    		valid = true;
    	}
    	
    	return valid;
	}
	
	/**
	 * Alpha 0 rather than hiding the views, so the layout keeps its space and the slider can still
	 * be dragged.
	 */
	private void hideBalance(){
		favours_villagers.setAlpha(0f);
		favours_werewolves.setAlpha(0f);
		slider.setAlpha(0f);
		start.setText("Invalid Setup");
		start.setEnabled(false);
		start.setBackgroundResource(R.color.brown);
	}
	
	
	/**
	 * Undoes hideBalance: full alpha, the Start label with a green background, and Start enabled.
	 */
	private void displayBalance(){
		favours_villagers.setAlpha(1.0f);
		favours_werewolves.setAlpha(1.0f);
		slider.setAlpha(1.0f);		
		start.setText("Start");
		start.setEnabled(true);
		start.setBackgroundResource(R.color.green);
	}	

	/**
	 * Builds a Roleset from the widgets and asks it for a balance percentage. The first time
	 * (slider_prev_value -1) the slider jumps to that value; after that it animates over 1000 ms
	 * from the previous value, saving each frame's value in slider_prev_value, and tints the thumb
	 * with the Roleset's colour once the animation reaches the target.
	 */
	private void checkBalance(){
		int numberOfPlayers = Integer.parseInt(players.getText().toString());
		int numberOfWerewolves = Integer.parseInt(werewolves.getText().toString());
		int idx = reveal_role_type.getSelectedItemPosition();
		final Roleset roleset_selected = new Roleset(witch.isChecked(), seer.isChecked(), hunter.isChecked(), cupid.isChecked(), fool.isChecked(), saboteur.isChecked(), mason.isChecked(), martyr.isChecked(), bodyguard.isChecked(), numberOfPlayers, numberOfWerewolves, idx);
        final int percentage = roleset_selected.checkBalance();
        if(slider_prev_value == -1){
			slider.setProgress(percentage);
			slider_prev_value = percentage;
		}
		else{
			ValueAnimator anim = ValueAnimator.ofInt(slider_prev_value, percentage);
			anim.setDuration(1000);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int animProgress = (Integer) animation.getAnimatedValue();
					slider.setProgress(animProgress);
					slider_prev_value = animProgress;
					if (animProgress == percentage){
						slider.getThumb().setColorFilter(getColor(roleset_selected.getColorForSlider(percentage)), PorterDuff.Mode.MULTIPLY);
					}
				}
			});
			anim.start();
		}
	}
	
	/**
	 * Re-validates whenever the screen returns to the foreground, such as coming back from
	 * GameNarrator; on first launch this runs after onCreate's own checkValidity.
	 */
	public void onResume(){
		super.onResume();
		checkValidity();
	}

	/**
	 * Only user drags change the setup: fromUser is false for the setProgress calls in
	 * checkBalance, so the animation cannot feed back into the toggles.
	 */
	private void setSliderListener(){
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Records where the user let go so the next checkBalance animates from that point.
				slider_prev_value = seekBar.getProgress();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser){
					// Lookup by player count, reveal group and slider bucket. The reveal position
					// is divided by 2, so Role (0) and Allegience (1) both use group 0 and Nothing
					// (2) uses group 1; progress / 4 maps 0 to 100 onto buckets 0 to 25, for
					// example progress 50 gives bucket 12.
					SliderRoleCombination combo = sliderRoleCombinationCollection.get(Integer.parseInt(players.getText().toString()), reveal_role_type.getSelectedItemPosition() / 2, progress / 4);
					werewolves.setText(String.valueOf(combo.numberOfWerewolves));
					// setChecked does not run the toggles' click listeners, so no help text or
					// checkValidity runs for these changes; the block below recolours the thumb
					// instead.
					seer.setChecked(combo.seerInPlay);
					witch.setChecked(combo.witchInPlay);
					hunter.setChecked(combo.hunterInPlay);
					cupid.setChecked(combo.cupidInPlay);
					fool.setChecked(combo.loudmouthInPlay);
					saboteur.setChecked(combo.saboteurInPlay);
					mason.setChecked(combo.masonInPlay);
					martyr.setChecked(combo.martyrInPlay);
					bodyguard.setChecked(combo.bodyguardInPlay);

					// Recolour the slider thumb for the newly selected roleset
					{
						int numberOfPlayers = Integer.parseInt(players.getText().toString());
						int numberOfWerewolves = Integer.parseInt(werewolves.getText().toString());
						int idx = reveal_role_type.getSelectedItemPosition();
						final Roleset roleset_selected = new Roleset(witch.isChecked(), seer.isChecked(), hunter.isChecked(), cupid.isChecked(), fool.isChecked(), saboteur.isChecked(), mason.isChecked(), martyr.isChecked(), bodyguard.isChecked(), numberOfPlayers, numberOfWerewolves, idx);
						final int percentage = roleset_selected.checkBalance();

						// The tint comes from the applied combination's own balance, not from the
						// position the user dragged to.
						slider.getThumb().setColorFilter(getColor(roleset_selected.getColorForSlider(percentage)), PorterDuff.Mode.MULTIPLY);
						// Repeats checkValidity's scenario 3 rule for the roles just applied.
						if (scenario.getPosition() == 3){
							if (witch.isChecked() && saboteur.isChecked()){
								displayBalance();
							}
							else{
								hideBalance();
							}
						}
					}

				}
			}
		});
	}
	
	/**
	 * Fills roleCombinations by running getClosestRoleset for every player count from 5 to 30,
	 * reveal types 0 and 2 and percentages 0, 4, ..., 100, that is 26 × 2 × 26 = 1352 searches,
	 * logging each result as an array-initialiser line. getClosestRoleset breaks ties at random,
	 * so two runs can give different tables.
	 */
	private void generateAllSliderValues(){
		// for each value of playersValue
		for (int playersValueIndex = 0; playersValueIndex < 26; playersValueIndex++){
			// for each possible reveal type
			for (int revealType = 0; revealType < 3; revealType +=2){
		    		// for each possible percentage value		
					for (int percentage = 0; percentage <= 100; percentage +=4){
						Roleset r = getClosestRoleset(playersValueIndex+5, revealType, percentage);
						roleCombinations[playersValueIndex][revealType][percentage] = r;	
						Log.d("SliderValues", "rolesetValues[" + playersValueIndex + "][" + String.valueOf(revealType / 2) + "][" + String.valueOf(percentage / 4) + "]"
										+ " = [[SliderRoleCombination alloc] initWithWerewolves:" + r.getNumberOfWerewolves() + " seerInPlay:" + r.seerInPlay() + " loudMouthInPlay:" + r.loudmouthInPlay() + " witchInPlay:" + r.witchInPlay() + 
										" cupidInPlay:" + r.cupidInPlay() + " hunterInPlay:" + r.hunterInPlay() + " masonInPlay:" + r.masonInPlay() + " martyrInPlay:" + r.martyrInPlay() + " bodyguardInPlay:" + r.bodyguardInPlay() + " saboteurInPlay:" + r.saboteurInPlay() + "];");	
				}
			}
		}
	}

	/**
	 * Logs the stored roleCombinations entries as SliderRoleCombination constructor calls,
	 * werewolves first, then the Seer, Loudmouth, Witch, Cupid, Hunter, Mason, Martyr, Bodyguard
	 * and Saboteur flags.
	 */
	private void printAllSliderValues(){
		// for each possible value of playersValue
		for (int playersValueIndex = 0; playersValueIndex < 26; playersValueIndex++){
			// for each possible reveal type
			for (int revealType = 0; revealType < 3; revealType +=2){
		    	// for each possible percentage value		
				for (int percentage = 0; percentage <= 100; percentage +=4){
					Roleset r = roleCombinations[playersValueIndex][revealType][percentage];	
					Log.d("SliderValues", "rolesetValues[" + playersValueIndex + "][" + String.valueOf(revealType / 2) + "][" + String.valueOf(percentage / 5) + "]"
								+ " = new SliderRoleCombination(" + r.getNumberOfWerewolves() + ", " + r.seerInPlay() + ", " + r.loudmouthInPlay() + 
								", " + r.witchInPlay() + ", " + r.cupidInPlay() + ", " + r.hunterInPlay() + ", " + r.masonInPlay()
								+ ", " + r.martyrInPlay() + ", " + r.bodyguardInPlay() + ", " + r.saboteurInPlay() + ");");	
				}
			}
		}
	}
	
	/**
	 * Brute-force search for the role set whose balance is closest to percentageDesired. It tries
	 * every on/off mix of the nine roles with every werewolf count in a range chosen by player
	 * count, keeps only mixes testIsValid accepts, and picks by balance distance, breaking ties by
	 * the number of plain villagers and by chance. If no candidate is ever chosen, the placeholder
	 * 5-player, 1-werewolf Roleset is returned.
	 */
	private Roleset getClosestRoleset(int playersValue, int revealType, int percentageDesired){
		int werewolvesValueRangeLower;
		int werewolvesValueRangeUpper;
		
		// Example: 14 players falls in 13 to 16, so 2 to 4 werewolves are tried; 5 players allows
		// only 1.
		if (playersValue == 5){
			werewolvesValueRangeLower = 1;
			werewolvesValueRangeUpper = 1;
		}
		else if (playersValue >= 6 && playersValue <= 8){
			werewolvesValueRangeLower = 1;
			werewolvesValueRangeUpper = 2;
		}
		else if (playersValue >= 9 && playersValue <= 12){
			werewolvesValueRangeLower = 2;
			werewolvesValueRangeUpper = 3;
		}
		else if (playersValue >= 13 && playersValue <= 16){
			werewolvesValueRangeLower = 2;
			werewolvesValueRangeUpper = 4;
		}
		else if (playersValue >= 17 && playersValue <= 19){
			werewolvesValueRangeLower = 2;
			werewolvesValueRangeUpper = 5;
		}
		else if (playersValue >= 20 && playersValue <= 23){
			werewolvesValueRangeLower = 2;
			werewolvesValueRangeUpper = 6;
		}
		else{
			werewolvesValueRangeLower = 2;
			werewolvesValueRangeUpper = 7;
		}
		
		// Starting distance of 300; the first accepted candidate closer than that replaces the
		// placeholder below.
		int percentageDistance = 300;
		// -1 means no candidate counted yet, so the first candidate's villager count compares as
		// larger.
		int numberOfVanillaVillagers = -1;
		Roleset rolesetClosest = new Roleset(false, false, false, false, false, false, false, false, false, 5, 1, 0);

		boolean[] seerBooleanValues = new boolean[] { false, true};
		
		int[] values = new int[8];
		values[0] = 0;
		values[1] = 1;
		values[2] = 2;
		values[3] = 3;
		values[4] = 4;
		values[5] = 5;
		values[6] = 6;
		values[7] = 7;

        int[] shuffledValues = shuffleArray(values);

		// Eight identical lists holding TRUE then FALSE; shuffledValues only picks which of them
		// each loop iterates, so every nested loop tries true before false.
		List<List<Boolean>> allLists = new ArrayList<List<Boolean>>(8);
		for (int i =0; i < 8; i++) {
			List<Boolean> list = new ArrayList<Boolean>(2);
			list.add(Boolean.TRUE);
			list.add(Boolean.FALSE);
			allLists.add(list);			
		}

		Random rand = new Random();

		// the outer loop decides the Seer; the others are tried in a random order
		for (boolean seerBooleanValue : seerBooleanValues) {
			for (Boolean witchBooleanValue : allLists.get(shuffledValues[0])) {
				for (Boolean hunterBooleanValue : allLists.get(shuffledValues[1])) {
					for (Boolean cupidBooleanValue : allLists.get(shuffledValues[2])) {
						for (Boolean loudmouthBooleanValue : allLists.get(shuffledValues[3])) {
							for (Boolean saboteurBooleanValue : allLists.get(shuffledValues[4])) {
								for (Boolean masonBooleanValue : allLists.get(shuffledValues[5])) {
									for (Boolean martyrBooleanValue : allLists.get(shuffledValues[6])) {
										for (Boolean bodyguardBooleanValue : allLists.get(shuffledValues[7])) {
											// Example: 14 players gives 2^9 = 512 role mixes times
											// 3 werewolf counts, 1536 candidates per call.
											for (int werewolvesValue = werewolvesValueRangeLower; werewolvesValue <= werewolvesValueRangeUpper; werewolvesValue++) {
												// Argument order here is witch, seer, then the rest,
												// matching the Roleset constructor order below.
												if (testIsValid(playersValue, werewolvesValue, witchBooleanValue, seerBooleanValue, hunterBooleanValue, cupidBooleanValue, loudmouthBooleanValue, saboteurBooleanValue, masonBooleanValue, martyrBooleanValue, bodyguardBooleanValue)){
													Roleset r = new Roleset(witchBooleanValue, seerBooleanValue, hunterBooleanValue, cupidBooleanValue, loudmouthBooleanValue, saboteurBooleanValue, masonBooleanValue, martyrBooleanValue, bodyguardBooleanValue, playersValue, werewolvesValue, revealType);
													int rolesetBalance = r.checkBalance();

													// Rolesets marked partially unfair to werewolves are
													// only considered when the desired percentage is 88
													// or more.
													if (!r.isPartiallyUnfairToWerewolves() || percentageDesired >= 88){
														int currentPercentageDistance = Math.abs(percentageDesired - rolesetBalance);

														// playersValue / 4 is at least 1 since players start
														// at 5; for 5 to 7 players the bound is 1 so x is
														// always 0, and for 14 players x is 0 one time in
														// three.
														int x = rand.nextInt(playersValue / 4);

														// Plain villagers are the players left after special
														// roles and werewolves; for example 14 players with
														// 3 werewolves and 4 special roles leave 7.
														int currentNumberOfVanillaVillagers = playersValue - (r.getNumberOfSpecialRoles() + werewolvesValue);

														// A strictly smaller distance always wins. On an
														// equal distance the candidate wins if it has more
														// plain villagers while the compared count is under
														// a third of the players; or, at 5 players, if it
														// has more or the same number (x is always 0 there);
														// or if both counts are at least a third of the
														// players and x is 0.
														if (currentPercentageDistance < percentageDistance
																|| (currentPercentageDistance == percentageDistance && ( (currentNumberOfVanillaVillagers > numberOfVanillaVillagers && numberOfVanillaVillagers < playersValue/3)
																|| (playersValue == 5 && ((currentNumberOfVanillaVillagers > numberOfVanillaVillagers) || ((currentNumberOfVanillaVillagers == numberOfVanillaVillagers) && x == 0)))
																|| (currentNumberOfVanillaVillagers>= playersValue/3 && numberOfVanillaVillagers >= playersValue/3 && x == 0)))) {
															percentageDistance = currentPercentageDistance;
															rolesetClosest = r;
														}
														// Updated for every candidate that passes the
														// filter, not just the winner, so a tie is compared
														// against the previous candidate's villager count.
														numberOfVanillaVillagers = currentNumberOfVanillaVillagers;
													}
												}	
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return rolesetClosest;
	}

	// Implementing Fisher–Yates shuffle
	static int[] shuffleArray(int[] ar) {
		// Shuffles the given array in place and returns that same array; each step swaps position
		// i with a random index from 0 to i inclusive.
		Random rnd = new Random();
		for (int i = ar.length - 1; i > 0; i--) {
			int index = rnd.nextInt(i + 1);
			// Simple swap
			int a = ar[index];
			ar[index] = ar[i];
			ar[i] = a;
		}
		return ar;
	}
		
	/**
	 * Applies checkValidity's counting, with Masons as 2, and its Seer and Loudmouth rule to
	 * candidate values instead of widgets; the scenario rule is not part of it. Example: 9
	 * players, 3 werewolves and all nine roles count 10 + 3 = 13 > 9, so the mix is invalid.
	 */
	private boolean testIsValid(int playersValue, int werewolvesValue, boolean witchInPlay, boolean seerInPlay, boolean hunterInPlay, boolean cupidInPlay, boolean loudmouthInPlay, boolean saboteurInPlay, boolean masonInPlay, boolean martyrInPlay, boolean bodyguardInPlay){
		boolean valid = false;

    	int numberOfSpecialRolesSelected = 0;

		if (witchInPlay){
			numberOfSpecialRolesSelected++;
		}
	    if (seerInPlay){
			numberOfSpecialRolesSelected++;
	    }
		if (hunterInPlay){
			numberOfSpecialRolesSelected++;
		}
		if (cupidInPlay){
			numberOfSpecialRolesSelected++;
		}
		if (loudmouthInPlay){
			numberOfSpecialRolesSelected++;
		}
    	if (saboteurInPlay){
    		numberOfSpecialRolesSelected++;
    	}
		if (masonInPlay){
			numberOfSpecialRolesSelected+=2;
		}
		if (martyrInPlay){
			numberOfSpecialRolesSelected++;
		}
		if (bodyguardInPlay){
			numberOfSpecialRolesSelected++;
		}

    	// A setup is valid when its roles and wolves fit within the players, and a Loudmouth only
    	// appears with a Seer.
    	if (((numberOfSpecialRolesSelected + werewolvesValue) <= playersValue ) && (!loudmouthInPlay || seerInPlay)) {
    		valid = true;
    	}

		return valid;
	}
	
	// Generates all slider values off the main UI thread.
    private class LongOperation  extends AsyncTask<String, Void, String> {

        /**
         * Returns a fixed marker string after filling roleCombinations; onPostExecute does nothing
         * with it.
         */
        @Override
        protected String doInBackground(String... params) {
        	generateAllSliderValues();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {}

        @Override
        protected void onPreExecute() {
        	
        }

        @Override
        protected void onProgressUpdate(Void... values) {}
    }
    
    /**
     * Must run before the first slider drag, since the slider listener reads combinations from
     * this collection.
     */
    private void setupSliderRoleCombinations(){
    	sliderRoleCombinationCollection = new SliderRoleCombinationCollection();
    }
}
