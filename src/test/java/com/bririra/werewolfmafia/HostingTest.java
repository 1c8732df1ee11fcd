/*
 * Runs hosting end to end against the Parse server reached through ServerTest's rest helper. A
 * simulated GPS fix is placed at a random spot, the setup screen is driven to a five-player game,
 * and GameNarrator runs until it publishes, gathers players and starts. Each test closes all games
 * first, then checks the saved Game's fields, the joining list, role assignment by sorted
 * username, the scripts, the day events, the night and day pushes, and the abandoning of a game
 * left before its start. waitFor, join, otherUser, started, text and shown are inherited from
 * ServerTest.
 */
package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HostingTest extends ServerTest {

    /**
     * A random spot with latitude from -60 to 60 and longitude from -170 to 170, so each run
     * publishes at a fresh place.
     */
    private final double latitude = -60 + new Random().nextDouble() * 120;
    private final double longitude = -170 + new Random().nextDouble() * 340;
    private final LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    private final List<String> players = new ArrayList<String>();

    @Before
    public void phone() throws Exception {
        // Closes earlier games first, so that only this test's game can match in publishedGame.
        closeAllGames();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 15 m is within GameNarrator's 100 m good accuracy, so the first fix publishes the game
        // at once; the test then expects 15 stored as locationAccuracy.
        location.setAccuracy(15);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
    }

    /** The narrator's setup for five players with the Seer and the Masons, then Start. */
    static Intent setUp(int scenario) {
        startToMenu();
        NarratorActivity setup = Robolectric.buildActivity(NarratorActivity.class).setup().get();
        // Nine taps down and one werewolf down give the five-player, one-werewolf setup checked in
        // startPublishesTheGameWithItsCode.
        for (int i = 0; i < 9; i++) {
            setup.minusPlayers(null);
        }
        setup.minusWerewolves(null);
        ((ToggleButton) setup.findViewById(R.id.toggle_seer)).performClick();
        ((ToggleButton) setup.findViewById(R.id.toggle_masons)).performClick();
        setup.onUserInteraction();
        ((Spinner) setup.findViewById(R.id.scenario_selected)).setSelection(scenario);
        // Lets the main looper run posted work for 100 ms, so the spinner selection is handled
        // before Start is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        setup.findViewById(R.id.player_start).performClick();
        return started(setup, GameNarrator.class);
    }

    static JSONObject publishedGame() throws Exception {
        // Queries Games whose narrator is the current user, sent as a URL-encoded where clause
        // that holds a _User pointer.
        String where = URLEncoder.encode(new JSONObject().put("narrator", pointer("_User", ParseUser.getCurrentUser().getObjectId())).toString(), "UTF-8");
        JSONArray games = rest("GET", "/classes/Game?where=" + where, null).getJSONArray("results");
        // Null unless exactly one such game exists.
        return games.length() == 1 ? games.getJSONObject(0) : null;
    }

    private GameNarrator host(int scenario) {
        // Granted before the activity is created, so the dispatcher's check passes without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GameNarrator narrator = Robolectric.buildActivity(GameNarrator.class, setUp(scenario)).setup().get();
        // The code label is set only in the save callback, so waiting for it waits for the save.
        waitFor("the game code", () -> text(narrator, R.id.game_code_text).startsWith("Game code: "));
        return narrator;
    }

    /** The five players' phones join the hosted game; the game starts. */
    private GameNarrator started(int scenario) throws Exception {
        GameNarrator narrator = host(scenario);
        String game = publishedGame().getString("objectId");
        // Five joiners reach targetNoOfPlayers, so a following fetchGame poll starts the game.
        for (int i = 0; i < 5; i++) {
            players.add(otherUser("P" + i));
            join(players.get(i), game);
        }
        waitFor("the game controls", () -> shown(narrator.findViewById(R.id.game_controls)));
        return narrator;
    }

    @Test
    public void startPublishesTheGameWithItsCode() throws Exception {
        GameNarrator narrator = host(0);
        JSONObject game = publishedGame();
        assertEquals("Game code: " + game.getInt("code"), text(narrator, R.id.game_code_text));
        // The code must fall within the 1 to 9999 range that publishGame draws from.
        assertTrue(game.getInt("code") >= 1 && game.getInt("code") <= 9999);
        assertEquals(latitude, game.getJSONObject("location").getDouble("latitude"), 1e-6);
        assertEquals(longitude, game.getJSONObject("location").getDouble("longitude"), 1e-6);
        assertEquals(15, game.getDouble("locationAccuracy"), 0);
        Game proposed = (Game) narrator.getIntent().getSerializableExtra("com.cyanided.wwmafia.GAME");
        assertEquals(proposed.getKeyAsString(), game.getString("roles"));
        assertEquals(5, game.getInt("targetNoOfPlayers"));
        assertEquals(1, game.getInt("noOfWerewolves"));
        assertEquals(0, game.getInt("showOnDeath"));
        assertEquals(0, game.getInt("scenario"));
        assertTrue(game.has("randomNo"));
        assertTrue(game.getBoolean("pending"));
        assertFalse(game.getBoolean("abandoned"));
    }

    @Test
    public void refusedLocationSaysWhy() {
        GameNarrator narrator = Robolectric.buildActivity(GameNarrator.class, setUp(0)).setup().get();
        // The request code the dispatcher used, needed to route the refusal back to it.
        int code = shadowOf(narrator).getLastRequestedPermission().requestCode;
        // With a rationale due, the dispatcher treats the refusal as a plain denial rather than
        // never-ask-again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        narrator.onRequestPermissionsResult(code, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(narrator.getString(R.string.permission_location_denied_narrator), text(narrator, R.id.game_narrator_status));
    }

    @Test
    public void joiningPlayersAreShownUntilTheGameStarts() throws Exception {
        GameNarrator narrator = host(0);
        String game = publishedGame().getString("objectId");
        join(otherUser("Ann"), game);
        // The status counts joiners against the target of five, and the list shows each joiner's
        // nickname.
        waitFor("Ann", () -> text(narrator, R.id.game_narrator_status).equals("1 of 5 players have joined:")
                && text(narrator, R.id.players_joined_text).contains("Ann"));
        // One of five is not enough to start.
        assertFalse(shown(narrator.findViewById(R.id.game_controls)));
        for (int i = 0; i < 4; i++) {
            join(otherUser("P" + i), game);
        }
        waitFor("the game controls", () -> shown(narrator.findViewById(R.id.game_controls)));
        // startGame saves pending=false in the background, so the test polls the server until it
        // sees it.
        waitFor("the game closed", () -> !rest("GET", "/classes/Game/" + game, null).optBoolean("pending", true));
    }

    @Test
    public void identitiesListEachPlayerUnderTheirRole() throws Exception {
        GameNarrator narrator = started(0);
        String[] roles = publishedGame().getString("roles").split(",");
        List<String> usernames = new ArrayList<String>();
        for (String player : players) {
            usernames.add(rest("GET", "/users/" + player, null).getString("username"));
        }
        // Sorted the way startGame sorts, so the i-th username holds the i-th role of the stored
        // key.
        Collections.sort(usernames);
        narrator.findViewById(R.id.identities_button).performClick();
        Identities identities = Robolectric.buildActivity(Identities.class, started(narrator, Identities.class)).setup().get();
        String shown = text(identities, R.id.identities_disclosure);
        for (int i = 0; i < roles.length; i++) {
            // The index in players gives the P-name that user was created with.
            String name = "P" + players.indexOf(idOf(usernames.get(i)));
            // Identities lists masons and villagers under plural headings and every other role
            // under its own name.
            String role = roles[i].startsWith("Mason") ? "Masons" : roles[i].equals("Villager") ? "Villagers" : roles[i];
            assertTrue(shown, shown.matches("(?s).*" + role + ": [^\n]*" + name + ".*"));
        }
    }

    private String idOf(String username) throws Exception {
        String where = URLEncoder.encode(new JSONObject().put("username", username).toString(), "UTF-8");
        return rest("GET", "/users?where=" + where, null).getJSONArray("results").getJSONObject(0).getString("objectId");
    }

    @Test
    public void scriptShowsTheFirstAndTheLaterNights() throws Exception {
        GameNarrator narrator = started(0);
        narrator.findViewById(R.id.script_button).performClick();
        NarratorScript script = Robolectric.buildActivity(NarratorScript.class, started(narrator, NarratorScript.class)).setup().get();
        String first = text(script, R.id.script_disclosure);
        // The first night wakes the Masons; the later nights leave them out and have the Seer
        // check someone.
        assertTrue(first.contains("Masons, wake up and find one another."));
        assertTrue(first.contains("Werewolf, wake up and select a target."));
        script.findViewById(R.id.subsequent_nights_button).performClick();
        String later = text(script, R.id.script_disclosure);
        assertFalse(later.contains("Masons"));
        assertTrue(later.contains("Seer, wake up. Who are you checking?"));
    }

    @Test
    public void eachDayOfAMayhemGameBringsAnEvent() throws Exception {
        GameNarrator narrator = started(1);
        // The first press sends night and relabels the button Day; the second is the morning, Day
        // 1, with a Mayhem event.
        narrator.findViewById(R.id.night_button).performClick();
        assertEquals("Day", text(narrator, R.id.night_button));
        narrator.findViewById(R.id.night_button).performClick();
        assertEquals("Day 1", text(narrator, R.id.day_text));
        String first = text(narrator, R.id.random_event_text);
        assertFalse(first.isEmpty());
        narrator.findViewById(R.id.night_button).performClick();
        // A full night and day later the counter reads Day 2, with a new event.
        narrator.findViewById(R.id.night_button).performClick();
        assertEquals("Day 2", text(narrator, R.id.day_text));
        assertFalse(text(narrator, R.id.random_event_text).isEmpty());
    }

    @Test
    public void aGameWithoutScenarioHasNoEvents() throws Exception {
        GameNarrator narrator = started(0);
        narrator.findViewById(R.id.night_button).performClick();
        narrator.findViewById(R.id.night_button).performClick();
        assertEquals("Day 1", text(narrator, R.id.day_text));
        // Scenario 0 leaves the event text empty.
        assertEquals("", text(narrator, R.id.random_event_text));
    }

    private static JSONObject latestPush() {
        // The newest push status record, or an empty object when there is none.
        JSONArray pushes = rest("GET", "/classes/_PushStatus?order=-createdAt&limit=1", null).optJSONArray("results");
        return pushes.length() == 0 ? new JSONObject() : pushes.optJSONObject(0);
    }

    @Test
    public void nightAndDayArePushedToThePlayersPhones() throws Exception {
        GameNarrator narrator = started(0);
        for (String player : players) {
            // Installations for the five players plus one outsider, so a numSent of 5 shows that
            // only the game's players got the command.
            rest("POST", "/installations", new JSONObject().put("installationId", UUID.randomUUID().toString())
                    .put("deviceType", "android").put("user", pointer("_User", player)));
        }
        rest("POST", "/installations", new JSONObject().put("installationId", UUID.randomUUID().toString())
                .put("deviceType", "android").put("user", pointer("_User", otherUser("Outsider"))));

        for (String command : new String[] {"night", "day"}) {
            // The newest push id before the press, so the wait below sees a new push rather than
            // the previous one.
            String before = latestPush().optString("objectId");
            narrator.findViewById(R.id.night_button).performClick();
            waitFor("the " + command + " push sent", () -> !latestPush().optString("objectId").equals(before)
                    && latestPush().optString("status").equals("succeeded"));
            // The pushed payload carries only the command.
            assertEquals("{\"command\":\"" + command + "\"}", latestPush().getString("payload"));
            assertEquals(5, latestPush().getInt("numSent"));
        }

        // Back after the start goes through returnAfterGame, which puts the RATE extra on the
        // intent for the start screen.
        narrator.onBackPressed();
        assertTrue(started(narrator, MainActivity.class).getBooleanExtra("com.cyanided.wwmafia.RATE", false));
    }

    @Test
    public void leavingBeforeTheStartAbandonsTheGame() throws Exception {
        GameNarrator narrator = host(0);
        String game = publishedGame().getString("objectId");
        // Back before anyone has joined finishes the screen at once; the server copy becomes
        // abandoned and stops being pending in the background.
        narrator.onBackPressed();
        assertTrue(narrator.isFinishing());
        waitFor("the game abandoned", () -> rest("GET", "/classes/Game/" + game, null).optBoolean("abandoned"));
        assertFalse(rest("GET", "/classes/Game/" + game, null).getBoolean("pending"));
    }
}
