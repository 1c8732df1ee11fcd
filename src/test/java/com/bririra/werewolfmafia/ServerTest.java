package com.bririra.werewolfmafia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** MainActivity from its start to the menu, after the tap on its worded button. */
    static ActivityController<MainActivity> startToMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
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
