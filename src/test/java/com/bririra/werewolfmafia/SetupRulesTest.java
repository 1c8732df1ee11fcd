/*
 * Checks the game-setup rules under Robolectric. It covers Roleset balance scores and fairness
 * flags, which RoleAllocation inputs count as valid, that a Key encoded from role flags reads back
 * the same players and roles, and that Scenario clamps out-of-range positions. The two static
 * helpers build a Roleset from nine role flags plus player and werewolf counts, and a list of
 * named ParseUser players. The tests pass both into the constructors under test.
 */
package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules that the narrator's setup rests on. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest extends ServerTest {

    /**
     * Passes the flags in Roleset's constructor order and fixes its last argument at 0, so every
     * Roleset in these tests shares that value.
     */
    static Roleset roles(boolean witch, boolean seer, boolean hunter, boolean cupid, boolean loudmouth, boolean saboteur,
            boolean mason, boolean martyr, boolean bodyguard, int players, int werewolves) {
        return new Roleset(witch, seer, hunter, cupid, loudmouth, saboteur, mason, martyr, bodyguard, players, werewolves, 0);
    }

    /**
     * Player i gets username "user"+i and nickname "Player"+i; the Key test relies on that
     * nickname when it checks getNameOfPlayer(i).
     */
    static ArrayList<ParseUser> players(int count) {
        ArrayList<ParseUser> players = new ArrayList<ParseUser>();
        for (int i = 0; i < count; i++) {
            ParseUser player = new ParseUser();
            player.setUsername("user" + i);
            player.put("nickname", "Player" + i);
            players.add(player);
        }
        return players;
    }

    @Test
    public void balanceSpecialCasesAndTheFloorForGamesUnfairToWerewolves() {
        // With no special roles and 14 players, two werewolves are expected to score 50, and a
        // third werewolf drops the score to 25.
        assertEquals(50, roles(false, false, false, false, false, false, false, false, false, 14, 2).checkBalance());
        assertEquals(25, roles(false, false, false, false, false, false, false, false, false, 14, 3).checkBalance());
        // Five players against two werewolves without Witch or Hunter can't be won.
        assertEquals(0, roles(false, true, false, true, false, false, false, false, false, 5, 2).checkBalance());
        // Witch and Mason with six players against two werewolves is expected to balance at
        // exactly 50.
        assertEquals(50, roles(true, false, false, false, false, false, true, false, false, 6, 2).checkBalance());
        // Computed 75, but the werewolves can't lie low long enough: at least 90.
        Roleset crowded = roles(true, true, true, true, true, false, true, true, true, 16, 3);
        assertEquals(90, crowded.checkBalance());
        assertTrue(crowded.isPartiallyUnfairToWerewolves());
        assertFalse(roles(false, false, false, false, false, false, false, false, false, 14, 2).isPartiallyUnfairToWerewolves());
        // With one werewolf and a Mason, 7 players are flagged as partly unfair and 8 are not; the
        // crowded 16-player set above is flagged too.
        assertTrue(roles(false, false, false, false, false, false, true, false, false, 7, 1).isPartiallyUnfairToWerewolves());
        assertFalse(roles(false, false, false, false, false, false, true, false, false, 8, 1).isPartiallyUnfairToWerewolves());
    }

    @Test
    public void roleAllocationIsValidOnlyWithinItsBounds() {
        // getRandomRoleOrder yields the role string that RoleAllocation takes; for five players
        // and one werewolf, the second argument passes at 0 and 2 but fails at 3 and -1.
        String five = roles(false, true, false, false, false, false, false, false, false, 5, 1).getRandomRoleOrder();
        assertTrue(new RoleAllocation(five, 0, 5, 1, players(5)).roleAllocationIsValid());
        assertTrue(new RoleAllocation(five, 2, 5, 1, players(5)).roleAllocationIsValid());
        assertFalse(new RoleAllocation(five, 3, 5, 1, players(5)).roleAllocationIsValid());
        assertFalse(new RoleAllocation(five, -1, 5, 1, players(5)).roleAllocationIsValid());
        // Four players and 31 players are both rejected, while five passed above.
        String four = roles(false, true, false, false, false, false, false, false, false, 4, 1).getRandomRoleOrder();
        assertFalse(new RoleAllocation(four, 0, 4, 1, players(4)).roleAllocationIsValid());
        String thirtyOne = roles(false, false, false, false, false, false, false, false, false, 31, 2).getRandomRoleOrder();
        assertFalse(new RoleAllocation(thirtyOne, 0, 31, 2, players(31)).roleAllocationIsValid());
        // Two werewolves and four roles don't fit five players.
        String crowded = roles(true, true, true, true, false, false, false, false, false, 5, 2).getRandomRoleOrder();
        // The list holds six players though the count passed is five, and the allocation is still
        // expected to be invalid.
        assertFalse(new RoleAllocation(crowded, 0, 5, 2, players(6)).roleAllocationIsValid());
    }

    @Test
    public void keyReadsBackTheSamePlayersAndRoles() {
        Key key = new Key();
        // Ten players with two werewolves: the checks below expect 10 entries in the
        // comma-separated key, two werewolves, three regular villagers and five special players
        // (Seer, Witch, Loudmouth, two Masons), so 2 + 3 + 5 = 10.
        key.encodeKey(true, true, false, false, true, false, true, false, false, 1, 10, 2);
        String[] order = key.getKeyAsString().split(",");
        assertEquals(10, order.length);

        Key read = new Key(key.getKeyAsString(), 1, 10, 2, players(10));
        assertEquals(2, read.getWerewolves().size());
        assertEquals(3, read.getRegularVillagers().size());
        for (int i = 0; i < order.length; i++) {
            // Mason entries in the key string may carry text after "Mason", so only the prefix is
            // matched, and getRoleOfPlayer is expected to report plain "Mason".
            assertEquals(order[i].startsWith("Mason") ? "Mason" : order[i], read.getRoleOfPlayer(i));
            assertEquals("Player" + i, read.getNameOfPlayer(i));
        }
        int seer = read.getPlayerWithSpecialRole("Seer");
        assertEquals("Seer", order[seer]);
        // A special role that was not dealt gives -1.
        assertEquals(-1, read.getPlayerWithSpecialRole("Hunter"));
        assertEquals("1 Seer, 1 Witch, 1 Loudmouth, 2 Masons", read.getListOfSpecialRoles());
    }

    @Test
    public void scenarioPositionsPastTheLastAreClamped() {
        Scenario scenario = new Scenario();
        assertEquals("Off", scenario.getName());
        // Position 7 is past the last scenario, so it is expected to clamp to 3, the Plague
        // scenario.
        scenario.setScenario(7);
        assertEquals(3, scenario.getPosition());
        assertEquals("Plague", scenario.getName());
        assertTrue(scenario.getDescription().contains("Requires Witch and Saboteur"));
    }
}
