/*
 * Tests the narrator setup screen: player and werewolf counters with their bounds, role toggles
 * and their descriptions, the validity check behind the Start button, the fairness slider and its
 * colours, the reveal and scenario spinners, the hand-off of a Game to hosting, and the scenario
 * picker's result. JUnit makes a new instance for each test, so the field initializer gives every
 * test a freshly set up NarratorActivity. The helpers look up toggles on it, select spinner
 * entries and sample the slider thumb's colour from a software render.
 */
package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NarratorSetupTest extends ServerTest {

    private final NarratorActivity setup = Robolectric.buildActivity(NarratorActivity.class).setup().get();

    @Test
    public void countsStayInTheirBoundsAndTogglesDescribeTheirRoles() {
        // From the starting 14 players and 2 werewolves, twenty presses of each overshoot the
        // caps. The counts hold at 30 and 7, and the last description is the reminder to leave the
        // narrator out of the count.
        for (int i = 0; i < 20; i++) {
            setup.plusPlayers(null);
            setup.plusWerewolves(null);
        }
        assertEquals("30", text(setup, R.id.narrator_player_count));
        assertEquals("7", text(setup, R.id.narrator_werewolf_count));
        assertEquals("Remember: Don't include yourself in the player count.", text(setup, R.id.role_description));
        // Forty presses overshoot the floors, which hold at 5 players and 1 werewolf.
        for (int i = 0; i < 40; i++) {
            setup.minusPlayers(null);
            setup.minusWerewolves(null);
        }
        assertEquals("5", text(setup, R.id.narrator_player_count));
        assertEquals("1", text(setup, R.id.narrator_werewolf_count));

        toggle(R.id.toggle_witch).performClick();
        assertEquals("The Witch may heal or kill a player at night, once per game.", text(setup, R.id.role_description));
        toggle(R.id.toggle_fool).performClick();
        assertTrue(text(setup, R.id.role_description).startsWith("The Loudmouth knows who the Seer is"));
        // Turning on the Loudmouth leaves the Seer on, and turning the Seer off also turns the
        // Loudmouth off.
        assertTrue(toggle(R.id.toggle_seer).isChecked());
        toggle(R.id.toggle_seer).performClick();
        assertFalse(toggle(R.id.toggle_fool).isChecked());
    }

    @Test
    public void invalidSetupsCannotStart() {
        Button start = setup.findViewById(R.id.player_start);
        assertEquals("Start", start.getText().toString());
        assertEquals(1f, setup.findViewById(R.id.fairness_indicator).getAlpha(), 0);

        // Nine presses take 14 players down to 5. Toggling Witch, Seer, Hunter and Cupid on top of
        // that gives a set the screen rejects, and toggling Cupid back makes it valid.
        for (int i = 0; i < 9; i++) {
            setup.minusPlayers(null);
        }
        for (int id : new int[] {R.id.toggle_witch, R.id.toggle_seer, R.id.toggle_hunter, R.id.toggle_cupid}) {
            toggle(id).performClick();
        }
        assertEquals("Invalid Setup", start.getText().toString());
        assertFalse(start.isEnabled());
        // A rejected setup hides the slider and the favours-villagers label by setting their alpha
        // to 0, instead of removing them.
        assertEquals(0f, setup.findViewById(R.id.fairness_indicator).getAlpha(), 0);
        assertEquals(0f, setup.findViewById(R.id.favours_villagers).getAlpha(), 0);

        toggle(R.id.toggle_cupid).performClick();
        assertEquals("Start", start.getText().toString());
        assertTrue(start.isEnabled());
    }

    /**
     * Native graphics and a fixed screen size make the slider lay out and draw real pixels, which
     * thumbColour needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    public void sliderShowsTheBalanceAndDraggingPicksARoleSet() {
        SeekBar slider = setup.findViewById(R.id.fairness_indicator);
        // At start the progress equals checkBalance for 14 players and 2 werewolves with every
        // role flag false.
        assertEquals(balance(14, 2), slider.getProgress());

        setup.plusWerewolves(null);
        // Idles the main looper for 1.5 s so that the posted slider update has run before progress
        // and colour are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Roleset three = new Roleset(false, false, false, false, false, false, false, false, false, 14, 3, 0);
        assertEquals(three.checkBalance(), slider.getProgress());
        assertEquals(setup.getColor(R.color.red), thumbColour(slider));
        setup.minusWerewolves(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(setup.getColor(R.color.green), thumbColour(slider));

        // The listener is called directly with fromUser true, as a drag would call it. The
        // expected role set is taken from SliderRoleCombinationCollection.get(14, 0, 14), and the
        // screen must copy its werewolf count and five role flags and turn the thumb orange.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 57, true);
        SliderRoleCombination combo = new SliderRoleCombinationCollection().get(14, 0, 14);
        assertEquals(setup.getColor(R.color.orange), thumbColour(slider));
        assertEquals(String.valueOf(combo.numberOfWerewolves), text(setup, R.id.narrator_werewolf_count));
        assertEquals(combo.seerInPlay, toggle(R.id.toggle_seer).isChecked());
        assertEquals(combo.witchInPlay, toggle(R.id.toggle_witch).isChecked());
        assertEquals(combo.masonInPlay, toggle(R.id.toggle_masons).isChecked());
        assertEquals(combo.bodyguardInPlay, toggle(R.id.toggle_bodyguard).isChecked());
        assertEquals(combo.saboteurInPlay, toggle(R.id.toggle_saboteur).isChecked());
    }

    @Test
    public void chosenRevealTypeAndScenarioShowTheirDescriptions() {
        setup.onUserInteraction();
        choose(R.id.card_revealed_selection, 2);
        assertEquals("A player's role is never revealed to the village, even after lynching.", text(setup, R.id.role_description));

        // Scenario 3 makes the current roles invalid until the Witch and the Saboteur are toggled
        // as well.
        choose(R.id.scenario_selected, 3);
        assertTrue(text(setup, R.id.role_description).startsWith("A plague has hit the village."));
        Button start = setup.findViewById(R.id.player_start);
        assertEquals("Invalid Setup", start.getText().toString());
        toggle(R.id.toggle_witch).performClick();
        toggle(R.id.toggle_saboteur).performClick();
        assertEquals("Start", start.getText().toString());
    }

    @Test
    public void startHandsOnTheGameAndTheSetupIsRestored() {
        setup.plusPlayers(null);
        toggle(R.id.toggle_seer).performClick();
        toggle(R.id.toggle_masons).performClick();
        setup.findViewById(R.id.player_start).performClick();

        // The started intent carries the Game as a serializable extra. Its key string holds one
        // comma-separated role per player, so 15 players give 15 entries, with Masons listed as
        // Mason1 and Mason2.
        Intent hosting = shadowOf(setup).getNextStartedActivity();
        assertEquals(GameNarrator.class.getName(), hosting.getComponent().getClassName());
        Game game = (Game) hosting.getSerializableExtra("com.cyanided.wwmafia.GAME");
        assertEquals(15, game.getNumberOfPlayers());
        String roles = game.getKeyAsString();
        assertEquals(15, roles.split(",").length);
        assertTrue(roles.contains("Seer") && roles.contains("Mason1") && roles.contains("Mason2"));
        assertFalse(roles.contains("Witch"));

        // A new setup screen starts from the last setup that was started, so the count and the
        // toggles come back as they were left.
        NarratorActivity again = Robolectric.buildActivity(NarratorActivity.class).setup().get();
        assertEquals("15", text(again, R.id.narrator_player_count));
        assertTrue(((ToggleButton) again.findViewById(R.id.toggle_seer)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.toggle_masons)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.toggle_witch)).isChecked());
    }

    @Test
    public void scenarioPickerHandsBackTheTappedScenario() {
        // The picker opens with the current scenario, index 2 (Chiefton). Tapping row 1 shows the
        // Mayhem text, and returnScenario hands Mayhem back with RESULT_OK. Leaving through Up
        // instead returns the unchanged scenario, also with RESULT_OK.
        Scenario chiefton = new Scenario();
        chiefton.setScenario(2);
        ScenarioPicker picker = Robolectric.buildActivity(ScenarioPicker.class, pick(chiefton)).setup().get();
        ListView list = picker.findViewById(R.id.scenario_list);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(text(picker, R.id.scenario_description).startsWith("Each day, a Chiefton"));

        shadowOf(list).performItemClick(1);
        assertTrue(text(picker, R.id.scenario_description).startsWith("The village is in mayhem."));
        picker.returnScenario(null);
        assertPicked(picker, "Mayhem");

        chiefton.setScenario(2);
        ScenarioPicker up = Robolectric.buildActivity(ScenarioPicker.class, pick(chiefton)).setup().get();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertPicked(up, "Chiefton");
    }

    private static Intent pick(Scenario scenario) {
        return new Intent().putExtra("com.cyanided.wwmafia.SCENARIO", scenario);
    }

    private static void assertPicked(Activity picker, String name) {
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(name, ((Scenario) shadow.getResultIntent().getSerializableExtra("com.cyanided.wwmafia.SCENARIO")).getName());
    }

    /** The colour that the screen shows in the middle of the slider's thumb. */
    private static int thumbColour(SeekBar slider) {
        // Renders the slider into an ARGB bitmap and reads the pixel at the thumb's centre. The
        // thumb's bounds are measured from the track start, so paddingLeft minus thumbOffset
        // shifts x into the view's coordinates.
        Bitmap screen = Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888);
        slider.draw(new Canvas(screen));
        Rect thumb = slider.getThumb().getBounds();
        return screen.getPixel(slider.getPaddingLeft() - slider.getThumbOffset() + thumb.centerX(), slider.getPaddingTop() + thumb.centerY());
    }

    private ToggleButton toggle(int id) {
        return setup.findViewById(id);
    }

    private void choose(int spinner, int position) {
        ((Spinner) setup.findViewById(spinner)).setSelection(position);
        // Spinner delivers its selection through a posted callback, so a short idle lets the
        // description update before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int balance(int players, int werewolves) {
        // The slider value for a plain set of villagers and werewolves, with every special role
        // flag false.
        return new Roleset(false, false, false, false, false, false, false, false, false, players, werewolves, 0).checkBalance();
    }
}
