/*
 * Builds one scrollable text for the narrator that shows which players hold which roles, from the
 * Game passed in the launching intent. onCreate reads the Game, then appends the werewolves, each
 * special role present and the plain villagers to roleAllocation in that order, and sets the
 * finished text on the TextView once. Each name comes from Game.getNameOfPlayer for a player
 * index. The action bar's up button leads back to the parent activity.
 */
package com.bririra.werewolfmafia;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows the narrator which player has which role in the current game.
 * 
 * @see {@link Game}
 * 
 */
public class Identities extends AbstractActivity {
    /**
     * Extra key under which the launching activity puts the serialized Game; NarratorScript reads
     * the same key.
     */
    private static final String GAME = "com.cyanided.wwmafia.GAME"; // use this for intents
    private TextView alloctionDisplay;
    private Game currentGame;
    private String roleAllocation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_identities_narrator);
	setupActionBar();
	overridePendingTransition(R.anim.fadein, R.anim.fadeout);

	// Only when extras exist is currentGame set; the role listing below reads it unconditionally.
	final Bundle extras = getIntent().getExtras();
	if (extras != null) {
	    this.currentGame = (Game) extras.getSerializable(GAME);
	} else {
	    Log.d("Identities", "Game is null");
	}

	this.alloctionDisplay = (TextView) this.findViewById(R.id.identities_disclosure);
	this.alloctionDisplay.setMovementMethod(new ScrollingMovementMethod());

	final ArrayList<Integer> werewolves = this.currentGame.getArrayOfWerewolves();
	// The heading is singular for exactly one werewolf and plural otherwise, including zero.
	if (werewolves.size() == 1) {
	    this.roleAllocation = "Werewolf: ";
	} else {
	    this.roleAllocation = "Werewolves: ";
	}
	// Names are joined with ", " and no leading comma; e.g. indices [2, 5] give "Werewolves: " +
	// name2 + ", " + name5.
	for (int i = 0; i < werewolves.size(); i++) {
	    if (i == 0) {
		this.roleAllocation += this.currentGame.getNameOfPlayer(werewolves.get(i));
	    } else {
		this.roleAllocation += ", " + this.currentGame.getNameOfPlayer(werewolves.get(i));
	    }
	}
	this.roleAllocation += "\n\n";

	final Map<String, Integer> rolesToPlayers = this.currentGame.getSpecialRolesAllocation();
	// The array order fixes the display order. Mason2 is left out because the Mason1 entry prints
	// both masons.
	final String[] specialRoles = { "Seer", "Witch", "Hunter", "Cupid", "Loudmouth", "Saboteur", "Mason1", "Martyr", "Bodyguard" };
	for (final String specialRole : specialRoles) {
	    // Roles not assigned in this game have no map entry, so get returns null and the role is
	    // skipped.
	    if (rolesToPlayers.get(specialRole) != null) {
		if (specialRole.contains("Mason1")) {
		    // This line also reads Mason2, so it relies on both mason entries being present
		    // together.
		    this.roleAllocation += "Masons: " + this.currentGame.getNameOfPlayer(rolesToPlayers.get("Mason1")) + ", " + this.currentGame.getNameOfPlayer(rolesToPlayers.get("Mason2")) + "\n\n";
		} else {
		    this.roleAllocation += specialRole + ": " + this.currentGame.getNameOfPlayer(rolesToPlayers.get(specialRole)) + "\n\n";
		}
	    }
	}
	// Unlike the werewolf heading, "Villagers: " is added with the first name, so an empty list
	// adds no villager line at all.
	final ArrayList<Integer> villagers = this.currentGame.getArrayOfVillagers();
	for (int i = 0; i < villagers.size(); i++) {
	    if (i == 0) {
		this.roleAllocation += "Villagers: " + this.currentGame.getNameOfPlayer(villagers.get(i));
	    } else {
		this.roleAllocation += ", " + this.currentGame.getNameOfPlayer(villagers.get(i));
	    }
	}
	this.alloctionDisplay.setText(this.roleAllocation);
    }

    @Override
    protected void onPause() {
	super.onPause();
	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
	// getActionBar exists only from Honeycomb on, so older devices skip it.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	this.getMenuInflater().inflate(R.menu.game_narrator, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    NavUtils.navigateUpFromSameTask(this);
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }
}
