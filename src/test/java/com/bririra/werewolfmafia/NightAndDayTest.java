/*
 * Checks how a player's phone reacts to the narrator's Parse pushes. A broadcast reaches
 * MyPushBroadcastReceiver, which opens GamePlayer with a command extra, and night or day commands
 * switch the card's sky and its sounds. Before each test, ShadowMediaPlayer gives every source a
 * fixed 500 ms duration and records each created player, so playing() can match resource names
 * against sound families. Leaving a game and the one-time rating prompt, Weather's sound choice
 * and Person's yawn, snore and snort timing are also tested. The receiver's active flag is turned
 * off after each test.
 */
package com.bririra.werewolfmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The narrator's commands on a player's phone: the push, the card screen and its night sounds. */
@RunWith(RobolectricTestRunner.class)
public class NightAndDayTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> created = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void mediaDevice() {
        // MediaInfo gives every source a duration of 500 ms and no preparation delay, so sounds
        // finish as soon as the looper advances past them.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));
    }

    @After
    public void receiverOff() {
        MyPushBroadcastReceiver.setActive(false);
    }

    private Intent card(int playerNo, int randomNo) {
        // The start intent for a card: a five-player game built by GameRulesTest.game, the phone's
        // player number, a random number and a game id.
        return new Intent(app, GamePlayer.class)
                .putExtra("com.cyanided.wwmafia.PLAYER_GAME", GameRulesTest.game("Werewolf,Seer,Villager,Villager,Villager", 1, 0))
                .putExtra("com.cyanided.wwmafia.PLAYER_NUMBER", playerNo)
                .putExtra("com.cyanided.wwmafia.RANDOM_NUMBER", randomNo)
                .putExtra("com.cyanided.wwmafia.GAME_ID", "game");
    }

    /** A Parse push as it reaches the app: what the receiver opens, or null. */
    private Intent push(String data) {
        // Built the way a Parse push reaches the app; a push without data carries an empty channel
        // instead. idle lets the receiver run, and the result is the next activity it started, or
        // null when it opened none.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
        if (data != null) {
            push.putExtra("com.parse.Data", data);
        } else {
            push.putExtra("com.parse.Channel", "");
        }
        app.sendBroadcast(push);
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Collects the started players whose resource name is a family followed only by digits. For
     * example, "wind2" and a bare "wind" match the family "wind", while "windy" does not.
     */
    private Set<String> playing(String... families) {
        Set<String> names = new HashSet<String>();
        for (ShadowMediaPlayer player : created) {
            String name = app.getResources().getResourceEntryName(player.getSourceResId());
            for (String family : families) {
                if (name.matches(family + "\\d*") && player.getState() == ShadowMediaPlayer.State.STARTED) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    private static final String[] NIGHT = {"rain", "wind", "snore", "gotosleep", "atmosphere"};

    @Test
    public void pushedNightAndDayReachTheCardWhileItIsUp() {
        ActivityController<GamePlayer> controller = Robolectric.buildActivity(GamePlayer.class, card(1, 0)).setup();
        GamePlayer player = controller.get();
        boolean heardNight = false;
        boolean heardMorning = false;
        // The sounds are drawn at random, so up to 30 night-and-day rounds run until both a night
        // sound and the wake-up sound have been heard. Every round still requires day to silence
        // the night sounds and this phone never to crow.
        for (int night = 0; night < 30 && !(heardNight && heardMorning); night++) {
            created.clear();
            Intent open = push("{\"command\":\"night\"}");
            assertEquals(GamePlayer.class.getName(), open.getComponent().getClassName());
            assertEquals("night", open.getStringExtra("command"));
            controller.newIntent(open);
            assertTrue(shown(player.findViewById(R.id.night_sky)));
            heardNight |= !playing(NIGHT).isEmpty();

            controller.newIntent(push("{\"command\":\"day\"}"));
            assertFalse(shown(player.findViewById(R.id.night_sky)));
            assertEquals(new HashSet<String>(), playing(NIGHT));
            heardMorning |= !playing("wakeup").isEmpty();
            assertEquals(new HashSet<String>(), playing("rooster"));
        }
        assertTrue(heardNight && heardMorning);

        // After the card is destroyed, a night push opens nothing.
        controller.pause().stop().destroy();
        assertNull(push("{\"command\":\"night\"}"));
    }

    @Test
    public void thePhoneThatRandomNoPicksCrowsAtMorning() {
        // 17 % (5 players * 3) picks player 2.
        ActivityController<GamePlayer> controller = Robolectric.buildActivity(GamePlayer.class, card(2, 17)).setup();
        controller.newIntent(push("{\"command\":\"night\"}"));
        controller.newIntent(push("{\"command\":\"day\"}"));
        // On the chosen phone the morning brings exactly one rooster and no wake-up sound.
        assertEquals(1, playing("rooster").size());
        assertEquals(new HashSet<String>(), playing("wakeup"));
    }

    @Test
    public void pushWithoutDataOrCommandOpensTheCardWithAnEmptyCommand() {
        // With the receiver active, a push without data and a push whose data lacks a command both
        // open the card with an empty command.
        MyPushBroadcastReceiver.setActive(true);
        assertEquals("", push(null).getStringExtra("command"));
        assertEquals("", push("{\"other\":1}").getStringExtra("command"));
    }

    @Test
    public void leavingAStartedGameAsksForARatingOnce() throws Exception {
        // Backing out of a started game returns to the menu with the RATE extra, and accepting the
        // prompt marks the local installation as rated. ShadowAlertDialog.reset clears the last
        // dialog, so the null check after the second game sees only a new prompt, and none
        // appears.
        ActivityController<MainActivity> main = startToMenu();
        GamePlayer first = Robolectric.buildActivity(GamePlayer.class, card(1, 0)).setup().get();
        first.onBackPressed();
        Intent back = started(first, MainActivity.class);
        assertTrue(back.getBooleanExtra("com.cyanided.wwmafia.RATE", false));
        main.newIntent(back);
        AlertDialog enjoying = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying Werewolf Mafia?", shadowOf(enjoying).getMessage().toString());
        enjoying.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ParseInstallation.getCurrentInstallation().getBoolean("userRated"));

        ShadowAlertDialog.reset();
        GamePlayer second = Robolectric.buildActivity(GamePlayer.class, card(1, 0)).setup().get();
        second.onBackPressed();
        main.newIntent(started(second, MainActivity.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void weatherPicksAmongTheRainAndWindSounds() {
        // Three thousand draws give every sound of the given kind a chance to appear. rain6 alone
        // plays at volume 0.8 and all the others at 1.0.
        for (int i = 0; i < 3000; i++) {
            new Weather(app, 2);
        }
        Set<String> sounds = new HashSet<String>();
        for (ShadowMediaPlayer player : created) {
            String name = app.getResources().getResourceEntryName(player.getSourceResId());
            sounds.add(name);
            assertEquals(name, name.equals("rain6") ? 0.8f : 1.0f, player.getLeftVolume(), 0);
        }
        assertEquals(new HashSet<String>(List.of("rain1", "rain2", "rain3", "rain4", "rain5", "rain6", "wind1", "wind2", "wind3", "wind4")), sounds);
    }

    @Test
    public void personYawnsThenSnoresUntilStopped() {
        Person person = null;
        ShadowMediaPlayer snore = null;
        // Up to 300 Persons are started until one plays a yawn and has a snore player. Each
        // rejected candidate is stopped so that its sounds do not mix into later checks.
        for (int i = 0; i < 300 && person == null; i++) {
            created.clear();
            Person candidate = new Person(app);
            candidate.startSound();
            snore = null;
            for (ShadowMediaPlayer player : created) {
                if (app.getResources().getResourceEntryName(player.getSourceResId()).startsWith("snore")) {
                    snore = player;
                }
            }
            // One who yawns, and not one of the silent ones (about one in 24) who never snore.
            if (!playing("gotosleep").isEmpty() && snore != null) {
                person = candidate;
            } else {
                candidate.stopSound();
            }
        }
        assertNotNull(person);
        // The snore waits prepared while the yawn plays. After 7 s of looper time the yawn has
        // ended and the snore has left the prepared state, and stopSound then releases it to END.
        assertEquals(ShadowMediaPlayer.State.PREPARED, snore.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(playing("gotosleep").isEmpty());
        assertFalse(snore.getState() == ShadowMediaPlayer.State.PREPARED);
        person.stopSound();
        assertEquals(ShadowMediaPlayer.State.END, snore.getState());
    }

    @Test
    public void personStoppedWithASnortQueuedStaysQuiet() throws Exception {
        // Person keeps its handler in a private static field, so reflection reads it. A pending
        // message with what 2 is the signal that the snort is queued.
        Field field = Person.class.getDeclaredField("handler");
        field.setAccessible(true);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Person person = null;
        for (int i = 0; i < 100 && person == null; i++) {
            Person candidate = new Person(app);
            candidate.startSound();
            Handler handler = (Handler) field.get(null);
            // Snores play out, task by task, until the last one has queued the snort.
            for (int task = 0; task < 1000 && !handler.hasMessages(2); task++) {
                looper.runOneTask();
            }
            if (handler.hasMessages(2)) {
                person = candidate;
            } else {
                candidate.stopSound();
            }
        }
        assertNotNull(person);
        // Stopping while that message is still waiting must keep it from creating any new player
        // during 30 s of looper time.
        person.stopSound();
        created.clear();
        looper.idleFor(Duration.ofSeconds(30));
        assertTrue(created.isEmpty());
    }
}
