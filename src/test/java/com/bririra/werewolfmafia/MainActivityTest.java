/*
 * Exercises the start screen against a Parse server through the inherited ServerTest helpers:
 * making and reusing the account, the version check, a server outage, a failed first login, the
 * two-tap decline, the rating prompt and the narrator's nickname step. The app's work runs on
 * background threads and posted tasks, so assertions poll with waitFor instead of checking right
 * after a tap. Several tests wait for server-side effects before returning so that those effects
 * do not land during the next test. Tests that change server state put it back in finally blocks,
 * even when an assertion fails.
 */
package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    @Test
    public void firstStartMakesTheAccountAndASecondStartReusesIt() throws Exception {
        MainActivity main = startToMenu().get();

        ParseUser user = ParseUser.getCurrentUser();
        // A first start signs up a generated account, and the installation record on the server
        // must point at that same user.
        assertEquals(25, user.getUsername().length());
        JSONObject installation = rest("GET", "/installations/" + ParseInstallation.getCurrentInstallation().getObjectId(), null);
        assertEquals(user.getObjectId(), installation.getJSONObject("user").getString("objectId"));
        for (int id : new int[] {R.id.button_narrator, R.id.button_player, R.id.rules_button, R.id.cards_button, R.id.faq_button}) {
            assertTrue(shown(main.findViewById(id)));
        }
        assertEquals("Narrator", ((Button) main.findViewById(R.id.button_narrator)).getText().toString());

        // A game left over from an earlier session is cleared by the next start.
        String gameId = rest("POST", "/classes/Game", new JSONObject().put("pending", true).put("targetNoOfPlayers", 5)).getString("objectId");
        user.put("game", ParseObject.createWithoutData("Game", gameId));
        user.save();
        startToMenu();
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // The link is cleared asynchronously, so the server record is polled rather than read
        // once.
        waitFor("the game link cleared", () -> !rest("GET", "/users/" + user.getObjectId(), null).has("game"));

        // An account deleted on the server is replaced at the next start.
        String deleted = user.getObjectId();
        rest("DELETE", "/users/" + deleted, null);
        startToMenu();
        String path = "/installations/" + ParseInstallation.getCurrentInstallation().getObjectId();
        // The new account is logged in and linked here, not during the next test.
        waitFor("a new account", () -> {
            // Both sides must agree: the installation's user on the server and the local current
            // user must be the same account, and it must not be the deleted one.
            String linked = rest("GET", path, null).optJSONObject("user").optString("objectId");
            ParseUser current = ParseUser.getCurrentUser();
            return !linked.equals(deleted) && current != null && linked.equals(current.getObjectId());
        });
        // Polls the Main log until exactly two "User logged in." entries exist, so the login
        // callback has finished before the test ends.
        waitFor("the link's callback", () -> ShadowLog.getLogsForTag("Main").stream().filter(log -> log.msg.equals("User logged in.")).count() == 2);
    }

    @Test
    public void versionDecidesBetweenUpdateAndMaintenance() throws Exception {
        // version sets the value that the app checks at start. Here 1.5 leads to the update text
        // and 10030 to the maintenance text. The finally block restores 1.21 for the other tests.
        try {
            version(1.5);
            MainActivity main = tapThroughIntro();
            waitFor("the update text", () -> text(main, R.id.sync_notification).contains("major update"));
            Button getIt = main.findViewById(R.id.flexible_button);
            assertEquals("Get it", getIt.getText().toString());
            getIt.performClick();
            Intent store = shadowOf(main).getNextStartedActivity();
            // The first click opens the market URI. Robolectric records this intent even though no
            // activity resolves it, because activity checks are still off.
            assertEquals("market://details?id=com.bririra.werewolfmafia", store.getDataString());
            // A phone without a store opens the store's web page.
            shadowOf(main.getApplication()).checkActivities(true);
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bririra.werewolfmafia"));
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
            getIt.performClick();
            assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());

            version(10030);
            MainActivity down = tapThroughIntro();
            waitFor("the maintenance text", () -> text(down, R.id.sync_notification).contains("in around 30"));
            // The maintenance state keeps the menu buttons hidden.
            assertFalse(shown(down.findViewById(R.id.button_narrator)));
        } finally {
            version(1.21);
        }
    }

    @Test
    public void serverAwayThenBack() throws Exception {
        startToMenu();
        String account = ParseUser.getCurrentUser().getObjectId();
        // The Parse SDK's initial retry delay is set through a private static method, so
        // reflection lowers it to 50 ms to make reconnect attempts quick. The finally block
        // returns it to 1000 ms and restarts the server.
        Method retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        retryDelay.invoke(null, 50L);
        try {
            // With Parse stopped, the intro leads to the trying-to-connect text. After the
            // restart, the same activity must reach the menu on its own, without another tap.
            server("stop-parse");
            MainActivity main = tapThroughIntro();
            waitFor("trying to connect", () -> text(main, R.id.sync_notification).equals(main.getString(R.string.trying_to_connect)));
            server("start");
            waitFor("the menu", () -> shown(main.findViewById(R.id.button_narrator)));
            // A server that can't be reached is no reason to drop the account.
            assertEquals(account, ParseUser.getCurrentUser().getObjectId());
        } finally {
            retryDelay.invoke(null, 1000L);
            server("start");
        }
    }

    @Test
    public void firstStartTriesAgainWhenTheNewAccountCannotLogIn() throws Exception {
        // Not yet visible: making it visible runs the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        // Task by task up to the sign-up's callback, which looks the new account up; the login
        // waits for the lookup's callback, the next task.
        long deadline = System.currentTimeMillis() + 30000;
        // Runs one main-looper task per pass until the sign-up callback logs its line, checking a
        // 30-second deadline on each pass. The 10 ms sleep gives the background Parse threads time
        // to post their results.
        while (ShadowLog.getLogsForTag("Main").stream().noneMatch(log -> log.msg.equals("User generated."))) {
            assertTrue("timed out waiting for the sign-up", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        String made = ParseUser.getCurrentUser().getObjectId();
        Thread.sleep(1500);
        rest("DELETE", "/users/" + made, null); // so the login that follows fails
        // Making the activity visible lets the looper run the pending lookup and the login against
        // the deleted account. toMenu must still reach the menu, and the final check requires that
        // a different account was made.
        toMenu(controller.visible());
        assertNotEquals(made, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void declineNeedsASecondTap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = main.findViewById(R.id.flexible_button);
        button.setText("I Decline"); // one of the words drawn for users with a nickname
        // The first tap only arms the decline: the label turns to "I Accept" and the phone
        // vibrates for 450 ms. The second tap goes on to syncing.
        button.performClick();
        assertEquals("I Accept", button.getText().toString());
        assertEquals(450, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());
        button.performClick();
        assertTrue(shown(main.findViewById(R.id.sync_notification)));
        // The new account is made and logged in here, not during the next test.
        waitFor("the menu", () -> shown(main.findViewById(R.id.button_narrator)));
    }

    @Test
    public void rateExtraAsksForARating() throws Exception {
        ActivityController<MainActivity> controller = startToMenu();
        // newIntent hands the RATE extra to the running activity, which is how a return from a
        // game reaches it.
        controller.newIntent(new Intent(controller.get(), MainActivity.class).putExtra("com.cyanided.wwmafia.RATE", true));

        AlertDialog enjoying = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Werewolf Mafia?", shadowOf(enjoying).getMessage().toString());
        // Accepting the first dialog leads to a second one, and accepting that opens the store and
        // marks the installation as rated on the server. idle runs the posted work after each
        // click so that the next dialog or intent exists.
        enjoying.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.bririra.werewolfmafia", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        String installation = "/installations/" + ParseInstallation.getCurrentInstallation().getObjectId();
        waitFor("userRated on the server", () -> rest("GET", installation, null).optBoolean("userRated"));
    }

    @Test
    public void narratorWithoutNicknameNamesThemselvesFirst() {
        MainActivity main = startToMenu().get();
        // Without a nickname, Narrator first opens PlayerActivity titled Narrator. An empty name
        // is refused with an error, and "ada" is accepted, leading on to NarratorActivity and
        // saved on the server as "Ada".
        main.findViewById(R.id.button_narrator).performClick();
        Intent nickname = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), nickname.getComponent().getClassName());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, nickname).setup().get();
        assertEquals("Narrator", player.getTitle().toString());
        player.findViewById(R.id.player_start).performClick();
        assertEquals("Please enter a name.", text(player, R.id.error_player));
        ((EditText) player.findViewById(R.id.nickname)).setText("ada");
        player.findViewById(R.id.player_start).performClick();
        assertEquals(NarratorActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        String user = "/users/" + ParseUser.getCurrentUser().getObjectId();
        waitFor("the nickname on the server", () -> "Ada".equals(rest("GET", user, null).optString("nickname")));
    }

    /**
     * Builds a fresh MainActivity and waits for its flexible button to be shown, because the
     * button appears only after the asynchronous start work. The activity is returned so that
     * callers can poll its sync text.
     */
    private static MainActivity tapThroughIntro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = main.findViewById(R.id.flexible_button);
        waitFor("the worded button", () -> shown(button));
        button.performClick();
        return main;
    }
}
