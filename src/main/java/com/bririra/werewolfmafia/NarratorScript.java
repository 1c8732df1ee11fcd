/*
 * Shows the narrator a spoken night script, with one text for the first night and another for
 * later nights, assembled from the roles and scenario of the current game. onCreate reads the Game
 * and Scenario from the intent, caches the werewolf count and the special-role list, builds both
 * texts once, and shows the first-night text. The two buttons then swap the shown text and their
 * selected states; they never rebuild the texts. Both load methods depend on numberOfWerewolves,
 * listOfSpecialRoles and currentScenario having been set first.
 */
package com.bririra.werewolfmafia;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * This class is used to display different versions of the script to the
 * narrator, depending on the roles present in the game.
 * 
 * 
 * @see {@link Game}, {@link Scenario}
 * 
 */
public class NarratorScript extends AbstractActivity {

    /**
     * Extra keys; they must match the keys the launching activity uses when it puts the Game and
     * the Scenario.
     */
    private static final String GAME = "com.cyanided.wwmafia.GAME";
    private static final String SCENARIO = "com.cyanided.wwmafia.SCENARIO";
    private Game currentGame;
    private Scenario currentScenario;
    private TextView script_display;
    /**
     * Built once in onCreate; the button listeners only switch between these two strings.
     */
    private String firstNightText;
    private String otherNightsText;
    private Button first_night;
    private Button subsequent_nights;
    private int numberOfWerewolves;
    private String listOfSpecialRoles;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.setContentView(R.layout.activity_script);
	this.setupActionBar();
	this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

	final Bundle extras = this.getIntent().getExtras();
	if (extras != null) {
	    this.currentGame = (Game) extras.getSerializable(GAME);
	    this.currentScenario = (Scenario) extras.getSerializable(SCENARIO);
	}

	this.script_display = (TextView) this.findViewById(R.id.script_disclosure);
	this.first_night = (Button) this.findViewById(R.id.first_night_button);
	this.subsequent_nights = (Button) this.findViewById(R.id.subsequent_nights_button);
	// These two values must be read before the load calls below, which use them for every branch.
	this.numberOfWerewolves = this.currentGame.getNumberOfWerewolves();
	this.listOfSpecialRoles = this.currentGame.getListOfSpecialRoles();

	this.loadFirstNightText();
	this.loadOtherNightsText();

	this.script_display.setText(this.firstNightText);
	this.script_display.setMovementMethod(new ScrollingMovementMethod());

	// default selection to first night's script
	this.first_night.setSelected(true);
	this.subsequent_nights.setSelected(false);

