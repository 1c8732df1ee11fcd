/*
 * Builds Games straight from role strings and checks what NarratorScript, RandomEvent and
 * Identities make of them, without the location and server stages. game() derives the player count
 * from the roles and takes the players from SetupRulesTest.players. extras() packs a game under
 * the same keys GameNarrator uses. The random-event test draws many events and checks which kinds
 * appear, or never appear, for the given roles and scenario.
 */
package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The rules that the narrator's running game rests on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends ServerTest {

    static Game game(String roles, int werewolves, int scenario) {
        Scenario chosen = new Scenario();
        chosen.setScenario(scenario);
        // Example: "Werewolf,Seer,Villager,Villager,Villager" gives five players, so the key and
        // the player list match in length; showOnDeath is 0.
        int players = roles.split(",").length;
        return new Game(roles, 0, players, werewolves, SetupRulesTest.players(players), chosen);
    }

    static Intent extras(Game game) {
        // Same extra keys as GameNarrator.showScript and showIdentities.
        return new Intent().putExtra("com.cyanided.wwmafia.GAME", game).putExtra("com.cyanided.wwmafia.SCENARIO", game.getScenario());
    }

    private static String[] script(Game game) {
        NarratorScript script = Robolectric.buildActivity(NarratorScript.class, extras(game)).setup().get();
        String first = text(script, R.id.script_disclosure);
        // The click switches the same text view to the later nights, so the first-night text is
        // read before it.
        script.findViewById(R.id.subsequent_nights_button).performClick();
        return new String[] {first, text(script, R.id.script_disclosure)};
    }

    @Test
    public void scriptFollowsTheRolesAndThePlague() {
        String[] plague = script(game("Werewolf,Saboteur,Witch,Villager,Villager", 1, 3));
        assertTrue(plague[0].contains("Werewolf, go back to sleep but stick out a thumb. Saboteur, wake up. You can now see who the Werewolf is."));
        assertTrue(plague[0].contains("Saboteur, this person has the plague. Save them?"));
        assertTrue(plague[0].contains("Want to kill anyone?\nThis person has the plague. Save them?\nWitch, go back to sleep."));
        assertTrue(plague[1].contains("Saboteur, wake up.\nThis person has the plague. Save them?"));
        assertFalse(plague[0].contains("Seer"));

        String[] seers = script(game("Werewolf,Werewolf,Seer,Loudmouth,Villager,Villager", 2, 0));
        assertTrue(seers[0].contains("Werewolves, wake up. Once you have found each another, select a target.\nWerewolves, go back to sleep.\n\n"));
        assertTrue(seers[0].contains("Seer, go back to sleep but stick out a thumb. Loudmouth, wake up."));
        assertFalse(seers[0].contains("plague"));
        assertFalse(seers[1].contains("Loudmouth"));
        assertFalse(seers[1].contains("Saboteur"));
    }

    private static Set<String> events(Game game, int draws) {
        Set<String> events = new HashSet<String>();
        for (int i = 0; i < draws; i++) {
            events.add(new RandomEvent(game.getScenario(), game.getNumberOfPlayers(), game).getRandomEventAsString());
        }
        return events;
    }

    private static boolean any(Set<String> events, String part) {
        for (String event : events) {
            if (event.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void randomEventsFollowTheScenarioAndTheRoles() {
        for (String event : events(game("Werewolf,Seer,Villager,Villager,Villager", 1, 2), 50)) {
            // Scenario 2 events all name a new Chiefton, and scenario 3 events all name a plague
            // victim.
            assertTrue(event, event.matches("Player\\d is the new Chiefton\\. .*"));
        }
        for (String event : events(game("Werewolf,Witch,Saboteur,Villager,Villager", 1, 3), 50)) {
            assertTrue(event, event.matches("Player\\d has the plague and will die the next morning unless cured\\."));
        }

        // Many draws, so every event kind that can occur for these roles is expected to show up at
        // least once.
        Set<String> seerNoCupid = events(game("Werewolf,Seer,Villager,Villager,Villager", 1, 1), 2000);
        assertTrue(any(seerNoCupid, "will appear to the Seer as a Werewolf"));
        assertTrue(any(seerNoCupid, "may secretly choose any two players to be lovers"));
        assertFalse(any(seerNoCupid, "Only one werewolf can win alone"));

        // Two werewolves and a Cupid but no Seer: the lone-werewolf event appears, while no Seer
        // or lovers event does.
        Set<String> cupidNoSeer = events(game("Werewolf,Werewolf,Cupid,Villager,Villager,Villager", 2, 1), 20000);
        assertFalse(any(cupidNoSeer, "will appear to the Seer"));
        assertFalse(any(cupidNoSeer, "to be lovers"));
        assertTrue(any(cupidNoSeer, "Only one werewolf can win alone"));
    }

    @Test
    public void identitiesNameTheMasonsTogetherAndALoneWerewolf() {
        Identities one = Robolectric.buildActivity(Identities.class, extras(game("Mason1,Werewolf,Villager,Mason2,Seer", 1, 0))).setup().get();
        // Players are named PlayerN for the N-th role. Mason1 and Mason2 are grouped under Masons,
        // and a single werewolf is listed as Werewolf.
        assertEquals("Werewolf: Player1\n\nSeer: Player4\n\nMasons: Player0, Player3\n\nVillagers: Player2", text(one, R.id.identities_disclosure));

        Identities two = Robolectric.buildActivity(Identities.class, extras(game("Werewolf,Villager,Werewolf,Villager,Villager", 2, 0))).setup().get();
        // Two werewolves get the plural heading, with names in player order.
        assertEquals("Werewolves: Player0, Player2\n\nVillagers: Player1, Player3, Player4", text(two, R.id.identities_disclosure));
    }
}
