/*
 * Runs the narrator's side of an online game in stages. A fused-location fix comes first, then a
 * Game object saved to Parse with a random code, then a fetchGame poll every three seconds until
 * enough players have joined, and finally night and day sent through the sendCommand cloud
 * function. A non-null gameObject ends the location stage and a non-null runningGame ends the
 * waiting stage. The leaving flag makes every queued callback and delayed run do nothing.
 * GameNarratorPermissionsDispatcher, generated by the permissions library from the annotations,
 * runs the permission-annotated methods through its WithCheck calls once fine location is granted.
 */
package com.bririra.werewolfmafia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The narrator's game: publishes it at the narrator's location with a code, gathers the players,
 * starts it once all have joined, then switches night and day on the players' phones.
 */
@RuntimePermissions
public class GameNarrator extends AbstractActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Extra keys shared with the launching setup screen and with the Identities and NarratorScript
     * screens; GameRulesTest sends extras under the same strings.
     */
    private static final String GAME = "com.cyanided.wwmafia.GAME";
    private static final String SCENARIO = "com.cyanided.wwmafia.SCENARIO";

    // A fix this accurate publishes the game at once; after enough fixes the best one up to the
    // players' 500 m limit does.
    private static final float GOOD_ACCURACY = 100;
    private static final float USABLE_ACCURACY = 500;
    /**
     * Number of usable fixes after which the best one so far is published, even if none reached
     * GOOD_ACCURACY.
     */
    private static final int FIXES_BEFORE_SETTLING = 5;
    /**
     * Milliseconds between fetchGame polls, and between retries of a failed save.
     */
    private static final int POLL_INTERVAL = 3000;

    /**
     * The setup chosen on the previous screen; runningGame is built from it plus the joined
     * players and stays null until the game starts.
     */
    private Game proposedGame;
    private Game runningGame;
    /**
     * Set as soon as a save is attempted and cleared only if that save fails; while it is
     * non-null, location fixes and reconnects are ignored.
     */
    private ParseObject gameObject;
    /**
     * False at first, so the first toggle sends night.
     */
    private boolean night;
    /**
     * Set once, in leave(); save callbacks, poll results and delayed runs check it, so none of
     * them updates the finished screen or starts another request.
     */
    private boolean leaving;

    private TextView statusText;
    private TextView codeText;
    private TextView playersText;
    private TextView dayText;
    private TextView eventText;
    private LinearLayout gameControls;
    private Button nightButton;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Most accurate fix within USABLE_ACCURACY so far; fixes counts every fix that passed that
     * limit.
     */
    private Location bestLocation;
    private int fixes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_narrator);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        proposedGame = (Game) getIntent().getSerializableExtra(GAME);

        statusText = (TextView) findViewById(R.id.game_narrator_status);
        codeText = (TextView) findViewById(R.id.game_code_text);
        playersText = (TextView) findViewById(R.id.players_joined_text);
        dayText = (TextView) findViewById(R.id.day_text);
        eventText = (TextView) findViewById(R.id.random_event_text);
        gameControls = (LinearLayout) findViewById(R.id.game_controls);
        nightButton = (Button) findViewById(R.id.night_button);
        // The game buttons stay hidden until startGame shows them.
        gameControls.setVisibility(View.GONE);
        statusText.setText(R.string.finding_location);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Checks fine location and asks for it, with the rationale if one is due. Once it is
        // granted, turnLocationUpdatesOn runs; a refusal ends in showDeniedForLocation or
        // showNeverAskForLocation.
        GameNarratorPermissionsDispatcher.turnLocationUpdatesOnWithCheck(this);
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void turnLocationUpdatesOn() {
        // Nothing to do once a game has been published or a save is under way.
        if (gameObject == null) {
            // While disconnected, connecting is enough: onConnected then gets the first fix and
            // starts the updates.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            } else {
                getFirstLocation();
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Both go through the dispatcher, which runs each method only while fine location is held
        // and asks for it otherwise.
        GameNarratorPermissionsDispatcher.getFirstLocationWithCheck(this);
        GameNarratorPermissionsDispatcher.startLocationUpdatesWithCheck(this);
    }

    @SuppressWarnings("MissingPermission")
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void getFirstLocation() {
        if (hasLocationPermission()) {
            // The cached last fix goes through the same filter as live fixes, so an accurate
            // recent one publishes the game without waiting for a new fix.
            Location last = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (last != null) {
                onLocationChanged(last);
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void startLocationUpdates() {
        // Skipped when the cached fix from getFirstLocation, which always runs first, has already
        // published the game.
        if (gameObject == null && hasLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void stopLocationUpdates() {
        // Removing updates needs a connected client; leave() calls this even when the client never
        // connected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after publishing, or that are worse than 500 m, are dropped and do not
        // count toward FIXES_BEFORE_SETTLING.
        if (gameObject != null || location.getAccuracy() > USABLE_ACCURACY) {
            return;
        }
        // Example: fixes of 300, 250, 400, 180 and 220 m never reach 100 m, so the fifth fix
        // publishes the 180 m one. A single 80 m fix publishes at once.
        fixes++;
        if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
            bestLocation = location;
        }
        if (bestLocation.getAccuracy() <= GOOD_ACCURACY || fixes >= FIXES_BEFORE_SETTLING) {
            // Updates stop before publishing. publishGame sets gameObject before it returns, so
            // any fix that is already queued is dropped by the check above.
            stopLocationUpdates();
            publishGame();
        }
    }

    /**
     * Saves the Game with the fields the players' phones read, then waits for them.
     */
    private void publishGame() {
        final ParseObject game = new ParseObject("Game");
        // nextInt(9999) gives 0 to 9998, so codes run from 1 to 9999.
        final int code = new Random().nextInt(9999) + 1;
        game.put("narrator", ParseUser.getCurrentUser());
        game.put("location", new ParseGeoPoint(bestLocation.getLatitude(), bestLocation.getLongitude()));
        game.put("locationAccuracy", bestLocation.getAccuracy());
        game.put("code", code);
        // The role key string the players' phones read back; the tests split it on commas, one
        // role per player.
        game.put("roles", proposedGame.getKeyAsString());
        game.put("showOnDeath", proposedGame.getShowOnDeath());
        game.put("targetNoOfPlayers", proposedGame.getNumberOfPlayers());
        game.put("noOfWerewolves", proposedGame.getNumberOfWerewolves());
        game.put("scenario", proposedGame.getScenario().getPosition());
        // A single value from 0 to 999 stored once per game, so every phone that reads the game
        // sees the same number.
        game.put("randomNo", new Random().nextInt(1000));
        // pending stays true while the game is open for joining; startGame and leave() set it to
        // false. Only leave() sets abandoned.
        game.put("pending", true);
        game.put("abandoned", false);
        // Assigned before the save completes, so fixes and reconnects stop acting at once.
        gameObject = game;
        game.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // After leave(), the result is ignored; leave() may already have marked this
                // object abandoned.
                if (leaving) {
                    return;
                }
                if (e == null) {
                    codeText.setText(getString(R.string.game_code_label, code));
                    // Shows 0 of N joined before the first poll answers.
                    showPlayers(new ArrayList<ParseUser>());
                    waitForPlayers();
                } else {
                    Log.d("GameNarrator", "Could not publish the game: " + e);
                    statusText.setText("Your network signal isn't great...");
                    // Cleared so the delayed retry runs. The retry saves a new object at the same
                    // bestLocation, with a new code and random number.
                    gameObject = null;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry is skipped if leave() ran or if another path published in
                            // the meantime.
                            if (!leaving && gameObject == null) {
                                publishGame();
                            }
                        }
                    }, POLL_INTERVAL);
                }
            }
        });
    }

    private void waitForPlayers() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("objId", gameObject.getObjectId());
        ParseCloud.callFunctionInBackground("fetchGame", params, new FunctionCallback<ParseObject>() {
            public void done(ParseObject game, ParseException e) {
                // A non-null runningGame means the game has started, so a late answer must not
                // start it a second time.
                if (leaving || runningGame != null) {
                    return;
                }
                // An error or a null game falls through to the delayed retry below, so polling
                // goes on through network trouble.
                if (e == null && game != null) {
                    ArrayList<ParseUser> players = (ArrayList<ParseUser>) game.get("playersJoined");
                    // A game that nobody has joined can lack the playersJoined field.
                    if (players == null) {
                        players = new ArrayList<ParseUser>();
                    }
                    showPlayers(players);
                    // The test is >=, so more joiners than the target still start the game, and
                    // all of them are passed on.
                    if (players.size() >= proposedGame.getNumberOfPlayers()) {
                        startGame(players);
                        return;
                    }
                }
                // Only one poll is in flight at a time: the next is scheduled only after this one
                // answers.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!leaving) {
                            waitForPlayers();
                        }
                    }
                }, POLL_INTERVAL);
            }
        });
    }

    private void showPlayers(ArrayList<ParseUser> players) {
        // For example, "1 of 5 players have joined:" followed by one nickname per line.
        statusText.setText(getString(R.string.players_joined, players.size(), proposedGame.getNumberOfPlayers()));
        StringBuilder names = new StringBuilder();
        for (ParseUser player : players) {
            names.append(player.getString("nickname")).append('\n');
        }
        playersText.setText(names.toString());
    }

    /**
     * Everyone has joined: the Game is closed and the roles are read with the players sorted by
     * username, as every player's phone sorts them.
     */
    private void startGame(ArrayList<ParseUser> players) {
        // The close is saved in the background without waiting for the result.
        gameObject.put("pending", false);
        gameObject.saveInBackground();
        // The sort decides who gets which role: the n-th username in order gets the n-th role of
        // the key.
        Collections.sort(players, new Comparator<ParseUser>() {
            public int compare(ParseUser s1, ParseUser s2) {
                return s1.getUsername().compareTo(s2.getUsername());
            }
        });
        // Keeps the proposed key, counts and scenario, with the actual joined players.
        runningGame = new Game(proposedGame.getKeyAsString(), proposedGame.getShowOnDeath(), proposedGame.getNumberOfPlayers(),
                proposedGame.getNumberOfWerewolves(), players, proposedGame.getScenario());
        statusText.setText(R.string.all_joined);
        codeText.setVisibility(View.GONE);
        gameControls.setVisibility(View.VISIBLE);
    }

    /**
     * Button handler; runningGame exists once the controls that hold this button are visible.
     */
    public void showIdentities(View view) {
        Intent intent = new Intent(this, Identities.class);
        intent.putExtra(GAME, runningGame);
        startActivity(intent);
    }

    public void showScript(View view) {
        Intent intent = new Intent(this, NarratorScript.class);
        intent.putExtra(GAME, runningGame);
        // The scenario is also sent as an extra of its own, besides being inside the game.
        intent.putExtra(SCENARIO, runningGame.getScenario());
        startActivity(intent);
    }

    /**
     * Turns night on or off on every player's phone; each morning is a new day, with a new event
     * in a Mayhem, Chiefton or Plague game.
     */
    public void toggleNight(View view) {
        // The local state flips whatever the send's outcome; a failure only shows a toast.
        night = !night;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("gameId", gameObject.getObjectId());
        // After the flip, night is true when the previous state was day, so the first press sends
        // "night".
        params.put("command", night ? "night" : "day");
        ParseCloud.callFunctionInBackground("sendCommand", params, new FunctionCallback<Object>() {
            public void done(Object result, ParseException e) {
                if (e != null) {
                    Toast.makeText(GameNarrator.this, "Your network signal isn't great...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The button names the next command, so it reads Day while it is night.
        nightButton.setText(night ? R.string.day : R.string.night);
        // Only the switch to day moves the counter, so the first morning reads Day 1.
        if (!night) {
            runningGame.incrementDay();
            dayText.setText(runningGame.getDay());
            // Scenario position 0, the game without a scenario in the tests, leaves the event text
            // empty.
            if (runningGame.getScenario().getPosition() != 0) {
                // A new RandomEvent each morning draws a fresh event for that day.
                eventText.setText(new RandomEvent(runningGame.getScenario(), runningGame.getNumberOfPlayers(), runningGame).getRandomEventAsString());
            }
        }
    }

    private void leave() {
        // Set first, so callbacks or delayed runs already queued do nothing.
        leaving = true;
        stopLocationUpdates();
        // Before the start, the open game is marked abandoned and closed and the screen just
        // finishes. After the start, returnAfterGame goes back to the start screen, which can ask
        // for a rating.
        if (runningGame == null) {
            // Null when no save was attempted or the last one failed, so there is nothing to mark.
            if (gameObject != null) {
                gameObject.put("abandoned", true);
                gameObject.put("pending", false);
                gameObject.saveInBackground();
            }
            finish();
        } else {
            returnAfterGame();
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            leave();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fade transition also applies when the screen is left, matching the one set in
        // onCreate.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects only while the game is still looking for a location; after publishing, the
        // client is no longer needed.
        if (gameObject == null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("GameNarrator", "Connection failed: " + result.getErrorCode());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the generated dispatcher, which runs turnLocationUpdatesOn or one
        // of the refusal handlers below.
        GameNarratorPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForLocation(final PermissionRequest request) {
        // Allow repeats the permission request; Deny ends it as a refusal, which leads to
        // showDeniedForLocation.
        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_location_rationale)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        request.cancel();
                    }
                })
                .show();
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForLocation() {
        // The screen stays here with no game published.
        statusText.setText(R.string.permission_location_denied_narrator);
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void showNeverAskForLocation() {
        statusText.setText(R.string.permission_location_neverask_narrator);
    }
}
