/*
 * Runs the player side of joining a game. It can also send a user who chose the narrator role on
 * to NarratorActivity. After the nickname is checked and saved, a player's device gets location
 * fixes from Google Play services and polls the "getOpenGames" cloud function with its best fix.
 * Nearby narrators' games are then joined automatically or offered in dialogs, and a typed numeric
 * code goes through "getGameWithCode" instead. joinGame stores the game on the Parse user, then
 * waitForPlayers polls "fetchGame" until the game is full, and startGame hands a Game and the
 * player's number to GamePlayer. The flags active, singleGameFound and gameActive are shared by
 * the delayed Handler callbacks and the location callbacks, and they decide whether each loop
 * keeps going.
 */
package com.bririra.werewolfmafia;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PlayerActivity extends AbstractActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Keys for the extras bundle sent to GamePlayer in startGame; the receiving screen has to read
     * the values with these same strings.
     */
    private static final String GAME_ID = "com.cyanided.wwmafia.GAME_ID";
    private static final String PLAYER_NUMBER = "com.cyanided.wwmafia.PLAYER_NUMBER";
    private static final String RANDOM_NUMBER = "com.cyanided.wwmafia.RANDOM_NUMBER";
    private static final String PLAYER_GAME = "com.cyanided.wwmafia.PLAYER_GAME";
    /**
     * Boolean extra read in onCreate, false when absent; it picks between the narrator and player
     * paths.
     */
    private static final String ISNARRATORPRESSED = "com.cyanided.wwmafia.ISNARRATORPRESSED";

    private static final int GAME_VALUE = 100;
    private static final int SCENARIO_VALUE = 200;

    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * 120000 ms, the recency window used by isBetterLocation.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * These three views are static because the static isLocationEnabled writes to them;
     * linkUIFields assigns them again on every onCreate.
     */
    private static TextView loadingText;
    private static TextView slowToJoinLabel;
    private static ProgressBar progress;
    /**
     * Game the player has joined or is joining; null while searching, and waitForPlayers stops
     * polling once it is null.
     */
    private ParseObject gameObject;
    private EditText nicknameField;
    private TextView nicknameLabel;
    private TextView errorLabel;
    private LinearLayout wolfHead;
    private LinearLayout playerSetupParent;
    private EditText gameCodeField;
    private TextView localPlayerInstructions;
    private ParseUser currentUser;
    private Button startButton;
    /**
     * Nickname read from the user in initialiseFields; startGame saves the typed name only when it
     * differs from this.
     */
    private String storedName;
    private boolean isNarrator;
    /**
     * True while searching or waiting should carry on; the delayed retries check it, and goingBack
     * clears it so that they stop.
     */
    private boolean active;
    private Game proposedGame;
    /**
     * Position of this user in the username-sorted playersJoined list, sent to GamePlayer.
     */
    int playerNo;

    /**
     * Incremented by both getAllOpenGames and onLocationChanged; getAllOpenGames gives up past 20,
     * and onLocationChanged uses it to relax its accuracy target.
     */
    private int timesCalled;
    /**
     * Counts only the getAllOpenGames passes; it widens the search radius and caps polling at 10.
     */
    private int timesServerCalled;
    private int randomNo;
    /**
     * Dialog state for showNextAlert: foundGameNo indexes pendingCloseGames, and foundGame ends
     * the dialog chain once joinGame commits.
     */
    private boolean foundGame;
    /**
     * Set once joinGame commits to a game; later joins, search results and code joins are ignored
     * until a failure clears it again.
     */
    private boolean singleGameFound;
    /**
     * Set when GamePlayer is launched; after that the location methods do nothing and the client
     * is disconnected in onStop.
     */
    private boolean gameActive;
    /**
     * Set when the player search starts; onStart and onResume act only after that.
     */
    private boolean actuallyCalled = false;
    private int foundGameNo;
    private Key proposedKey;

    /**
     * Number of fetchGame polls in the current wait; past 36 the wait reverts, which at 5 s a poll
     * is a little over three minutes.
     */
    private int waitForPlayersCount;
    private MediaPlayer dingPlayer;
    /**
     * Games inside the allowed radius from the latest getOpenGames reply, rebuilt on each reply
     * and walked by showNextAlert.
     */
    private ArrayList<ParseObject> pendingCloseGames;
    /**
     * Number of 3 s retries made because bestAccuracy was over 500 m; at 8 the bad-signal text is
     * shown, and past 8 the search stops.
     */
    private int locationErrorCount;
    boolean locationErrorDisplay;
    /**
     * Set when leaving for NarratorActivity, so that onStop disconnects the client and onResume
     * resets the screen on return.
     */
    private boolean justWentIntoGame = false;
    /**
     * Guards revert against being scheduled twice; waitForPlayers also stops polling while it is
     * set.
     */
    private boolean reverting = false;

    //Location things
    private static int UPDATE_INTERVAL = 10000;
    /**
     * Location request settings used by createLocationRequest: updates every 10 s, no faster than
     * every 5 s, and only after 10 m of movement.
     */
    private static int FATEST_INTERVAL = 5000;
    private static int DISPLACEMENT = 10;
    /**
     * Null until startGPS builds it; startGPSIfPermitted uses null to choose between building a
     * new client and reusing this one.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mLastLocation;
    /**
     * Accuracy radius in metres of bestLocation; 9999 means no usable fix yet, so getAllOpenGames
     * reads bestLocation only once this is 500 or lower.
     */
    private double bestAccuracy;
    private Location bestLocation;
    /**
     * When false, onConnected connects without requesting location updates; turnLocationUpdatesOff
     * clears it.
     */
    private boolean mRequestingLocationUpdates = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before linkUIFields looks up views, and isNarrator has to be
        // read before initialiseFields, which sets the button text and title from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        setupActionBar();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        isNarrator = getIntent().getBooleanExtra(ISNARRATORPRESSED, false);
        linkUIFields();
        initialiseFields();
        addNicknameListeners();
        addGameCodeListeners();

    }

    /**
     * Leaves the screen through onBackPressed after 3 s, which also clears the user's game; the
     * check of active happens only when the delay is scheduled, not when it fires.
     */
    private void timeOut()  {
        if (active) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    onBackPressed();
                }
            }, 1000*3);
        }
    }

    private void linkUIFields() {
        startButton = (Button) findViewById(R.id.player_start);
        nicknameLabel = (TextView) findViewById(R.id.nickname_label);
        nicknameField = (EditText) findViewById(R.id.nickname);
        errorLabel = (TextView) findViewById(R.id.error_player);
        progress = (ProgressBar) findViewById(R.id.spinner_player);
        loadingText = (TextView) findViewById(R.id.loading_text);
        wolfHead = (LinearLayout) findViewById(R.id.wolf_head_player);
        playerSetupParent = (LinearLayout) findViewById(R.id.player_initial_linear_layout);
        gameCodeField = (EditText) findViewById(R.id.game_code);
        slowToJoinLabel = (TextView) findViewById(R.id.slow_to_join_label);
        localPlayerInstructions = (TextView) findViewById(R.id.local_player_instructions);
    }

    /**
     * Puts the screen back to nickname entry and resets the search counters and flags; revert and
     * onResume reuse it to start over. bestLocation is kept, but bestAccuracy goes back to 9999,
     * so a new search waits for a fresh fix of 500 m or better.
     */
    private void initialiseFields() {
        currentUser = ParseUser.getCurrentUser();
        gameObject = null;
        locationErrorCount=0;
        locationErrorDisplay=false;
        timesCalled=0;
        timesServerCalled=0;
        waitForPlayersCount=0;
        singleGameFound=false;
        bestAccuracy=9999;
        active=false;
        gameActive=false;
        actuallyCalled=false;
        justWentIntoGame = false;
        reverting = false;

        localPlayerInstructions.setText(R.string.local_player_instructions);
        errorLabel.setVisibility(View.GONE);
        // getString gives null when the user has no nickname, which the null check below covers.
        if (currentUser != null)
            storedName = currentUser.getString("nickname");
        else
            storedName = "";
        if (storedName != null && !storedName.isEmpty())
            nicknameField.setText(storedName);


        nicknameField.setVisibility(View.VISIBLE);
        nicknameLabel.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        wolfHead.setVisibility(View.GONE);
        gameCodeField.setVisibility(View.GONE);
        slowToJoinLabel.setVisibility(View.GONE);
        slowToJoinLabel.setText("");
        localPlayerInstructions.setVisibility(View.GONE);

        // Number-only keyboard for the code; tryJoiningGame still parses the text defensively.
        gameCodeField.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (!isNarrator) {
            Log.d("PlayerActivity", "Not the narrator");
            startButton.setText("Give me a card, Narrator.");
            setTitle("Player");
        } else {
            Log.d("PlayerActivity", "Is the narrator");
            startButton.setText("Continue");
            setTitle("Narrator");
        }
    }

    private void addNicknameListeners() {
        // Losing focus hides the keyboard, and hideKeyboard then checks the name.
        nicknameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        nicknameField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clears focus, which fires the focus listener above; returning false keeps
                // the default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    nicknameField.setCursorVisible(false);
                    nicknameField.clearFocus();
                    Log.d("PlayerActivity", "Requesting focus");
                }
                return false;
            }
        });
    }

    private void addGameCodeListeners() {
        // Losing focus is the trigger for a code join, so any way of leaving the field sends the
        // code.
        gameCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideGameCodeKeyboard(v);
                    tryJoiningGame();
                    gameCodeField.setCursorVisible(false);
                } else {
                    gameCodeField.setCursorVisible(true);
                }
            }
        });
        gameCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clears focus and so leads to tryJoiningGame through the focus listener.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    gameCodeField.setCursorVisible(false);
                    gameCodeField.clearFocus();
                    Log.d("PlayerActivity", "Requesting focus");
                }
                return false;
            }
        });
    }

    /**
     * Shows the same errors as startGame (empty name, or more than 15 characters) but only sets
     * the label; it blocks nothing.
     */
    public void validateInput() {
        String newName = nicknameField.getText().toString();
        if (newName == null || newName.isEmpty()) {
            errorLabel.setText("Please enter a name.");
            errorLabel.setVisibility(View.VISIBLE);
        } else if (newName.length() > 15) {
            errorLabel.setText("Please make your name a wee bit shorter.");
            errorLabel.setVisibility(View.VISIBLE);
        } else
            errorLabel.setVisibility(View.GONE);
    }

    /**
     * Sends a typed game code to the "getGameWithCode" cloud function and joins the returned game
     * unless one is already joined. An empty field does nothing, and a server error leaves the
     * "Trying to join game" text in place.
     */
    public void tryJoiningGame() {
        final String codeAsString = gameCodeField.getText().toString();

        Log.d("PlayerActivity", "Trying to joing game 1");
        if (codeAsString != null && !codeAsString.equals("")) {
            Log.d("PlayerActivity", "Trying to joing game 2");
            int parsedCode;
            try {
                // Text that is not a number gives 0, which the range check below rejects. "0042"
                // parses to 42 and is sent, while the label still shows "0042".
                parsedCode = Integer.parseInt(codeAsString);
            } catch (NumberFormatException e) {
                parsedCode = 0;
            }
            final int gameCode = parsedCode;
            // Only codes 1 to 9999 are sent to the server. Any other number, or one too long to
            // read, just shows the invalid-code text.
            if (gameCode > 0 && gameCode < 10000) {
                Log.d("PlayerActivity", "Trying to joing game 3");
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("code", gameCode);
                String text = "Trying to join game " + codeAsString;
                slowToJoinLabel.setText(text);

                ParseCloud.callFunctionInBackground("getGameWithCode", params, new FunctionCallback<ParseObject>() {
                    public void done(ParseObject game, ParseException e) {
                        if (e == null) {
                            Log.d("PlayerActivity", "Trying to joing game 4");
                            if (game != null) {
                                // A game has already been joined, so this reply only changes the
                                // label and joins nothing.
                                if (singleGameFound) {
                                    Log.d("PlayerActivity", "Trying to joing game 5a");
                                    String text = "Joined game " + codeAsString + " automatically";
                                    slowToJoinLabel.setText(text);
                                    slowToJoinLabel.setVisibility(View.VISIBLE);
                                } else {
                                    Log.d("PlayerActivity", "Trying to joing game 5b");
                                    String text = "Joining game " + codeAsString;
                                    slowToJoinLabel.setText(text);
                                    slowToJoinLabel.setVisibility(View.VISIBLE);
                                    // joinGame ignores any game unless active is set, and active
                                    // is not set when the location search never started (for
                                    // example with location off).
                                    active = true;
                                    joinGame(game);
                                }
                            } else {
                                Log.d("PlayerActivity", "Trying to joing game 5c");
                                slowToJoinLabel.setText(R.string.invalid_game_code);
                                slowToJoinLabel.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
            else
                slowToJoinLabel.setText(R.string.invalid_game_code);
        }
    }

    /**
     * Checks the nickname, saves it, and then either starts the player search or opens
     * NarratorActivity; it takes the clicked view.
     */
    public void startGame(View view) {
        String newName = nicknameField.getText().toString();
        if (newName == null || newName.isEmpty()) {
            errorLabel.setText("Please enter a name.");
            errorLabel.setVisibility(View.VISIBLE);
        } else if (newName.length() > 15) {
            errorLabel.setText("Please make your name a wee bit shorter.");
            errorLabel.setVisibility(View.VISIBLE);
        } else {
            errorLabel.setVisibility(View.GONE);

            // Upper-cases only the first character; "sam" becomes "Sam". The name is saved, with
            // saveEventually, only when there is a logged-in user and it differs from the stored one.
            String capitalisedName = newName.substring(0, 1).toUpperCase() + newName.substring(1);

            if (currentUser != null && !capitalisedName.equals(storedName)) {
                currentUser.put("nickname", capitalisedName);
                currentUser.saveEventually();
            }

            if (!isNarrator) {
                nicknameLabel.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                errorLabel.setVisibility(View.GONE);
                nicknameField.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                wolfHead.setVisibility(View.VISIBLE);
                localPlayerInstructions.setVisibility(View.VISIBLE);
                gameCodeField.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);

                // From here onStart reconnects the client on return from the background.
                actuallyCalled=true;
                loadingText.setText("Searching for your Narrator");
                // singleGameFound is tested first, so the check and its label change are skipped
                // once a game is joined. isLocationEnabled itself writes a warning when it returns
                // false, which the gps_off_text below then replaces.
                if (!singleGameFound && isLocationEnabled(this)) {
                    if (checkPlayServices()) {
                        slowToJoinLabel.setVisibility(View.VISIBLE);
                        Log.d("PlayerActivity", "Built");
                        // Calls startGPSIfPermitted if fine location is already granted; otherwise
                        // it asks, showing showRationaleForLocation first when the platform says
                        // to.
                        PlayerActivityPermissionsDispatcher.startGPSIfPermittedWithCheck(this);
                    } else {
                        Log.d("PlayerActivity", "Not built");
                        loadingText.setText(R.string.gps_off_text);
                        slowToJoinLabel.setVisibility(View.GONE);
                    }
                } else if (!singleGameFound) {
                    loadingText.setText(R.string.gps_off_text);
                    slowToJoinLabel.setVisibility(View.GONE);
                }
            } else {
                // Clearing active stops any player-search callbacks still pending, and
                // justWentIntoGame makes onStop disconnect and onResume reset on return.
                Intent intent = new Intent(this, NarratorActivity.class);
                active=false;
                justWentIntoGame=true;
                startActivity(intent);
            }
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void startGPSIfPermitted() {
        // A client left from an earlier attempt is reused: updates are turned back on and a poll
        // starts at once. Otherwise startGPS builds and connects a client, and onConnected starts
        // the poll.
        if (mGoogleApiClient != null) {
            active = true;
            turnLocationUpdatesOn();

            getAllOpenGames();
        } else {
            startGPS();
        }
    }

    /**
     * Returns true only when both the GPS and network providers are on; a provider check that
     * throws counts as off. On false it also writes the struggling message and hides the spinner.
     */
    private static boolean isLocationEnabled(Context c){
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        boolean result;
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled || !network_enabled) {
            // notify user
            loadingText.setText(R.string.gps_struggling_player);
            progress.setVisibility(View.INVISIBLE);
            slowToJoinLabel.setVisibility(View.GONE);
            result=false;
        } else
            result=true;
        return result;
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void getAllOpenGames() {
        if (!active) {
            turnLocationUpdatesOff();
        } else {
            timesCalled++;
            timesServerCalled++;
            if (!singleGameFound) {
                // Gives up without rescheduling. With accuracy never better than 500 m, the count
                // rises on 9 retries 3 s apart (at 8 the warning appears), so this branch is hit
                // about 27 s in.
                if (locationErrorCount>8) {
                    loadingText.setText(R.string.gps_struggling_player);
                    progress.setVisibility(View.INVISIBLE);
                    slowToJoinLabel.setVisibility(View.GONE);
                } else if (bestAccuracy > 500) {
                    Log.d("GameNarrator", "Accuracy not good enough.");
                    locationErrorCount++;
                    if (locationErrorCount>=8)
                        locationErrorDisplay=true;
                    if (locationErrorDisplay)
                        displayBadSignal(false);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAllOpenGames();
                        }
                    }, 3000);
                } else {
                Log.d("PlayerActivity", timesCalled + " " + bestAccuracy + " " + bestLocation);
                final ParseGeoPoint pfBestLocation = new ParseGeoPoint(bestLocation.getLatitude(),
                        bestLocation.getLongitude());

                Log.d("PlayerActivity", "About to get the games: " + timesCalled);

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("location", pfBestLocation);
                Log.d("PlayerActivity", "Waiting pre-header " + timesCalled);

                ParseCloud.callFunctionInBackground("getOpenGames", params, new FunctionCallback<ArrayList<ParseObject>>() {
                    public void done(ArrayList<ParseObject> games, ParseException e) {
                        if (e == null) {
                            Log.d("PlayerActivity", "Waiting header " + timesCalled);
                            int numberOfGamesFound = 0;
                            // Distances are in metres. The sentinels 9999 and 10000 let the first
                            // close game become the shortest and push the old value into the
                            // next-shortest slot.
                            double distanceToNarrator, shortestDistanceToNarrator = 9999, nextShortestDistanceToNarrator=10000;
                            int indexOfShortestDistance = 0;
                            pendingCloseGames = new ArrayList<ParseObject>();
                            // The search stops when the third or later server pass finds no games
                            // at all, or after more than 20 counted calls (location updates count
                            // too), or after more than 10 server passes.
                            if ((games.size() == 0 && timesServerCalled >= 3) || timesCalled > 20 || timesServerCalled > 10) {
                                turnLocationUpdatesOff();
                                if (!singleGameFound)
                                    loadingText.setText(R.string.gps_struggling_player);
                                progress.setVisibility(View.INVISIBLE);
                                slowToJoinLabel.setVisibility(View.GONE);
                                Log.d("PlayerActivity", "No games found");
                            } else {
                                for (int i = 0; i < games.size(); i++) {
                                    Log.d("PlayerActivity", "i = " + i);
                                    final ParseObject game = games.get(i);
                                    // distanceInKilometersTo gives kilometres, so multiplying by
                                    // 1000 gives metres.
                                    distanceToNarrator = pfBestLocation.distanceInKilometersTo(game.getParseGeoPoint("location")) * 1000;
                                    double narratorAccuracy = game.getDouble("locationAccuracy");
                                    // The allowed radius grows with each server call, capped at 800 m
                                    if (distanceToNarrator + narratorAccuracy + bestAccuracy <= Math.min(800, 300 + (timesServerCalled - 1) * 100)) {
                                        numberOfGamesFound++;
                                        pendingCloseGames.add(game);
                                        // A game at the same distance as the current shortest
                                        // fails this test and can only update the next-shortest
                                        // value.
                                        if (distanceToNarrator < shortestDistanceToNarrator) {
                                            nextShortestDistanceToNarrator = shortestDistanceToNarrator;
                                            shortestDistanceToNarrator = distanceToNarrator;
                                            indexOfShortestDistance = i;
                                        } else if (distanceToNarrator < nextShortestDistanceToNarrator) {
                                            nextShortestDistanceToNarrator = distanceToNarrator;
                                        }
                                    }
                                }

                                // No game close enough: search again in 5 s with a possibly better
                                // fix and a wider radius.
                                if (numberOfGamesFound == 0) {
                                    Log.d("PlayerActivity", "No games found");
                                    if (locationErrorDisplay)
                                        displayBadSignal(false);
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getAllOpenGames();
                                        }
                                    }, 1000 * 5);
                                } else if (numberOfGamesFound == 1) {
                                    Log.d("PlayerActivity", "One game found");
                                    joinGame(pendingCloseGames.get(0));
                                } else {
                                    Log.d("PlayerActivity", "Many games found");
                                    if (!singleGameFound) {
                                        // Clear winner rule: the closest game is under 50 m and
                                        // every other candidate is beyond 200 m.
                                        // indexOfShortestDistance indexes the full reply, which is
                                        // why games is used here rather than pendingCloseGames.
                                        if (shortestDistanceToNarrator < 50 && nextShortestDistanceToNarrator > 200) {
                                            joinGame(games.get(indexOfShortestDistance));
                                        } else {
                                            // Otherwise the user is asked about each candidate in
                                            // turn, starting from the first.
                                            foundGame = false;
                                            foundGameNo = 0;
                                            showNextAlert();
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d("PlayerActivity", "Error getting games.");
                            Log.d("Error", e.toString());
                            // A server error shows the network message and leaves the screen 3 s
                            // later through timeOut.
                            displayBadSignal(true);
                            timeOut();
                        }
                    }
                });
            }
            }
        }
    }

    /**
     * After 5 s, if still active, stops location updates and returns to nickname entry; reverting
     * blocks a second schedule while this one is pending.
     */
    private void revert()  {
        if (!reverting) {
            reverting=true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (active) {
                        reverting = false;
                        turnLocationUpdatesOff();
                        initialiseFields();
                    }
                }
            }, 1000*5);
        }
    }

    /**
     * Offers one candidate game at a time in a dialog titled with the narrator's nickname, or
     * "<Unknown>" when there is none.
     */
    private void showNextAlert() {
        if (active) {
            // Asks about each pending game in turn, until a game is joined. "No" moves to the next
            // one. When the list is used up, a new search starts after 1 s.
            if (foundGameNo < pendingCloseGames.size() && !foundGame) {
                ParseObject currentGame = pendingCloseGames.get(foundGameNo);
                String nickname = currentGame.getParseUser("narrator").getString("nickname");
                if (nickname == null || nickname.isEmpty())
                    nickname = "<Unknown>";
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                builder.setTitle(nickname)
                        .setMessage("Is this your narrator?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // foundGameNo still points at the game shown in this dialog,
                                // because only the No button moves it on.
                                joinGame(pendingCloseGames.get(foundGameNo));
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                foundGameNo++;
                                showNextAlert();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                // All candidates were declined, or a game was joined: poll again after 1 s.
                // getAllOpenGames does nothing more once singleGameFound is set.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getAllOpenGames();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Picks the message: network failure after repeated location trouble suggests no signal at
     * all; network failure alone is a network warning; anything else is the GPS-struggling text.
     */
    private void displayBadSignal(boolean networkFail) {
        if (networkFail && locationErrorDisplay)
            loadingText.setText("Can't get a GPS or network signal. Are you underground?");
        else if (networkFail)
            loadingText.setText("Your network signal isn't great...");
        else
            loadingText.setText(R.string.gps_struggling_player);
    }

    /**
     * Commits to one game: stops location updates, blocks other joins with singleGameFound, and
     * saves the game and isNarrator=false on the user. Success plays the ding 3 s later and starts
     * waiting. A "too many players" error (any letter case) resumes the search, and any other
     * error retries this same game straight away for as long as active stays true.
     */
    private void joinGame(ParseObject game) {

        if (!singleGameFound) {
            turnLocationUpdatesOff();
            if (active) {
                gameObject = game;
                foundGame = true;
                singleGameFound = true;

                progress.setVisibility(View.VISIBLE);
                gameCodeField.setVisibility(View.GONE);
                slowToJoinLabel.setVisibility(View.GONE);
                localPlayerInstructions.setVisibility(View.GONE);

                // Kept final so that the save callback can retry with the same game.
                final ParseObject gameToJoinAgain = game;

                currentUser.put("game", game);
                currentUser.put("isNarrator", false);
                Log.d("PlayerActivity", "Trying to join game.");
                currentUser.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.d("PlayerActivity", "Tapped narrator on shoulder.");
                            loadingText.setText("Tapping narrator on shoulder...");
                            // A fresh wait starts the fetchGame poll count from zero.
                            waitForPlayersCount = 0;
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dingThenWaitForPlayers();
                                }
                            }, 1000 * 3);
                        } else if (e.getMessage().equalsIgnoreCase("Too many players in game.")) {
                            Log.d("PlayerActivity", "Too many players in game");
                            loadingText.setText("Good news: Found a game\nBad news: It was full! :\\");
                            gameCodeField.setVisibility(View.VISIBLE);
                            gameObject = null;
                            foundGame = false;
                            singleGameFound = false;
                            // singleGameFound is cleared first, because getAllOpenGames and
                            // joinGame skip their work while it is set.
                            getAllOpenGames();
                        } else {
                            Log.d("PlayerActivity", "An error occurred when trying to join the game: " + e);
                            gameCodeField.setVisibility(View.VISIBLE);
                            displayBadSignal(true);
                            gameObject = null;
                            foundGame = false;
                            singleGameFound = false;
                            joinGame(gameToJoinAgain);
                        }
                    }
                });
            }
        }
    }

    /**
     * Polls "fetchGame" for the joined game every 5 s while it is pending and not full, and shows
     * how many players have joined. It checks that this user is still in the list once two or more
     * have joined. It stops when gameObject is null or reverting is set, reverts after 36 polls,
     * and hands over to startGame once the game fills.
     */
    private void waitForPlayers() {
        if (gameObject != null && !reverting) {
            Log.d("Waiting", String.valueOf(waitForPlayersCount));
            if (!active) {
                turnLocationUpdatesOff();
            } else {
                Log.d("Waiting", String.valueOf(waitForPlayersCount));
                if (waitForPlayersCount > 36) {
                    loadingText.setText("Search is timing out.\nGoing back...");
                    revert();
                } else {
                    waitForPlayersCount++;
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("objId", gameObject.getObjectId());

                    Log.d("Waiting", String.valueOf(waitForPlayersCount));

                    ParseCloud.callFunctionInBackground("fetchGame", params, new FunctionCallback<ParseObject>() {
                        public void done(ParseObject game, ParseException e) {
                            if (game != null && e == null) {
                                gameObject = game;
                                Log.d("PlayerActivity", "Waiting for players.");
                                final ArrayList<ParseUser> playersJoined = (ArrayList<ParseUser> ) gameObject.get("playersJoined");
                                final int targetNoOfPlayers = gameObject.getInt("targetNoOfPlayers");
                                // Still waiting only while the game is pending and the joined
                                // count is below the target.
                                if (gameObject.getBoolean("pending") && (playersJoined.size() < targetNoOfPlayers)) {
                                    Log.d("PlayerActivity", "Game still pending.");
                                    String narratorName = gameObject.getParseUser("narrator").getString("nickname");
                                    Log.d("NarratorName", String.valueOf(narratorName));
                                    if (narratorName != null && narratorName.length() > 0) {
                                        if (playersJoined.size() <= 1) {
                                            String loadingString = narratorName + " sees you.\nYou are the first player to join.";
                                            loadingText.setText(loadingString);
                                        } else {
                                            String loadingString = narratorName + " sees you.\n" + playersJoined.size() + " of "
                                                    + gameObject.getInt("targetNoOfPlayers") + " have joined the game.";
                                            boolean playerExistsInArray = false;
                                            for (int i = 0; i < playersJoined.size(); i++) {
                                                // Membership is matched by username here, while
                                                // startGame matches by object id.
                                                if (playersJoined.get(i).getUsername().equals(currentUser.getUsername())) {
                                                    playerExistsInArray = true;
                                                }
                                            }
                                            if (!playerExistsInArray) {
                                                Log.d("PlayerActivity", "Oh no, I don't exist!");

                                                // The user is missing from the list, so the game
                                                // pointer is removed and saved before joining again.
                                                // singleGameFound is cleared because joinGame does
                                                // nothing while it is set.
                                                currentUser.remove("game");
                                                currentUser.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (gameObject != null && !reverting) {
                                                            if (e == null) {
                                                                singleGameFound = false;
                                                                joinGame(gameObject);
                                                                return;
                                                            } else {
                                                                Log.d("PlayerActivity", "An error occurred when trying to join the game");
                                                                displayBadSignal(true);
                                                                gameObject = null;
                                                                foundGame = false;
                                                                timeOut();
                                                            }
                                                        }
                                                    }
                                                });
                                                // Ends this pass without scheduling another poll;
                                                // the rejoin's success path starts a new
                                                // ding-and-wait cycle with the count reset.
                                                return;
                                            } else {
                                                loadingText.setText(loadingString);
                                            }
                                        }
                                    }
                                    // Poll interval while the game is still pending.
                                    int delay = 5000;
                                    Log.d("Waiting", "Game still pending2.");
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            waitForPlayers();
                                        }
                                    }, delay);
                                } else {

                                    // No longer pending, or full: an abandoned game goes back to
                                    // nickname entry after 5 s; a full game starts after 0.5 s; a
                                    // game that is neither is checked again after 0.5 s.
                                    if (gameObject.getBoolean("abandoned")) {
                                        gameObject = null;
                                        foundGame = false;
                                        loadingText.setText("Your Narrator abandoned the game.");
                                        turnLocationUpdatesOff();
                                        revert();
                                    } else {
                                        if (playersJoined.size() >= targetNoOfPlayers) {
                                            loadingText.setText("Taking card from Narrator...");
                                            final Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startGame();
                                                }
                                            }, 500);
                                        } else {
                                            Log.d("PlayerActivity", "Something's not quite right");
                                            final Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    waitForPlayers();
                                                }
                                            }, 500);
                                        }
                                    }
                                }
                            } else {
                                // A fetch error, or no game returned, shows the network message
                                // and leaves the screen after 3 s.
                                Log.d("Error", e.toString());
                                Log.d("PlayerActivity", "Displaying bad signal as an error occurred");
                                displayBadSignal(true);
                                gameObject = null;
                                foundGame = false;
                                timeOut();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the Game from the fetched game's settings and launches GamePlayer with it, this
     * player's number, randomNo and the game id. The players are sorted by username, so the number
     * depends only on usernames and not on the order the server sends them. For example, "bo",
     * "al", "cy" sort to al, bo, cy, and user "cy" gets 2.
     */
    private void startGame() {
        String keyValue = gameObject.getString("roles");
        int sod = gameObject.getInt("showOnDeath");
        int nop = gameObject.getInt("targetNoOfPlayers");
        int now = gameObject.getInt("noOfWerewolves");
        int scenarioNo = gameObject.getInt("scenario");
        final ArrayList<ParseUser> users = (ArrayList<ParseUser>) gameObject.get("playersJoined");
        randomNo = gameObject.getInt("randomNo");
        Collections.sort(users, new Comparator<ParseUser>() {
            public int compare(ParseUser s1, ParseUser s2) {
                return s1.getUsername().compareTo(s2.getUsername());
            }
        });

        playerNo = indexOfUser(users, currentUser);
        // The user is not in the list after all, so the game is dropped and the search resumes.
        if (playerNo == -1) {
            gameObject = null;
            foundGame = false;
            singleGameFound = false;
            getAllOpenGames();
        } else {
            Scenario scenario = new Scenario();
            scenario.setScenario(scenarioNo);
            proposedGame = new Game(keyValue, sod, nop, now, users, scenario);

            Log.d("PlayerActivity", "Starting game, player no: " + playerNo);
            // From here the location methods do nothing, and onStop disconnects the client.
            gameActive = true;

            Intent intent = new Intent(this, GamePlayer.class);
            Bundle b = new Bundle();
            b.putSerializable(PLAYER_GAME, proposedGame);
            b.putInt(PLAYER_NUMBER, playerNo);
            b.putInt(RANDOM_NUMBER, randomNo);
            b.putString(GAME_ID, gameObject.getObjectId());
            intent.putExtras(b);

            startActivity(intent);
        }
    }

    /**
     * Linear scan that matches players by object id with hasSameId; it returns the first match, or
     * -1 when there is none.
     */
    private int indexOfUser(ArrayList<ParseUser> players, ParseUser aPlayer)
    {
        int index = -1;
        for (int i = 0; i < players.size(); i++)
        if (players.get(i).hasSameId(aPlayer))
        {
            index = i;
            break;
        }
        return index;
    }

    /**
     * Plays the raw resource named "ding", found by name, and releases the player when it
     * finishes. Polling starts at once and does not wait for the sound to end.
     */
    private void dingThenWaitForPlayers() {
        String path = "ding";

        int resID = getResources().getIdentifier(path, "raw", getPackageName());

        dingPlayer = MediaPlayer.create(this, resID);

        // This adjusts overall loudness of sound
        dingPlayer.setVolume(1, 1);
        dingPlayer.setLooping(false);
        dingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        dingPlayer.start();
        waitForPlayers();
    }


    /** get the age of a fix in minutes */
    public long age_minutes(Location last) {
        // Whole minutes by integer division; a fix 150000 ms old gives 2.
        return age_ms(last) / 60000;
    }

    /** get the age of a fix in milliseconds */
    public long age_ms(Location last) {
        // API 17 added elapsed-realtime timestamps to Location; older versions fall back to
        // wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return age_ms_api_17(last);
        else
            return age_ms_api_pre_17(last);
    }

    /** use native age (API >= 17) */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private long age_ms_api_17(Location last) {
        // Uses the elapsed-realtime clock, which wall-clock changes do not affect; dividing by
        // 1000000 turns nanoseconds into milliseconds.
        return (SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1000000;
    }

    /** compute age, if no native age (API < 17) */
    private long age_ms_api_pre_17(Location last) {
        // Wall-clock difference, so a change to the device clock changes the result.
        return System.currentTimeMillis() - last.getTime();
    }

    @SuppressWarnings("MissingPermission")
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void getFirstLocation() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                long timeDelta = age_minutes(mLastLocation);
                Log.d("PlayerActivity", "Last known location was " + timeDelta + " minutes ago");
                if (timeDelta <= 720 && bestAccuracy >= (mLastLocation.getAccuracy()*2+20)) {
                    bestLocation = mLastLocation;
                    bestAccuracy = mLastLocation.getAccuracy()*2 + 20;
                }
            }
        }
    }

    /**
     * When the client is not connected, connecting is enough, because onConnected seeds the fix,
     * requests updates and polls; when it is already connected, this does the seeding and
     * requesting itself.
     */
    private void turnLocationUpdatesOn() {
        if (!gameActive) {
            mRequestingLocationUpdates = true;
            if (mGoogleApiClient != null) {
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                } else {
                    getFirstLocation();
                    startLocationUpdates();
                }
            }
        }
    }

    /**
     * Clearing the flag also stops onConnected from requesting updates after a later reconnect.
     */
    private void turnLocationUpdatesOff() {
        mRequestingLocationUpdates = false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            stopLocationUpdates();
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returns false when Play services are unusable: a problem the user can resolve shows Google's
     * dialog, and anything else shows a toast and closes the screen.
     */
    private boolean checkPlayServices() {
        boolean result=true;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device is not supported.", Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            result=false;
        }
        return result;
    }

    /**
     * Builds the client and request, then connects; the search goes on in onConnected once the
     * connection is up.
     */
    private void startGPS() {
        if (!gameActive) {
            buildGoogleApiClient();
            createLocationRequest();
            active = true;
            if (mGoogleApiClient != null)
                mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from the background during a search: active is set again and the client reconnects,
        // which restarts the poll through onConnected.
        if (actuallyCalled && !gameActive) {
            active=true;
            if (mGoogleApiClient != null) {
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The client is disconnected only when leaving for a game or the narrator screen, or when
        // the screen closes. A plain trip to the background keeps it connected.
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected() && (justWentIntoGame || gameActive || isFinishing())) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from NarratorActivity: reset to nickname entry; initialiseFields clears
        // justWentIntoGame, so this happens once.
        if (actuallyCalled && justWentIntoGame)
            initialiseFields();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same fade as on entry in onCreate.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection is only logged, so the search does not start.
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects after a suspension unless GamePlayer has already been launched.
        if (!gameActive)
            mGoogleApiClient.connect();
    }

    /**
     * High-accuracy request using the interval and displacement settings above; it is built only
     * before a game starts.
     */
    protected void createLocationRequest() {

        if (!gameActive) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(UPDATE_INTERVAL);
            mLocationRequest.setFastestInterval(FATEST_INTERVAL);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Entry point once the client connects, both on the first start and after each reconnect.
        if (!gameActive) {
            getFirstLocationAndActiveGamesIfPermitted();
        }
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void getFirstLocationAndActiveGamesIfPermitted() {
        getFirstLocation();
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
        Log.d("PlayerActivity", "Getting all open games");
        getAllOpenGames();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!gameActive) {
        // Assign the new location
        mLastLocation = location;
        Log.d("GameNarrator", "Location updating.");
        if (!active) {
            Log.d("GameNarrator", "View is no longer visible. Turning off location services.");
            turnLocationUpdatesOff();
        } else if (singleGameFound || ((timesCalled > 30 &&  bestAccuracy <= 500) || bestAccuracy <= 25 || (timesCalled > 25 && bestAccuracy <= 35))) {
                turnLocationUpdatesOff();
            } else {
                timesCalled++;
                Log.d("GameNarrator", "Accuracy: " + mLastLocation.getAccuracy());
                if (mLastLocation.getAccuracy()>500) {
                    Log.d("GameNarrator", "Location is inaccurate");
                } else {
                    if (isBetterLocation(mLastLocation, bestLocation)) {
                        bestAccuracy = mLastLocation.getAccuracy();
                        bestLocation = mLastLocation;
                    }
                    Log.d("GameNarrator", "Looping location");
                }
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void startLocationUpdates() {
        if (!gameActive && ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
               || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)))
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
    }

    protected void stopLocationUpdates() {
        // Does nothing after GamePlayer is launched; turnLocationUpdatesOff has already checked
        // that the client is connected.
        if (!gameActive)
            LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return true if the new location is better, based on recency and accuracy.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            result = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                result = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    result = true;
                } else if (isNewer && !isLessAccurate) {
                    result = true;
                } else result = false;
            }
        }
        return result;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {return provider2 == null;}
        return provider1.equals(provider2);
    }

    /**
     * Shows the Up button in the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        // Up navigation is handled in onOptionsItemSelected through goingBack.
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    /**
     * Hides the soft keyboard and then checks the nickname, showing any error at once.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
        validateInput();
    }

    /**
     * Hides the soft keyboard only; the code is checked by tryJoiningGame.
     */
    public void hideGameCodeKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button leaves the screen the same way as Back.
                goingBack();
                result=true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        Log.d("GameNarrator", "Back pressed");
        goingBack();
    }

    /**
     * Removes the game pointer from the user and saves it in the background, then clears active so
     * that pending retries stop, and closes the screen. Back, Up and timeOut all come here.
     */
    private void goingBack() {
        if (currentUser != null) {
            currentUser.remove("game");
            currentUser.saveInBackground();
        }
        active=false;
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the PermissionsDispatcher companion class, which runs
        // startGPSIfPermitted on a grant or the denied or never-ask handler otherwise.
        PlayerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    void showRationaleForLocation(final PermissionRequest request) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.permission_location_rationale);
        dialog.setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                request.proceed();
            }
        });
        dialog.setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                request.cancel();
            }
        });
        dialog.show();
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showDeniedForLocation() {
        Toast.makeText(this, R.string.permission_location_denied_player, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void showNeverAskForLocation() {
        Toast.makeText(this, R.string.permission_location_neverask_player, Toast.LENGTH_SHORT).show();
    }
}
