package com.bririra.werewolfmafia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.parse.Parse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests that run the app against the stand-in server (stubs/server/server.sh): the
 * app starts as Android starts it, talks to the server through Parse, and the main looper is
 * pumped until what a test waits for has happened.
 */
abstract class ServerTest {
    static final String SERVER = "http://127.0.0.1:1337/parse";

    /** The normal permissions that Android grants at install. */
    @Before
    public void grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
    }

    @After
    public void resetParse() throws Exception {
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        for (String name : new String[] {"destroy", "disableLocalDatastore"}) {
            Method method = Parse.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
        }
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen that the activity started of the given class, or null (other intents, such as permission requests, are passed over). */
    static Intent started(android.app.Activity activity, Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** MainActivity from its start to the menu, after the tap on its worded button. */
    static ActivityController<MainActivity> startToMenu() {
        return toMenu(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** A started MainActivity on to the menu, after the tap on its worded button. */
    static ActivityController<MainActivity> toMenu(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        View button = main.findViewById(R.id.flexible_button);
        waitFor("the worded button", () -> shown(button));
        button.performClick();
        waitFor("the menu", () -> shown(main.findViewById(R.id.button_narrator)));
        return controller;
    }

    /** The server's REST API with the master key: the part of other phones, or a look behind. */
    static JSONObject rest(String method, String path, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", "werewolfmafia");
            connection.setRequestProperty("X-Parse-Master-Key", "werewolfmafia-master");
            connection.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (status >= 400) {
                throw new AssertionError(method + " " + path + ": " + text);
            }
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject pointer(String className, String id) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    /** Another phone's account, made through the REST API: its objectId. */
    static String otherUser(String nickname) throws Exception {
        return rest("POST", "/users", new JSONObject().put("username", nickname + "-" + UUID.randomUUID())
                .put("password", "secret").put("nickname", nickname)).getString("objectId");
    }

    /** A Game as the narrator's phone saves it: its objectId. */
    static String narratorGame(String narratorId, double latitude, double longitude, int code, int players, String roles) throws Exception {
        return rest("POST", "/classes/Game", new JSONObject()
                .put("narrator", pointer("_User", narratorId))
                .put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude))
                .put("locationAccuracy", 10).put("code", code).put("roles", roles).put("showOnDeath", 0)
                .put("targetNoOfPlayers", players).put("noOfWerewolves", 1).put("scenario", 0).put("randomNo", 7)
                .put("pending", true).put("abandoned", false)).getString("objectId");
    }

    /** Another phone's user joins a Game, as its PlayerActivity does. */
    static void join(String userId, String gameId) throws Exception {
        rest("PUT", "/users/" + userId, new JSONObject().put("game", pointer("Game", gameId)));
    }

    /** No Game of an earlier test stays pending. */
    static void closeAllGames() throws Exception {
        org.json.JSONArray games = rest("GET", "/classes/Game?where=%7B%22pending%22%3Atrue%7D&limit=1000", null).getJSONArray("results");
        for (int i = 0; i < games.length(); i++) {
            rest("PUT", "/classes/Game/" + games.getJSONObject(i).getString("objectId"), new JSONObject().put("pending", false));
        }
    }

    static JSONObject version(double current) throws Exception {
        return rest("PUT", "/classes/Version/4OPtoP41Ah", new JSONObject().put("current", current));
    }

    /** Runs the stand-in server's script: "start", or "stop-parse" to take the server away. */
    static void server(String command) throws Exception {
        Process process = new ProcessBuilder("bash", "stubs/server/server.sh", command).inheritIO().start();
        assertTrue(process.waitFor() == 0);
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
