package com.bririra.werewolfmafia;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseInstallation;

/**
 * Base of every screen of the app.
 */
public abstract class AbstractActivity extends Activity {
    private static final String RATE = "com.cyanided.wwmafia.RATE";

    /**
     * Leaves a game that was played back to the start screen, which asks for a rating unless this
     * installation has rated already.
     */
    protected void returnAfterGame() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(RATE, !ParseInstallation.getCurrentInstallation().getBoolean("userRated"));
        startActivity(intent);
        finish();
    }
}
