/*
 * Shows one player's name and role, taken from the Game by index, and reacts to night and day
 * commands that reach it as new intents. A night command replaces any running NightSoundPlayer
 * with a fresh one and shows the sky. A day command stops that player's sound and hides the sky.
 * The receiver is told setActive(true) in onCreate and setActive(false) in onDestroy. Back and Up
 * both leave through returnAfterGame.
 */
package com.bririra.werewolfmafia;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The player's card during a game. The narrator's night and day commands arrive through
 * MyPushBroadcastReceiver while the card is up: night plays the night sounds under the night sky,
 * day stops them with a wake-up sound.
 */
public class GamePlayer extends AbstractActivity {
    /**
     * Keys of the extras that the launching screen fills.
     */
    private static final String GAME_ID = "com.cyanided.wwmafia.GAME_ID";
    private static final String PLAYER_NUMBER = "com.cyanided.wwmafia.PLAYER_NUMBER";
    private static final String RANDOM_NUMBER = "com.cyanided.wwmafia.RANDOM_NUMBER";
    private static final String PLAYER_GAME = "com.cyanided.wwmafia.PLAYER_GAME";

    private Game game;
    private int playerNo;
    private int randomNo;
    private NightSoundPlayer nightSoundPlayer;
    private SkyView sky;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_player);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        Bundle extras = getIntent().getExtras();
        game = (Game) extras.getSerializable(PLAYER_GAME);
        // Index into the player list and the role key; Bundle.getInt gives 0 when the extra is
        // missing.
        playerNo = extras.getInt(PLAYER_NUMBER);
        // Passed on to each NightSoundPlayer.
        randomNo = extras.getInt(RANDOM_NUMBER);

        ((TextView) findViewById(R.id.player_name)).setText(game.getNameOfPlayer(playerNo));
        ((TextView) findViewById(R.id.player_role)).setText(game.getKey().getRoleOfPlayer(playerNo));
        sky = (SkyView) findViewById(R.id.night_sky);
        sky.setVisibility(View.GONE);
        MyPushBroadcastReceiver.setActive(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String command = intent.getStringExtra("command");
        if ("night".equals(command)) {
            // Kills the previous player first, so a repeated night command does not leave the
            // earlier sounds playing.
            if (nightSoundPlayer != null) {
                nightSoundPlayer.kill();
            }
            nightSoundPlayer = new NightSoundPlayer(this, game, playerNo, game.getNumberOfPlayers(), randomNo);
            nightSoundPlayer.startSound();
            sky.setVisibility(View.VISIBLE);
        } else if ("day".equals(command) && nightSoundPlayer != null) {
            nightSoundPlayer.stopSound();
            sky.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        returnAfterGame();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnAfterGame();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onDestroy() {
        // Undoes the setActive(true) from onCreate and kills any night sounds still running as the
        // card closes.
        MyPushBroadcastReceiver.setActive(false);
        if (nightSoundPlayer != null) {
            nightSoundPlayer.kill();
        }
        super.onDestroy();
    }
}