	this.first_night.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		NarratorScript.this.subsequent_nights.setSelected(false);
		NarratorScript.this.first_night.setSelected(true);
		NarratorScript.this.script_display.setText(NarratorScript.this.firstNightText);
	    }
	});

	this.subsequent_nights.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		NarratorScript.this.subsequent_nights.setSelected(true);
		NarratorScript.this.first_night.setSelected(false);
		NarratorScript.this.script_display.setText(NarratorScript.this.otherNightsText);
	    }
	});
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Applies the fade pair again, so leaving the screen fades as entering it did.
	this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Appends sections in the order the narrator calls the roles. Role checks are substring tests
     * on listOfSpecialRoles, so an entry such as "Mason1" matches "Mason".
     */
    public void loadFirstNightText() {
	this.firstNightText = "Night falls. Everyone, close your eyes.\n\n";

	if (this.listOfSpecialRoles.contains("Cupid")) {
	    // Cupid and the lovers wake only in this first-night text; loadOtherNightsText has no
	    // Cupid section.
	    this.firstNightText += "Cupid, wake up and choose any two people to be lovers.\n" + "Cupid, go back to sleep.\n\n" + "Everyone, I will tap you if you are a lover.\n" + "Lovers, wake up and get to know each other.\nLovers, go back to sleep.\n\n";
	}

	if (this.listOfSpecialRoles.contains("Mason")) {
	    this.firstNightText += "Masons, wake up and find one another.\n" + "Masons, go back to sleep.\n\n";
	}

	if (this.listOfSpecialRoles.contains("Bodyguard")) {
	    this.firstNightText += "Bodyguard, wake up.\n" + "Who would you like to protect tonight?\n" + "Bodyguard, go back to sleep.\n\n";
	}

	// The werewolf sentence is left without a full stop so that the Saboteur clause can continue
	// it; without a Saboteur, only "." closes it.
	if (this.numberOfWerewolves == 1) {
	    this.firstNightText += "Werewolf, wake up and select a target.\n" + "Werewolf, go back to sleep";
	} else {
	    this.firstNightText += "Werewolves, wake up. Once you have found each another, select a target.\n" + "Werewolves, go back to sleep";
	}

	if (this.listOfSpecialRoles.contains("Saboteur")) {
	    // E.g. with one werewolf and a Saboteur the line reads "Werewolf, go back to sleep but
	    // stick out a thumb. Saboteur, wake up…".
	    if (this.numberOfWerewolves == 1) {
		this.firstNightText += " but stick out a thumb. Saboteur, wake up. You can now see who the Werewolf is. Saboteur, go to sleep. Werewolf, put away your thumb.";
	    } else {
		this.firstNightText += " but stick out a thumb. Saboteur, wake up. You can now see who the Werewolves are. Werewolves, put away your thumbs.";
	    }
	    // Plague is matched by exact scenario name; other scenarios add nothing here.
	    if (this.currentScenario.getName().equals("Plague")) {
		this.firstNightText += "\nSaboteur, this person has the plague. Save them?";
	    }
	} else {
	    this.firstNightText += ".";
	}
	this.firstNightText += "\n\n";

	if (this.listOfSpecialRoles.contains("Seer")) {
	    this.firstNightText += "Seer, wake up.  Who are you checking?\n" + "That person is a ['peace' or 'claw' sign].\n" + "Seer, go back to sleep";
	    // The Loudmouth learns the Seer by the Seer's thumb, so this clause is added only inside
	    // the Seer section.
	    if (this.listOfSpecialRoles.contains("Loudmouth")) {
		this.firstNightText += " but stick out a thumb. Loudmouth, wake up. You can now see who the Seer is. Loudmouth, go to sleep. Seer, put away your thumb";
	    }
	    this.firstNightText += ".\n\n";
	}

	if (this.listOfSpecialRoles.contains("Martyr")) {
	    this.firstNightText += "Martyr, wake up. Would you like to be a martyr tonight and, if so, for whom?\n" + "Martyr, go back to sleep.\n\n";
	}

	if (this.listOfSpecialRoles.contains("Witch")) {
	    this.firstNightText += "Witch, wake up. This person has been attacked. Want to save them?\n" + "Want to kill anyone?\n";
	    if (this.currentScenario.getName().equals("Plague")) {
		this.firstNightText += "This person has the plague. Save them?\n";
	    }
	    this.firstNightText += "Witch, go back to sleep.\n\n";
	}

	this.firstNightText += "After a long and restless night, morning comes. Everyone, wake up.\n\n";

	// The Hunter never wakes; this bracketed line is a note for the narrator only.
	if (this.listOfSpecialRoles.contains("Hunter")) {
	    this.firstNightText += "[There are other special characters but there is no reason to wake them up.]\n\n";
	}
    }

    /**
     * Later nights drop the Cupid, Mason and Loudmouth steps, and the Saboteur wakes only in the
     * Plague scenario.
     */
    public void loadOtherNightsText() {
	this.otherNightsText = "Night falls. Everyone, close your eyes.\n\n";

	if (this.listOfSpecialRoles.contains("Bodyguard")) {
	    this.otherNightsText += "Bodyguard, wake up.\n" + "Who would you like to protect tonight?\n" + "Bodyguard, go back to sleep.\n\n";
	}

	// Unlike the first night, this sentence ends with its own full stop because no Saboteur clause
	// follows it.
	if (this.numberOfWerewolves == 1) {
	    this.otherNightsText += "Werewolf, wake up and select a target.\n" + "Werewolf, go back to sleep.\n\n";
	} else {
	    this.otherNightsText += "Werewolves, wake up and select a target.\n" + "Werewolves, go back to sleep.\n\n";
	}

	if (this.listOfSpecialRoles.contains("Seer")) {
	    this.otherNightsText += "Seer, wake up. Who are you checking?\n" + "That person is a ['peace' or 'claw' sign].\n\n";
	}

	if (this.listOfSpecialRoles.contains("Martyr")) {
	    this.otherNightsText += "Martyr, wake up. Would you like to be a martyr tonight and, if so, for whom?\n" + "Martyr, go back to sleep.\n\n";
	}

	if (this.listOfSpecialRoles.contains("Saboteur") && this.currentScenario.getName().equals("Plague")) {
	    this.otherNightsText += "Saboteur, wake up.\n" + "This person has the plague. Save them?\n" + "Saboteur, go back to sleep.\n\n";
	}

	// The Witch is called after the werewolves and the Seer.
	if (this.listOfSpecialRoles.contains("Witch")) {
	    this.otherNightsText += "Witch, wake up. This person has been attacked. Want to save them?\n" + "Want to kill anyone?\n";
	    if (this.currentScenario.getName().equals("Plague")) {
		this.otherNightsText += "This person has the plague. Save them?\n";
	    }
	    this.otherNightsText += "Witch, go back to sleep.\n\n";
	}

	this.otherNightsText += "Morning comes. Everyone, wake up.\n\n";
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
	// getActionBar exists only from Honeycomb on, so older devices skip the up button.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	this.getMenuInflater().inflate(R.menu.main, menu);
	// Returning true makes the inflated menu show.
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	switch (item.getItemId()) {
	// The up button goes to the parent activity instead of being handled by the default.
	case android.R.id.home:
	    NavUtils.navigateUpFromSameTask(this);
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }
}
