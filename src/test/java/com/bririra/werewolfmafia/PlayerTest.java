/*
 * Tests the player's screen against a local Parse server. Each test makes narrator games at its
 * own random spot through the REST helpers, drives PlayerActivity with Robolectric, feeds it
 * simulated GPS fixes and waits on its loading text. The @Before method runs ahead of every test
 * and clears out pending games, so a search can only find the games that test made. Server state
 * and the signed-in Parse user are read back over REST to check what the screen did.
 */
package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends ServerTest {

    /**
     * Five roles for a five-player game, indexed by player number when the card is checked. The
     * two Masons differ here only by a digit, which the card drops.
     */
    static final String ROLES = "Villager,Werewolf,Seer,Mason1,Mason2";

    // Far from every other test's games.
    private final double latitude = -60 + new Random().nextDouble() * 120;
    /**
     * Latitude falls in [-60, 60) and longitude in [-170, 170), which keeps the spot clear of the
     * poles and the date line.
     */
    private final double longitude = -170 + new Random().nextDouble() * 340;
    /**
     * The application's LocationManager, whose shadow enables providers and delivers the fixes
     * made by fix().
     */
    private final LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    /**
     * Runs before every test so that pending games left by an earlier test can't be offered in
     * this one.
     */
    @Before
    public void phone() throws Exception {
        closeAllGames();
        // ShadowMediaPlayer needs media info for any data source it is given, so every sound gets
        // a duration of 500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Both providers are enabled by default; the no-location test turns GPS off itself.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The player's screen from the menu, nickname entered and searching. */
    private PlayerActivity search(String nickname) {
        MainActivity main = startToMenu().get();
        main.findViewById(R.id.button_player).performClick();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) player.findViewById(R.id.nickname)).setText(nickname);
        player.findViewById(R.id.player_start).performClick();
        return player;
    }

    /**
     * Moves the fix north only, at 111195 metres per degree of latitude, so 350 m adds about
     * 0.00315 degrees.
     */
    private void fix(double metresNorth, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude + metresNorth / 111195.0);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both clocks are set to now, so the fix is as young as the device clock can make it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
    }

    /**
     * The status line under the spinner, which most tests read to follow the search and join
     * steps.
     */
    private static String loading(PlayerActivity player) {
        return text(player, R.id.loading_text);
    }

    /**
     * Covers a nickname that is empty, one that is too long, and one that is valid and saved with
     * a capital first letter.
     */
    @Test
    public void nicknameIsCheckedAndSavedCapitalised() {
        // Without an account the name can't be saved, but the search still starts.
        PlayerActivity alone = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        ((EditText) alone.findViewById(R.id.nickname)).setText("sam");
        alone.findViewById(R.id.player_start).performClick();
        assertEquals("Searching for your Narrator", loading(alone));

        MainActivity main = startToMenu().get();
        main.findViewById(R.id.button_player).performClick();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText nickname = player.findViewById(R.id.nickname);
        player.findViewById(R.id.player_start).performClick();
        assertEquals("Please enter a name.", text(player, R.id.error_player));
        // Sixteen letters is already too long.
        nickname.setText("abcdefghijklmnop");
        player.findViewById(R.id.player_start).performClick();
        assertEquals("Please make your name a wee bit shorter.", text(player, R.id.error_player));
        nickname.setText("sam");
        player.findViewById(R.id.player_start).performClick();
        assertFalse(shown(player.findViewById(R.id.error_player)));
        String user = "/users/" + ParseUser.getCurrentUser().getObjectId();
        // Polls the user object over REST until its nickname field reads "Sam", capitalised.
        waitFor("the nickname on the server", () -> "Sam".equals(rest("GET", user, null).optString("nickname")));
    }

    @Test
    public void nearbyGameIsFoundAndJoined() throws Exception {
        // Granted up front, so the search goes straight to using location and never asks for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String narrator = otherUser("Nina");
        String game = narratorGame(narrator, latitude, longitude, 4242, 5, ROLES);
        // The fix lands exactly on the game, with 15 m accuracy.
        fix(0, 15);
        PlayerActivity player = search("sam");
        // Joining shows two stages in turn: tapping the narrator, then being seen with a count of
        // players.
        waitFor("tapping the narrator", () -> loading(player).equals("Tapping narrator on shoulder..."));
        waitFor("the narrator sees the player", () -> loading(player).equals("Nina sees you.\nYou are the first player to join."));
        JSONObject joined = rest("GET", "/classes/Game/" + game, null);
        // The signed-in user is the only entry in playersJoined, so it sits at index 0.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), joined.getJSONArray("playersJoined").getJSONObject(0).getString("objectId"));
    }

    @Test
    public void severalGamesCloseByAreOfferedOneByOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Games 30 m and 60 m north of the fix; Nina's is offered first, then Olga's.
        narratorGame(otherUser("Nina"), latitude + 30 / 111195.0, longitude, 4243, 5, ROLES);
        narratorGame(otherUser("Olga"), latitude + 60 / 111195.0, longitude, 4244, 5, ROLES);
        fix(0, 15);
        PlayerActivity player = search("sam");
        waitFor("the first offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Is this your narrator?", shadowOf(first).getMessage().toString());
        assertEquals("Nina", shadowOf(first).getTitle().toString());
        // Declining one offer posts the next, and idle() runs it so the dialog exists before it is
        // read.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Olga", shadowOf(second).getTitle().toString());

        // Joined by code while Olga is offered: No then offers nothing more.
        ((EditText) player.findViewById(R.id.game_code)).setText("4243");
        // Nina's code is used while Olga's offer is still open.
        player.tryJoiningGame();
        waitFor("the join", () -> loading(player).equals("Tapping narrator on shoulder..."));
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After a join, declining the open offer creates no new dialog, so the latest is still the
        // second.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchGrowsItsRadiusUntilTheGameFits() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 350 m north of the fix, too far for the first search to reach.
        narratorGame(otherUser("Nina"), latitude + 350 / 111195.0, longitude, 4245, 5, ROLES);
        // A last known fix of 10 m counts as 40 m: 350 + 10 + 40 fits the second search's 400 m.
        fix(0, 10);
        PlayerActivity player = search("sam");
        // The first search runs with the clock held, so the next one (5 s later) can't.
        long end = System.currentTimeMillis() + 3000;
        // idle() runs only tasks already due and never moves the looper clock. For three real
        // seconds the first search can finish while the later one stays queued, and the status
        // still reads as searching.
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("Searching for your Narrator", loading(player));
        // waitFor moves the clock 100 ms a round, so the delayed second search runs and finds the
        // game.
        waitFor("the join", () -> loading(player).equals("Tapping narrator on shoulder..."));
    }

    @Test
    public void withoutLocationTheSearchSaysWhy() {
        // The location permission is never granted here, yet the GPS-off text is what shows.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PlayerActivity off = search("sam");
        assertEquals(off.getString(R.string.gps_off_text), loading(off));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PlayerActivity refused = search("sam");
        // With GPS on, the search asks for fine location.
        assertTrue(Arrays.asList(shadowOf(refused).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The request is answered as denied, with the rationale flag already set.
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(refused.getString(R.string.permission_location_denied_player), ShadowToast.getTextOfLatestToast());
    }

    /**
     * No location permission is granted; joining here goes by code alone.
     */
    @Test
    public void gameCodeJoinsOnlyAPendingGame() throws Exception {
        narratorGame(otherUser("Nina"), latitude, longitude, 5150, 5, ROLES);
        PlayerActivity player = search("sam");
        EditText code = player.findViewById(R.id.game_code);
        // Each code is refused: 0, a five-digit number, a four-digit code with no game, and
        // 12345678901, which is beyond int range.
        for (String invalid : new String[] {"0", "10000", "5151", "12345678901"}) {
            code.setText(invalid);
            player.tryJoiningGame();
            waitFor("the invalid code text for " + invalid, () -> text(player, R.id.slow_to_join_label).equals(player.getString(R.string.invalid_game_code)));
        }
        // Typing a code and then leaving the field joins, with no call to tryJoiningGame.
        code.requestFocus();
        code.setText("5150");
        code.clearFocus();
        waitFor("the join", () -> loading(player).equals("Tapping narrator on shoulder..."));
    }

    @Test
    public void fullGameRefusesThePlayer() throws Exception {
        String game = narratorGame(otherUser("Nina"), latitude, longitude, 5160, 5, ROLES);
        // P0 to P4 fill all five places before the player tries.
        for (int i = 0; i < 5; i++) {
            join(otherUser("P" + i), game);
        }
        PlayerActivity player = search("sam");
        ((EditText) player.findViewById(R.id.game_code)).setText("5160");
        player.tryJoiningGame();
        // The backslash is escaped, so the text ends in a colon and a single backslash.
        waitFor("the full game text", () -> loading(player).equals("Good news: Found a game\nBad news: It was full! :\\"));
    }

    @Test
    public void waitingEndsWithTheCardOrTheNarratorLeaving() throws Exception {
        String game = narratorGame(otherUser("Nina"), latitude, longitude, 5170, 5, ROLES);
        List<String> others = new ArrayList<String>();
        // Three joiners, so the player makes four of five.
        for (int i = 0; i < 3; i++) {
            others.add(otherUser("P" + i));
            join(others.get(i), game);
        }
        PlayerActivity player = search("sam");
        ((EditText) player.findViewById(R.id.game_code)).setText("5170");
        player.tryJoiningGame();
        waitFor("the count", () -> loading(player).equals("Nina sees you.\n4 of 5 have joined the game."));

        // The fifth join fills the game, and the card screen starts.
        join(otherUser("P3"), game);
        // A one-element array lets the lambda store the intent it finds, since lambdas can capture
        // only effectively final locals.
        Intent[] card = new Intent[1];
        waitFor("the card", () -> (card[0] = started(player, GamePlayer.class)) != null);
        List<String> usernames = new ArrayList<String>();
        // include=playersJoined expands the pointers into full user objects, so each one carries
        // its username.
        org.json.JSONArray joined = rest("GET", "/classes/Game/" + game + "?include=playersJoined", null).getJSONArray("playersJoined");
        for (int i = 0; i < joined.length(); i++) {
            usernames.add(joined.getJSONObject(i).getString("username"));
        }
        Collections.sort(usernames);
        // The player number is this user's place in the sorted usernames; at index 2, for example,
        // the role is Seer.
        int index = usernames.indexOf(ParseUser.getCurrentUser().getUsername());
        assertEquals(index, card[0].getIntExtra("com.cyanided.wwmafia.PLAYER_NUMBER", -1));
        GamePlayer cardScreen = Robolectric.buildActivity(GamePlayer.class, card[0]).setup().get();
        assertEquals("Sam", text(cardScreen, R.id.player_name));
        assertEquals(ROLES.split(",")[index].replaceAll("Mason\\d", "Mason"), text(cardScreen, R.id.player_role));

        String abandoned = narratorGame(otherUser("Nina"), latitude, longitude, 5171, 5, ROLES);
        PlayerActivity left = search("sam");
        ((EditText) left.findViewById(R.id.game_code)).setText("5171");
        left.tryJoiningGame();
        waitFor("the wait", () -> loading(left).startsWith("Nina sees you."));
        // The narrator's side is played over REST: the game is no longer pending and is marked
        // abandoned.
        rest("PUT", "/classes/Game/" + abandoned, new JSONObject().put("pending", false).put("abandoned", true));
        waitFor("the abandoned text", () -> loading(left).equals("Your Narrator abandoned the game."));
        // After the message, the screen goes back to nickname entry.
        waitFor("the screen reset", () -> shown(left.findViewById(R.id.nickname)));
    }

    @Test
    public void playerMissingFromTheJoinedPlayersJoinsAgainOrSearchesAgain() throws Exception {
        String game = narratorGame(otherUser("Nina"), latitude, longitude, 5190, 5, ROLES);
        List<String> others = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            others.add(otherUser("P" + i));
        }
        join(others.get(0), game);
        join(others.get(1), game);
        PlayerActivity player = search("sam");
        ((EditText) player.findViewById(R.id.game_code)).setText("5190");
        player.tryJoiningGame();
        waitFor("the count", () -> loading(player).equals("Nina sees you.\n3 of 5 have joined the game."));

        // Dropped from the list: the player joins again.
        String me = ParseUser.getCurrentUser().getObjectId();
        // Parse's Remove op takes the player's pointer out of the array, while the user's own game
        // link stays.
        rest("PUT", "/classes/Game/" + game, new JSONObject().put("playersJoined",
                new JSONObject().put("__op", "Remove").put("objects", new org.json.JSONArray().put(pointer("_User", me)))));
        // optString gives the array as JSON text, which holds the objectId once the player has
        // joined again.
        waitFor("the player back in the game", () -> rest("GET", "/classes/Game/" + game, null).optString("playersJoined").contains(me));

        // The game fills without the player: the search starts again (and here, without a fix, struggles).
        org.json.JSONArray full = new org.json.JSONArray();
        for (String other : others) {
            full.put(pointer("_User", other));
        }
        // The list is replaced with the five others, a full game without the player.
        rest("PUT", "/classes/Game/" + game, new JSONObject().put("playersJoined", full));
        // No fix was ever simulated, so the restarted search reports that GPS is struggling.
        waitFor("the search again", () -> loading(player).equals(player.getString(R.string.gps_struggling_player)));
    }

    @Test
    public void backLeavesTheGame() throws Exception {
        String game = narratorGame(otherUser("Nina"), latitude, longitude, 5180, 5, ROLES);
        PlayerActivity player = search("sam");
        ((EditText) player.findViewById(R.id.game_code)).setText("5180");
        player.tryJoiningGame();
        waitFor("the wait", () -> loading(player).startsWith("Nina sees you."));
        // Back clears the user's game field.
        player.onBackPressed();
        String user = "/users/" + ParseUser.getCurrentUser().getObjectId();
        // has("game") turns false once the field is removed from the user.
        waitFor("the game link removed", () -> !rest("GET", user, null).has("game"));
        // The server's afterSave takes the player off the list just after the user's change is stored.
        waitFor("the player off the list", () -> rest("GET", "/classes/Game/" + game, null).optJSONArray("playersJoined").length() == 0);
    }

    @Test
    public void isBetterLocationWeighsAgeAndAccuracy() {
        // Only isBetterLocation is used, so a bare activity is enough.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Location best = at(0, 50);
        // Any fix beats having none.
        assertTrue(player.isBetterLocation(at(0, 80), null));
        // Three minutes newer wins even at 500 m accuracy, while three minutes older loses even at
        // 5 m. Age alone decides at that gap.
        assertTrue(player.isBetterLocation(at(3 * 60000, 500), best));
        assertFalse(player.isBetterLocation(at(-3 * 60000, 5), best));
        // One minute older still wins when it is more accurate, 20 m against 50 m.
        assertTrue(player.isBetterLocation(at(-60000, 20), best));
        // One second newer wins at equal accuracy and loses at 60 m. One second older loses at
        // equal accuracy.
        assertTrue(player.isBetterLocation(at(1000, 50), best));
        assertFalse(player.isBetterLocation(at(1000, 60), best));
        assertFalse(player.isBetterLocation(at(-1000, 50), best));
    }

    /**
     * Every fix shares a base time of 1,000,000,000 ms, so only the offset and the accuracy differ
     * between them.
     */
    private static Location at(long millisLater, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(1_000_000_000L + millisLater);
        location.setAccuracy(accuracy);
        return location;
    }
}
